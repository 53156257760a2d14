/*
 * Starts the app under Robolectric with native graphics, prints what its launcher activity shows
 * and renders that screen to target/start.png. TestHost starts the application. The launch intent
 * is resolved from the package manager, its class is loaded by name and driven through setup. Then
 * views are read by id, and the window's decor view is drawn into a bitmap.
 */
package com.cynera.secure

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would (`mvn -Pstart test`): the manifest's application, then its
 * launcher activity. Prints what the first screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = TestHost.start()
        // The manifest's launcher activity is resolved here; the !! fails the run if the package
        // declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start, resume and visible. The cast is needed
        // for supportActionBar and fails if the launcher is not an AppCompatActivity.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as AppCompatActivity
        TestHost.idle(1000)

        val chipGroup = activity.findViewById<ChipGroup>(R.id.chipGroup)
        // A list with no adapter yet counts as zero items.
        val items = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0
        val empty = activity.findViewById<View>(R.id.emptyImageView).visibility == View.VISIBLE
        println("Title: ${activity.supportActionBar?.title}")
        println("Checked chip: ${activity.findViewById<Chip>(chipGroup.checkedChipId).text}")
        println(if (empty) "Empty state shown" else "Items: $items")

        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the window must already be measured,
        // or createBitmap refuses a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }
}
