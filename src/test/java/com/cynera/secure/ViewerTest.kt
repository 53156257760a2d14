/*
 * Robolectric tests of MediaViewActivity, the pager that shows one Media per page. Video pages
 * play their own players, and audio pages play through MusicService's session. open binds the
 * service first, then builds the activity and keeps it in the activity field so that controller()
 * can read the viewer's MediaControllerCompat by reflection. SessionBridge carries transport calls
 * from that controller to the service's session, and metadata back. Pages are reached through
 * ViewPager2's inner RecyclerView, and touches and swipes are faked, each followed by idling the
 * main looper.
 */
package com.cynera.secure

import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.media.session.MediaController
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.cynera.secure.app.AppController
import com.cynera.secure.helper.Constants.MediaType
import com.cynera.secure.helper.extensions.getFolderPath
import com.cynera.secure.media.MusicService
import com.cynera.secure.models.Media
import com.cynera.secure.ui.activities.MediaViewActivity
import com.cynera.secure.ui.views.ElasticDragDismissFrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private lateinit var app: AppController
    private lateinit var service: MusicService
    private var activity: MediaViewActivity? = null

    @Before
    fun setUp() {
        app = TestHost.start()
    }

    /** The host's part: binds MediaViewActivity's browser to the service that the manifest declares. */
    private fun bindMusicService() {
        // setupService creates the service and runs its onCreate, so its mediaSession field is set
        // before it is read below.
        service = Robolectric.setupService(MusicService::class.java)
        // Any bind to this component now receives the binder the service returns for the browser
        // interface action.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        // The lambda calls controller() on every metadata change. It finds the viewer's controller
        // once the activity has one, and null before that.
        SessionBridge.join(MusicService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat) {
            controller()?.mediaController as MediaController?
        }
    }

    /** The viewer's controller of the music service's session. */
    private fun controller() = MediaViewActivity::class.java.getDeclaredField("mediaController").apply { isAccessible = true }
        .get(activity) as MediaControllerCompat?

    private fun media(type: MediaType, name: String, id: String = name): Media {
        // Each file holds its own name, so no file is empty.
        val file = File(app.getFolderPath(type).apply { mkdirs() }, name).apply { writeText(name) }
        // The id defaults to the name; the audio test replaces it with the service's numbering.
        return Media(id, Uri.fromFile(file), name, file.lastModified(), type)
    }

    private fun open(position: Int, vararg list: Media): ActivityController<MediaViewActivity> {
        val intent = Intent(app, MediaViewActivity::class.java)
            .putExtra("currentPosition", position)
            .putExtra("mediaList", list)
        // Binding comes before setup, so any bind the activity makes while being created already
        // has the service's binder to receive.
        bindMusicService()
        // activity is assigned from get() before setup, so controller() can reach the instance
        // while its lifecycle is still being driven.
        return Robolectric.buildActivity(MediaViewActivity::class.java, intent).also { activity = it.get() }.setup().also { TestHost.idle() }
    }

    private fun page(activity: MediaViewActivity, position: Int): View {
        // ViewPager2 keeps its pages in a RecyclerView, its first child. A page that is not laid
        // out gives null, and the !! then fails.
        val recyclerView = activity.findViewById<ViewPager2>(R.id.viewPager).getChildAt(0) as RecyclerView
        return recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun drag(layout: View, distance: Float) {
        val time = SystemClock.uptimeMillis()
        // For a distance of 60, the finger goes down at y 100, moves to 140, then moves to 160 and
        // lifts there; x stays at 100.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 140f,
                MotionEvent.ACTION_MOVE to 100f + distance, MotionEvent.ACTION_UP to 100f + distance)) {
            // All events share one timestamp, and the last argument is the meta state.
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
        // Half a second of looper time lets whatever the release started run to its end.
        TestHost.idle(500)
    }

    @Test
    fun viewerOpensOnTheTappedItemTogglesFullScreenAndDragsToDismiss() {
        val activity = open(1, media(MediaType.VIDEO, "a.mp4"), media(MediaType.IMAGE, "b.jpg"), media(MediaType.VIDEO, "c.mp4")).get()
        val background = activity.findViewById<View>(R.id.background)
        val image = page(activity, 0)
        assertEquals(R.id.mediaImageView, image.id)

        // The first tap goes full screen with a black background, and the second restores the
        // theme's background colour.
        image.performClick()
        TestHost.idle(500)
        assertEquals(Color.BLACK, (background.background as ColorDrawable).color)
        image.performClick()
        TestHost.idle(500)
        assertEquals(ContextCompat.getColor(activity, R.color.colorAndroidBackground), (background.background as ColorDrawable).color)

        val layout = activity.findViewById<ElasticDragDismissFrameLayout>(R.id.elasticDragDismissFrameLayout)
        // A 60-pixel drag springs back to its place and leaves the activity open, while a
        // 600-pixel drag finishes it.
        drag(layout, 60f)
        assertFalse(activity.isFinishing)
        assertEquals(0f, layout.translationY)
        drag(layout, 600f)
        assertTrue(activity.isFinishing)
    }

    /** Swipes one page on, or back, as a finger would. */
    private fun swipe(viewPager: ViewPager2, forward: Boolean) {
        viewPager.beginFakeDrag()
        // Ten steps of a fifteenth of the width move two thirds of a page; a negative offset drags
        // toward the next page.
        repeat(10) { viewPager.fakeDragBy((if (forward) -1 else 1) * viewPager.width / 15f) }
        viewPager.endFakeDrag()
        // A second of looper time lets the page settle.
        TestHost.idle(1000)
    }

    @Test
    fun eachVideoPageKeepsItsOwnPosition() {
        val controller = open(0, media(MediaType.VIDEO, "a.mp4"), media(MediaType.VIDEO, "b.mp4"))
        val activity = controller.get()
        val viewPager = activity.findViewById<ViewPager2>(R.id.viewPager)
        // Reads the player of whichever page is current at the time of the call, so each check
        // follows the latest swipe.
        fun player() = page(activity, viewPager.currentItem).findViewById<PlayerView>(R.id.expPlayerView).player as SimpleExoPlayer
        swipe(viewPager, forward = true)
        // Three seconds of looper time with the second video playing must move its position to at
        // least 3000 ms.
        TestHost.idle(3000)
        assertTrue(player().currentPosition >= 3000)
        swipe(viewPager, forward = false)
        assertEquals(0, viewPager.currentItem)
        // Back on the first page, its player is still under three seconds, so the pages do not
        // share one position.
        assertTrue(player().currentPosition < 3000)
        swipe(viewPager, forward = true)
        // The second page's position has been kept while it was off screen.
        assertTrue(player().currentPosition >= 3000)

        // A pause without a stop, as under a dialog, keeps the video playing on resume.
        controller.pause().resume()
        // A short idle lets the resume take effect before checking that playback continues.
        TestHost.idle(100)
        assertTrue(player().isPlaying)
    }

    @Test
    fun audioPagesPlayThroughTheMusicService() {
        // Both the list and the service number the folder's files in the order that it lists them.
        val files = listOf("first.mp3", "second.mp3").map { media(MediaType.AUDIO, it) }
        val ids = app.getFolderPath(MediaType.AUDIO).list()!!.toList()
        // The ids are indexes in the folder's listing. For example, if list() gives [second.mp3,
        // first.mp3], first gets id 1 and second gets id 0.
        val (first, second) = files.map { it.copy(id = ids.indexOf(it.name).toString()) }
        // Only the second file gets a duration: 125000 ms, shown as 2:05. The first has none, so
        // its page later shows the unknown-duration text.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, second.uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000")
        // Opens on the second file, so that file is the one playing first.
        val controller = open(1, first, second)
        val activity = controller.get()
        val viewPager = activity.findViewById<ViewPager2>(R.id.viewPager)
        fun text(id: Int) = page(activity, viewPager.currentItem).findViewById<TextView>(id).text.toString()
        fun button() = shadowOf(page(activity, viewPager.currentItem).findViewById<ImageButton>(R.id.mediaButton).drawable).createdFromResId
        // The service reads the folder on a thread of its own.
        val deadline = System.currentTimeMillis() + 10000
        // Polls for up to ten seconds. Each round sleeps 20 ms of real time for the service's
        // thread, then runs 100 ms of looper time, until the title is filled in.
        while (text(R.id.titleTextView).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            TestHost.idle(100)
        }
        TestHost.idle(200)
        assertEquals("second.mp3", text(R.id.titleTextView))
        assertEquals("2:05", text(R.id.durationTextView))
        // The pause icon shows that playback started when the viewer opened.
        assertEquals(R.drawable.ic_pause, button())

        // Page 0's button is tapped while another page is current, yet the current page's icon
        // changes. Play and pause go through the one session, whose state the audio pages follow.
        page(activity, 0).findViewById<View>(R.id.mediaButton).performClick()
        TestHost.idle(200)
        assertEquals(R.drawable.ic_play_arrow, button())
        page(activity, 0).findViewById<View>(R.id.mediaButton).performClick()
        TestHost.idle(200)
        assertEquals(R.drawable.ic_pause, button())

        swipe(viewPager, forward = true)
        assertEquals("first.mp3", text(R.id.titleTextView))
        // No duration was registered for this file, so its page shows the unknown-duration text.
        assertEquals(activity.getString(R.string.duration_unknown), text(R.id.durationTextView))

        // A search request plays what it finds, even when playback was paused.
        page(activity, viewPager.currentItem).findViewById<View>(R.id.mediaButton).performClick()
        TestHost.idle(200)
        assertEquals(R.drawable.ic_play_arrow, button())
        // Goes through SessionBridge's controller proxy to the session callback's
        // onPlayFromSearch.
        controller()!!.transportControls.playFromSearch("second", null)
        TestHost.idle(200)
        assertEquals(R.drawable.ic_pause, button())

        // Once the viewer is gone, the session no longer calls into it.
        val sessionController = controller()!!.mediaController as MediaController
        controller.pause().stop().destroy()
        // An empty callback list shows that the viewer removed every callback it had registered
        // with the session.
        assertTrue(shadowOf(sessionController).callbacks.isEmpty())
    }
}
