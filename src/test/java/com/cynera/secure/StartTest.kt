/*
 * Robolectric tests of MainActivity at launch. With empty folders it opens on the image chip and
 * shows the empty-state view. With one file in each of the image and audio folders, it lists only
 * the checked chip's type, and the grid's span count changes with the media type.
 */
package com.cynera.secure

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.getFolderPath
import com.cynera.secure.ui.activities.MainActivity
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsOnTheMainScreenWithItsEmptyState() {
        val app = TestHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
        // The application records the activity that is running as its current one.
        assertEquals(activity, app.currentActivity)
        assertEquals(activity.getString(R.string.title_activity_main), activity.supportActionBar!!.title)
        assertTrue(activity.findViewById<Chip>(R.id.imageChip).isChecked)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyImageView).visibility)
    }

    @Test
    fun hiddenFilesAreListedUnderTheirChip() {
        val context = TestHost.start()
        for ((type, name) in listOf(Constants.MediaType.IMAGE to "a.jpg", Constants.MediaType.AUDIO to "b.mp3")) {
            // Writes one file into each of the two folders, so each chip has exactly one item.
            context.getFolderPath(type).apply { mkdirs() }.let { File(it, name).writeText("x") }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recyclerView = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(1, recyclerView.adapter!!.itemCount)
        // Images are laid out three to a row.
        assertEquals(3, (recyclerView.layoutManager as StaggeredGridLayoutManager).spanCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyImageView).visibility)

        // Checking the audio chip swaps the list in place, without a new activity.
        activity.findViewById<Chip>(R.id.audioChip).isChecked = true
        assertEquals(1, recyclerView.adapter!!.itemCount)
        // Audio is laid out one item per row.
        assertEquals(1, (recyclerView.layoutManager as StaggeredGridLayoutManager).spanCount)
    }
}
