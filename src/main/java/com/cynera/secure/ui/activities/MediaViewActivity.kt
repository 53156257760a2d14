/*
 * Shows a swipeable pager of media items passed in the launching intent. Video plays through a
 * local ExoPlayer bound to the visible page, and audio plays through MusicService over a media
 * browser connection. onCreate connects the browser and builds the pager, and onStart and onStop
 * create and release the player; the interstitial ad and page changes also release and recreate
 * it. Each release stores the player's position in playbackPositions under
 * lastViewPagerItemPosition, and each creation seeks to the current item's saved position, so that
 * list must stay index-aligned with mediaList. Audio pages are refreshed from controller callbacks
 * and a 100 ms polling loop that writes into the page containers recorded in
 * audioContainerConstraintLayoutMap.
 */
package com.cynera.secure.ui.activities

import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.cynera.secure.R
import com.cynera.secure.app.AppController
import com.cynera.secure.helper.Constants.MediaType
import com.cynera.secure.helper.extensions.applyLightStatusBar
import com.cynera.secure.helper.extensions.cancelFullScreen
import com.cynera.secure.helper.extensions.changeBackgroundColorWithAnimation
import com.cynera.secure.helper.extensions.createMediaSource
import com.cynera.secure.helper.extensions.fullScreen
import com.cynera.secure.helper.extensions.layoutInDisplayCutoutMode
import com.cynera.secure.helper.utils.ColorUtils
import com.cynera.secure.media.MusicService
import com.cynera.secure.models.Media
import com.cynera.secure.ui.adapters.MediaViewPagerAdapter
import com.cynera.secure.ui.views.ElasticDragDismissFrameLayout

import kotlin.math.floor

class MediaViewActivity : BaseActivity() {

    private var playerView: PlayerView? = null

    private lateinit var simpleExoplayer: SimpleExoPlayer

    /**
     * Colour the background returns to when a drag ends, and the base whose alpha the drag fades;
     * toggleMode switches it between the theme background and black.
     */
    private var lastBackgroundColor: Int = 0

    /**
     * Last position computed by the polling loop; the audio views are refreshed only when a new
     * computation differs from it.
     */
    private var lastMediaPosition = 0L

    /**
     * Keeps checkPlaybackPosition rescheduling itself; it is set when a new audio item starts and
     * cleared in onDestroy.
     */
    private var updatePosition = false

    private lateinit var mediaBrowser: MediaBrowserCompat

    private var mediaController: MediaControllerCompat? = null

    /**
     * Saved video position per pager index, with one entry per mediaList item, written by
     * releaseExoplayer and read by initializeExoplayer.
     */
    private val playbackPositions: MutableList<Long> = mutableListOf()

    private val mediaBrowserConnectionCallback by lazy {
        MediaBrowserConnectionCallback()
    }

    private val mediaControllerCallback = MediaControllerCallback()

    /**
     * Holds the sentinel until the controller reports a state, so updatePlayBackState can tell
     * that nothing is prepared yet.
     */
    private var playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE

    private var nowPlaying: MediaMetadataCompat =
        NOTHING_PLAYING

    private lateinit var chromeFader: ElasticDragDismissFrameLayout.SystemChromeFader

    private val pageChangeCallback = PageChangeCallback()

    /**
     * Pager index that the current player belongs to; releaseExoplayer files the position under
     * it.
     */
    private var lastViewPagerItemPosition = 0

    /**
     * Audio page containers keyed by adapter position; only the first container reported for a
     * position is kept.
     */
    private var audioContainerConstraintLayoutMap =
        mutableMapOf<Int?, ConstraintLayout?>()

    /**
     * Main-looper handler for the polling loop, so its view updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Intent items reordered so that the initially selected one is at index 0.
     */
    private val mediaList: MutableList<Media> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutInDisplayCutoutMode()
        applyLightStatusBar()
        setContentView(R.layout.activity_media_view)
        // The connection is started before the pager exists; onConnected reads the intent directly
        // rather than mediaList.
        setupMediaBrowserCompat()
        setupInterstitialAd()
        setupChromeFader()
        setupViewPager()
    }

    /**
     * MediaBrowserCompat
     * * Connects to the MediaBrowser service
     */
    private fun setupMediaBrowserCompat() {
        // Hardware volume keys adjust the music stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC
        mediaBrowser = MediaBrowserCompat(
            this,
            ComponentName(this, MusicService::class.java),
            mediaBrowserConnectionCallback,
            null
        )
        // Connecting is asynchronous; mediaController stays null until onConnected, so playMediaId
        // does nothing before then.
        mediaBrowser.connect()
    }

    private fun setupInterstitialAd() {
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.view_media_interstitial_ad)
        val adRequest = AdRequest
            .Builder()
            .build()
        interstitialAd.loadAd(adRequest)
        // The ad is shown as soon as it loads. The player is released while the ad covers the
        // screen and recreated once the ad is closed.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                interstitialAd.show()
            }

            override fun onAdOpened() {
                super.onAdOpened()
                // Releasing saves the current video position, so playback resumes from there after
                // the ad.
                releaseExoplayer()
            }

            override fun onAdClosed() {
                super.onAdClosed()
                initializeExoplayer()
            }
        }
    }

    /**
     * Adds ui visibility changes/modifications to elasticDragDismissFrameLayout,
     * depending on new ElasticDragDismissFrameLayout parameters,
     * that are passed to onDrag block
     */
    private fun setupChromeFader() {
        lastBackgroundColor = ContextCompat.getColor(this, R.color.colorAndroidBackground)
        chromeFader = object : ElasticDragDismissFrameLayout.SystemChromeFader(this) {
            override fun onDrag(
                elasticOffset: Float,
                elasticOffsetPixels: Float,
                rawOffset: Float,
                rawOffsetPixels: Float
            ) {
                super.onDrag(elasticOffset, elasticOffsetPixels, rawOffset, rawOffsetPixels)
                // Runs only when the intent carried a media list; the array itself is not used,
                // because the item comes from mediaList at the pager's current index.
                intent.getParcelableArrayExtra("mediaList")?.let {
                    val viewPager = this@MediaViewActivity.findViewById<ViewPager2>(R.id.viewPager)
                    val media = mediaList.getOrNull(viewPager.currentItem) ?: return
                    // Audio pages keep their background during a drag.
                    if (media.type == MediaType.AUDIO) return
                    // A zero offset means the drag has returned to rest, so the saved colour is
                    // restored exactly.
                    if (elasticOffsetPixels == 0f) {
                        this@MediaViewActivity.findViewById<ConstraintLayout>(R.id.background)
                            .setBackgroundColor(
                                this@MediaViewActivity.lastBackgroundColor
                            )
                    } else {
                        val color = this@MediaViewActivity.lastBackgroundColor
                        val alpha = Color.alpha(this@MediaViewActivity.lastBackgroundColor)
                        // Alpha fades with the raw drag offset from the colour saved by toggleMode,
                        // not the faded one shown. For example, alpha 255 with rawOffset 0.4
                        // becomes 153.
                        this@MediaViewActivity.findViewById<ConstraintLayout>(R.id.background)
                            .setBackgroundColor(
                                ColorUtils.modifyAlpha(color, ((1 - rawOffset) * alpha).toInt())
                            )
                    }
                }
            }

            override fun onDragDismissed() {
                // finishAfterTransition plays the return transition, if there is one, before
                // closing.
                finishAfterTransition()
            }
        }
        val elasticDragDismissFrameLayout =
            findViewById<ElasticDragDismissFrameLayout>(R.id.elasticDragDismissFrameLayout)
        elasticDragDismissFrameLayout.addListener(chromeFader)
    }

    private fun setupViewPager() {
        // Reorders the items so the selected one comes first. With three items and currentPosition
        // 2, the list becomes item 2, item 0, item 1, and the pager opens on index 0.
        val currentPosition = intent.getIntExtra("currentPosition", 0)
        intent.getParcelableArrayExtra("mediaList")?.let {
            val list = mutableListOf<Media>()
            it.forEachIndexed { index, parcelable ->
                if (index != currentPosition) {
                    // forEachIndexed and let are inline, so this return leaves setupViewPager
                    // itself; an element that is not a Media ends setup before any adapter is
                    // attached.
                    list.add((parcelable as? Media ?: return))
                    playbackPositions.add(0L)
                }
            }
            list.add(0, it[currentPosition] as Media)
            // Keeps playbackPositions the same length and order as the reordered list.
            playbackPositions.add(0, 0L)
            mediaList.clear()
            mediaList.addAll(list)
            val mediaViewPagerAdapter =
                MediaViewPagerAdapter()
            // Tapping a page switches full-screen mode.
            mediaViewPagerAdapter.onClick = { view ->
                toggleMode(view)
            }
            mediaViewPagerAdapter.onAudioContainerCreate = { position, constraintLayout ->
                if (audioContainerConstraintLayoutMap[position] == null) {
                    audioContainerConstraintLayoutMap[position] = constraintLayout
                }
            }
            // Positions refer to the reordered list, not to the intent array.
            mediaViewPagerAdapter.onAudioMediaButtonClick = { position ->
                playMediaId(list[position].id)
            }
            findViewById<ViewPager2>(R.id.viewPager).adapter = mediaViewPagerAdapter
            mediaViewPagerAdapter.setData(list)
            // onPageSelected indexes mediaList with the pager position, which matches because the
            // adapter holds the same reordered list.
            findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(pageChangeCallback)
        }
    }

    /**
     * Starts playback of the given media id, or toggles play/pause
     * when it is already the current item.
     */
    private fun playMediaId(mediaId: String) {
        mediaController?.transportControls?.let { transportControls ->
            val isPrepared = playbackState.state.let {
                it == PlaybackStateCompat.STATE_BUFFERING ||
                        it == PlaybackStateCompat.STATE_PLAYING ||
                        it == PlaybackStateCompat.STATE_PAUSED
            }

            // If the id matches the loaded item, play and pause are toggled instead of reloading
            // it.
            if (isPrepared && mediaId == nowPlaying.getString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                )
            ) {
                when {
                    playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                            playbackState.state == PlaybackStateCompat.STATE_PLAYING -> {
                        transportControls.pause()
                    }
                    // Reads as (actions and ACTION_PLAY) != 0, or paused with (actions and
                    // ACTION_PLAY_PAUSE) != 0, because the infix and binds tighter than !=, and &&
                    // binds tighter than ||.
                    playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L ||
                            playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && playbackState.state == PlaybackStateCompat.STATE_PAUSED -> {
                        transportControls.play()
                    }
                    else -> Log.w(
                        MediaViewActivity::class.java.simpleName,
                        "Playable item clicked but neither play nor pause are enabled! (mediaId=$mediaId)"
                    )
                }
            } else {
                Log.e(MediaViewActivity::class.java.simpleName, "playMediaId")
                // Starts the 100 ms polling loop before asking the service to play, so the
                // position text follows the new item.
                updatePosition = true
                checkPlaybackPosition()
                transportControls.playFromMediaId(mediaId, null)
            }
        }
    }

    /**
     * A new player is created on every call, including when the app is locked, but is only
     * prepared and attached when it is not locked. The player it replaces is released.
     */
    fun initializeExoplayer() {
        // The replaced player is released before a new one is built, so two instances are never
        // kept.
        if (::simpleExoplayer.isInitialized) simpleExoplayer.release()
        simpleExoplayer = ExoPlayerFactory.newSimpleInstance(this)
        (application as? AppController)?.apply {
            // This return inside the inline apply exits initializeExoplayer itself, not just the
            // block.
            if (isAppLocked) return
            prepareExoplayer()
            playerView?.player = simpleExoplayer
            // Seeks to the position saved for the page now shown; a page that has never played
            // starts from 0.
            val playbackPosition = findViewById<ViewPager2>(R.id.viewPager).let {
                playbackPositions[it.currentItem]
            }
            simpleExoplayer.seekTo(
                playbackPosition
            )
            simpleExoplayer.playWhenReady = true
        }
    }

    private fun prepareExoplayer() {
        getCurrentMedia().let {
            // Pauses the service's audio for every item type. Only video items get a media source,
            // so for any other item the player is left without one.
            mediaController?.transportControls?.pause()
            if (it.type == MediaType.VIDEO) {
                val mediaSource = it.uri.createMediaSource(this)
                simpleExoplayer.prepare(mediaSource)
            }
        }
    }

    private fun releaseExoplayer() {
        // Must run before lastViewPagerItemPosition moves to a new page; otherwise the old page's
        // position would be stored under the new index.
        playbackPositions[lastViewPagerItemPosition] = simpleExoplayer.currentPosition
        simpleExoplayer.release()
    }

    /**
     * The pager index matches mediaList because the adapter received the same reordered list.
     */
    private fun getCurrentMedia() =
        findViewById<ViewPager2>(R.id.viewPager).let {
            mediaList[it.currentItem]
        }

    /**
     * Switches a non-audio item between the normal background and
     * a black full-screen mode.
     */
    private fun toggleMode(itemView: View) {
        getCurrentMedia().let {
            if (it.type == MediaType.AUDIO) return
            // Clicks on the page stay off until the delayed post below re-enables them 500 ms
            // later.
            itemView.isClickable = false
            this@MediaViewActivity.findViewById<ElasticDragDismissFrameLayout>(R.id.elasticDragDismissFrameLayout)
                .setDisableDrag(false)
            val currentBackgroundColor =
                (this@MediaViewActivity.findViewById<ConstraintLayout>(R.id.background).background as ColorDrawable).color
            if (currentBackgroundColor == Color.BLACK) {
                // lastBackgroundColor is set to the target before the animation starts, so
                // chromeFader fades from the colour being restored.
                lastBackgroundColor =
                    ContextCompat.getColor(this, R.color.colorAndroidBackground)
                this@MediaViewActivity.findViewById<ConstraintLayout>(R.id.background)
                    .changeBackgroundColorWithAnimation(
                        colorFrom = Color.BLACK,
                        colorTo = ContextCompat.getColor(
                            this,
                            R.color.colorAndroidBackground
                        )
                    )
                cancelFullScreen()
                this@MediaViewActivity.findViewById<ElasticDragDismissFrameLayout>(R.id.elasticDragDismissFrameLayout)
                    .setDisableDrag(false)
            } else {
                lastBackgroundColor = Color.BLACK
                this@MediaViewActivity.findViewById<ConstraintLayout>(R.id.background)
                    .changeBackgroundColorWithAnimation(
                        colorFrom = ContextCompat.getColor(
                            this,
                            R.color.colorAndroidBackground
                        ),
                        colorTo = Color.BLACK
                    )
                fullScreen()
                // In black full-screen mode dragging is turned off, so the page cannot be
                // dismissed by a drag.
                this@MediaViewActivity.findViewById<ElasticDragDismissFrameLayout>(R.id.elasticDragDismissFrameLayout)
                    .setDisableDrag(true)
            }
            // Handler() binds to the calling thread's looper, which here is the main thread.
            Handler().postDelayed({ itemView.isClickable = true }, 500)
        }
    }

    /**
     * Returns whether the first tick was queued; each tick schedules the next while updatePosition
     * is true.
     */
    private fun checkPlaybackPosition(): Boolean =
        handler.postDelayed(
            {
                val currPosition = playbackState.let {
                    if (it.state == PlaybackStateCompat.STATE_PLAYING) {
                        // While playing, the position is extrapolated: a position of 5000 ms, 300
                        // ms since lastPositionUpdateTime and speed 1.0 give 5300.
                        val timeDelta =
                            SystemClock.elapsedRealtime() -
                                    it.lastPositionUpdateTime
                        (it.position + (timeDelta * it.playbackSpeed)).toLong()
                    } else {
                        it.position
                    }
                }
                // Views are touched only when the computed position has changed, so a paused item
                // causes no redraws.
                if (lastMediaPosition != currPosition) {
                    lastMediaPosition = currPosition
                    updatePlayBackState()
                }
                if (updatePosition)
                    checkPlaybackPosition()
            },
            POSITION_UPDATE_INTERVAL_MILLIS
        )

    private fun updatePlayBackState() {

        val isNotPrepared =
            playbackState == EMPTY_PLAYBACK_STATE ||
                    nowPlaying == NOTHING_PLAYING

        if (isNotPrepared) return

        // Only the visible page's container is updated; nothing changes if that page has reported
        // no audio container.
        val constraintLayout = findViewById<ViewPager2>(R.id.viewPager).run {
            audioContainerConstraintLayoutMap[currentItem]
        }

        if (constraintLayout != null) {
            // Buffering also shows the pause icon, matching playMediaId, which pauses in that
            // state.
            if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                constraintLayout
                    .findViewById<ImageButton>(R.id.mediaButton)
                    .setImageResource(R.drawable.ic_pause)
            } else {
                constraintLayout
                    .findViewById<ImageButton>(R.id.mediaButton)
                    .setImageResource(R.drawable.ic_play_arrow)
            }

            constraintLayout.findViewById<TextView>(R.id.positionTextView).text =
                playbackState.let {
                    timestampToMSS(
                        context = this,
                        position = it.run {
                            if (state == PlaybackStateCompat.STATE_PLAYING) {
                                val timeDelta =
                                    SystemClock.elapsedRealtime() - lastPositionUpdateTime
                                (position + (timeDelta * playbackSpeed)).toLong()
                            } else {
                                position
                            }
                        }
                    )
                }
        }
    }

    private fun updateNowPlaying() {
        // Only metadata is needed here, so a missing playback state does not block the title and
        // duration.
        val isNotPrepared = nowPlaying == NOTHING_PLAYING
        if (isNotPrepared) return
        val constraintLayout = findViewById<ViewPager2>(R.id.viewPager).run {
            audioContainerConstraintLayoutMap[currentItem]
        }

        if (constraintLayout != null) {
            constraintLayout.findViewById<TextView>(R.id.titleTextView).text =
                nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

            constraintLayout.findViewById<TextView>(R.id.subtitleTextView).text =
                nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)

            constraintLayout.findViewById<TextView>(R.id.durationTextView).text = timestampToMSS(
                this,
                nowPlaying.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            )
        }
    }

    private fun timestampToMSS(context: Context, position: Long): String {
        // For example, 65432 ms gives 65 seconds, so minutes 1 and remainingSeconds 5 are passed
        // to the duration_format string.
        val totalSeconds = floor(position / 1E3).toInt()
        val minutes = totalSeconds / 60
        val remainingSeconds = totalSeconds - (minutes * 60)
        // Negative positions show the unknown-duration string instead.
        return if (position < 0) context.getString(R.string.duration_unknown)
        else {
            context.getString(R.string.duration_format).format(minutes, remainingSeconds)
        }
    }

    override fun onStart() {
        super.onStart()
        // Creates a player each time the activity starts, seeking to the current item's saved
        // position.
        initializeExoplayer()
    }

    /**
     * Releasing in onStop pairs with creating the player in onStart and keeps the playback
     * position for the return.
     */
    override fun onStop() {
        releaseExoplayer()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the polling loop at its next tick; a tick that is already queued still runs once
        // but does not reschedule.
        updatePosition = false
        mediaController?.unregisterCallback(mediaControllerCallback)
        mediaBrowser.disconnect()
        findViewById<ElasticDragDismissFrameLayout>(R.id.elasticDragDismissFrameLayout)
            .removeListener(chromeFader)
        findViewById<ViewPager2>(R.id.viewPager).unregisterOnPageChangeCallback(
            pageChangeCallback
        )
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state or null metadata is replaced by the sentinel, which the update methods
            // treat as not prepared.
            playbackState = state ?: EMPTY_PLAYBACK_STATE
            updatePlayBackState()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying = metadata ?: NOTHING_PLAYING
            updateNowPlaying()
        }
    }

    private inner class MediaBrowserConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The controller needs the session token, which is available only once the connection
            // has succeeded.
            mediaController = MediaControllerCompat(
                this@MediaViewActivity,
                mediaBrowser.sessionToken
            ).apply {
                registerCallback(mediaControllerCallback)
            }

            // The original intent array and index name the same item as mediaList[0]; an audio
            // item starts playing automatically.
            val currentPosition = intent.getIntExtra("currentPosition", 0)
            intent.getParcelableArrayExtra("mediaList")?.let {
                val media = it[currentPosition] as Media
                if (media.type == MediaType.AUDIO) playMediaId(media.id)
            }
        }
    }

    private inner class PageChangeCallback() : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            val media = mediaList[position]
            // Audio pages start their item through the service; video pages bind the player to the
            // new page's view.
            if (media.type == MediaType.AUDIO) {
                playMediaId(media.id)
            } else if (media.type == MediaType.VIDEO) {
                val recyclerView =
                    findViewById<ViewPager2>(R.id.viewPager)[0] as? RecyclerView ?: return
                val viewHolder = recyclerView.layoutManager?.findViewByPosition(position)
                    ?: return
                playerView = viewHolder.findViewById(R.id.expPlayerView)
                // Order matters here: the old page's position is saved under
                // lastViewPagerItemPosition before the index moves to the new page and a new
                // player is created for it.
                releaseExoplayer()
                lastViewPagerItemPosition = position
                initializeExoplayer()
            }
        }
    }

    companion object {
        /**
         * Delay between polling ticks.
         */
        private const val POSITION_UPDATE_INTERVAL_MILLIS = 100L

        /**
         * Sentinels for no state and no metadata; the update methods compare against them to skip
         * work before anything has loaded.
         */
        val EMPTY_PLAYBACK_STATE: PlaybackStateCompat =
            PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
                .build()

        val NOTHING_PLAYING: MediaMetadataCompat =
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .build()
    }
}
