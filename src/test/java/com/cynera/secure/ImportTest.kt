/*
 * Robolectric tests of importing media. A fake MediaStore provider serves gallery rows backed by
 * cache files, and MainActivity's add sheet opens GalleryActivity or a document picker. The
 * picker's result is handed back to MainActivity by hand. The tests check copying into the type
 * folders, deleting sources when set, refusing a name with "../", going on when another app owns a
 * source, distinct ids per item, copying PDFs off the main thread, and a single rating prompt.
 * setUp registers the provider and resets foreign before MainActivity is built.
 */
package com.cynera.secure

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.getFolderPath
import com.cynera.secure.models.Media
import com.cynera.secure.ui.activities.GalleryActivity
import com.cynera.secure.ui.activities.MainActivity
import com.cynera.secure.ui.adapters.MediaAdapter
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ImportTest {

    /** The gallery: images as rows of MediaStore, each backed by a file. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true

        /**
         * A uri ending in "media" returns every row and one ending in an id returns that row; ids
         * are indexes into names. For a uri ending "3" the row is (3, "../x.jpg", 1003).
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED)).apply {
                names.forEachIndexed { id, name -> if (uri.lastPathSegment in listOf("media", "$id")) addRow(arrayOf<Any>(id, name, 1000 + id)) }
            }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Records the thread that opened the file, so a test can check the copy ran off the
            // main thread.
            openedOn = Thread.currentThread()
            return ParcelFileDescriptor.open(source(uri.lastPathSegment!!.toInt()), ParcelFileDescriptor.MODE_READ_ONLY)
        }

        /** Items in [foreign] belong to another app, which alone may delete them. */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            val id = uri.lastPathSegment!!.toInt()
            // Deletion of item ids in foreign fails the way MediaStore refuses to delete another
            // app's item, and the source file stays.
            if (id in foreign) throw RecoverableSecurityException(SecurityException(), "not yours", RemoteAction(
                Icon.createWithResource(context, R.drawable.ic_image), "ask", "ask", PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)))
            // One row is reported deleted only when the backing file is removed.
            return if (source(id).delete()) 1 else 0
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        /**
         * Each source is created on first use with its own name as content, so source0 holds
         * "a.jpg" and a copy can be checked by its text.
         */
        private fun source(id: Int) = File(context!!.cacheDir, "source$id").apply { if (!exists()) writeText(names[id]) }

        companion object {
            /**
             * Kept in the companion, so the provider instance Robolectric creates and the test
             * share it; setUp clears it for each test.
             */
            var foreign = emptySet<Int>()
            /**
             * Volatile because the import thread writes it and the test thread reads it.
             */
            @Volatile var openedOn: Thread? = null
        }
    }

    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        val app = TestHost.start()
        // Storage permissions are granted before MainActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        FakeMediaStore.foreign = emptySet()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Opens the add sheet, taps the given row and returns the intent MainActivity started for a
     * result; the same intent is later used to deliver the answer.
     */
    private fun chooseInBottomSheet(row: Int): Intent {
        main.findViewById<View>(R.id.addButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(row).performClick()
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /** Picks the gallery items at the given positions and returns what the gallery answers. */
    private fun importFromGallery(vararg positions: Int) {
        val request = chooseInBottomSheet(R.id.imageConstraintLayout)
        // The gallery is built with MainActivity's request, so it sees the same extras.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, request).setup().get()
        TestHost.idle()
        val recyclerView = gallery.findViewById<RecyclerView>(R.id.recyclerView)
        // All five provider rows are listed, "../x.jpg" and "d.pdf" included.
        assertEquals(names.size, recyclerView.adapter!!.itemCount)
        positions.forEach { recyclerView.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        assertEquals(gallery.getString(R.string.support_action_bar_title_gallery_activity, positions.size,
            gallery.getString(R.string.text_view_images)), gallery.supportActionBar!!.title)
        gallery.findViewById<View>(R.id.exportImagesButton).performClick()
        assertTrue(gallery.isFinishing)
        // Robolectric does not pass results between activities, so the gallery's own result code
        // and intent are delivered to MainActivity here.
        shadowOf(main).receiveResult(request, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        // The import runs asynchronously; the checks that follow need it finished.
        TestHost.awaitProgressGone(main.findViewById(R.id.progressBar))
    }

    @Test
    fun galleryImportCopiesTheSelectionIntoTheFolderAndRefusesEscapingNames() {
        AppSharedPreference.getInstance(main).mustDeleteFile = true
        importFromGallery(0, 2)
        val folder = main.getFolderPath(Constants.MediaType.IMAGE)
        assertEquals(listOf("a.jpg", "c.jpg"), folder.list()!!.sorted())
        assertEquals("a.jpg", File(folder, "a.jpg").readText())
        // With mustDeleteFile set, the imported source is removed through the provider.
        assertFalse(File(main.cacheDir, "source0").exists())
        assertEquals(2, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        // Position 3 is "../x.jpg": nothing may appear beside the folder, while b.jpg is still
        // imported.
        importFromGallery(1, 3)
        assertFalse(File(folder.parentFile, "x.jpg").exists())
        assertEquals(listOf("a.jpg", "b.jpg", "c.jpg"), folder.list()!!.sorted())
    }

    @Test
    fun importGoesOnAndSaysSoWhenASourceCannotBeDeleted() {
        AppSharedPreference.getInstance(main).mustDeleteFile = true
        FakeMediaStore.foreign = setOf(0)
        importFromGallery(0, 2)
        assertEquals(listOf("a.jpg", "c.jpg"), main.getFolderPath(Constants.MediaType.IMAGE).list()!!.sorted())
        // Item 0 belongs to another app, so its source survives while source2 is deleted, and both
        // copies are still made.
        assertTrue(File(main.cacheDir, "source0").exists())
        assertFalse(File(main.cacheDir, "source2").exists())
        assertEquals(main.getString(R.string.error_delete_media),
            main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    @Test
    fun eachGalleryItemHasItsOwnId() {
        for (type in listOf(Constants.MediaType.IMAGE, Constants.MediaType.VIDEO, Constants.MediaType.AUDIO)) {
            val gallery = Robolectric.buildActivity(GalleryActivity::class.java, Intent().putExtra("type", type.name)).setup().get()
            val recyclerView = gallery.findViewById<RecyclerView>(R.id.recyclerView)
            // The items' own click, which not all of them can take while off screen.
            names.indices.forEach { (recyclerView.adapter as MediaAdapter).onClick!!(it, recyclerView) }
            gallery.findViewById<View>(R.id.exportImagesButton).performClick()
            val ids = shadowOf(gallery).resultIntent.getParcelableArrayExtra("result")!!.map { (it as Media).id }
            // The ids come from the provider's _ID column, "0" to "4" in order, for each of the
            // three media types.
            assertEquals(names.indices.map { "$it" }, ids)
        }
    }

    @Test
    fun pickedPdfsAreCopiedIntoTheDocumentFolderOffTheUiThread() {
        val request = chooseInBottomSheet(R.id.documentConstraintLayout)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        val pdf = File(main.cacheDir, "report.pdf").apply { writeText("%PDF") }
        // Several picks arrive as clip data; here it holds a single file uri.
        val result = Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(pdf)) }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        TestHost.awaitProgressGone(main.findViewById(R.id.progressBar))
        val folder = main.getFolderPath(Constants.MediaType.DOCUMENT)
        assertEquals("%PDF", File(folder, "report.pdf").readText())

        // A single choice comes through data alone, from a provider whose last path segment is an id.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 4)))
        TestHost.awaitProgressGone(main.findViewById(R.id.progressBar))
        assertEquals("d.pdf", File(folder, "d.pdf").readText())
        assertNotEquals(Looper.getMainLooper().thread, FakeMediaStore.openedOn)
        // Checking the document chip switches the list to documents, which now number two.
        main.findViewById<Chip>(R.id.documentChip).isChecked = true
        assertEquals(2, main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun importsAskForARatingOnceWhenDue() {
        importFromGallery(0)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // An install date three days back and five launches make the rating prompt due on the next
        // import.
        main.getSharedPreferences("RateThisApp", 0).edit()
            .putLong("installDate", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
            .putInt("launchTimes", 5).commit()
        importFromGallery(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        // Declining here must keep the prompt from coming back.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        // Clears Robolectric's record of the latest dialog so that a new prompt would be seen.
        ShadowAlertDialog.reset()
        importFromGallery(2)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    companion object {
        /**
         * A name's index is its provider id; "../x.jpg" tests escaping names and "d.pdf" the
         * document pick.
         */
        val names = listOf("a.jpg", "b.jpg", "c.jpg", "../x.jpg", "d.pdf")
    }
}
