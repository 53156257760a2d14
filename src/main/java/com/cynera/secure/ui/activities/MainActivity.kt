/*
 * Shows the files stored in the app's per-type media folders as a grid, filtered by a chip group,
 * and lets the user add, open and delete them. getFiles rebuilds mediaList from the folder of the
 * checked chip. The adapter holds that same list object, so every change to it is followed by an
 * adapter notification. New items come from GalleryActivity or the system document picker:
 * onActivityResult copies them into the folders on a worker thread, then calls getFiles(true) back
 * on the UI thread. Deletion goes from the adapter's delete button through a confirmation dialog
 * to deleteFile, and a lock flag can hide the whole content through checkRecyclerViewIfMustHidden.
 */
package com.cynera.secure.ui.activities

import android.app.RecoverableSecurityException
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.kobakei.ratethisapp.RateThisApp
import com.cynera.secure.R
import com.cynera.secure.app.AppController
import com.cynera.secure.helper.AppSharedPreference
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.extensions.copyTo
import com.cynera.secure.helper.extensions.getFolderPath
import com.cynera.secure.helper.extensions.showSnackBar
import com.cynera.secure.models.Media
import com.cynera.secure.ui.adapters.MediaAdapter
import com.cynera.secure.ui.views.MediaTypeBottomSheetDialog
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.io.IOException
import java.util.Random

class MainActivity : BaseActivity() {

    /**
     * Created in setupRecyclerView. getFiles dereferences it, so setupRecyclerView has to run
     * before the first getFiles call, as onCreate arranges.
     */
    private lateinit var adapter: MediaAdapter
    /**
     * Flipped by the edit menu action; while true, every item's checked flag is set, and
     * goToImageViewActivity ignores taps on checked items.
     */
    private var editMode = false
    /**
     * This exact list is handed to the adapter, so it is only mutated in place (clear, add,
     * removeAt); assigning a new list here would leave the adapter showing the old one.
     */
    private val mediaList: ArrayList<Media> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        configRateThisApp()
        setComponentsValue()
        // Must come before getFiles: it installs the StaggeredGridLayoutManager that getFiles
        // casts and resizes, and it creates the adapter getFiles notifies.
        setupRecyclerView()
        loadAd()
        getFiles()
        logSentFriendRequestEvent()
    }

    private fun logSentFriendRequestEvent() {
        val logger = AppEventsLogger.newLogger(this)
        logger.logEvent("sentFriendRequest")
    }

    /**
     * Registers the rating helper on each creation; the dialog itself is only requested later, in
     * the finally block after a gallery import.
     */
    private fun configRateThisApp() {
        RateThisApp.onCreate(this)
        RateThisApp.init(
            RateThisApp.Config(
                2,
                5
            )
        )
    }

    private fun setComponentsValue() {
        title = getString(R.string.title_activity_main)

        addButton.setOnClickListener { showBottomSheetDialog() }

        addFloatingActionButton.setOnClickListener { showBottomSheetDialog() }

        // Any chip change clears the list before reloading; without the true flag the new folder's
        // files would be appended to the old ones.
        chipGroup.setOnCheckedChangeListener { _, _ ->
            getFiles(true)
        }

        // Passing true hides the content exactly when the isAppMustLock preference is set;
        // onConfigurationChanged passes the application's isAppLocked flag instead.
        checkRecyclerViewIfMustHidden(true)
    }

    /**
     * Hides the list, chips, action bar and add button only when both the preference and hide are
     * true; any other pair shows all four, e.g. preference true with hide false shows everything.
     */
    fun checkRecyclerViewIfMustHidden(hide: Boolean) {
        if (AppSharedPreference.getInstance(this).isAppMustLock && hide) {
            recyclerView.visibility = View.GONE
            chipGroup.visibility = View.GONE
            supportActionBar?.hide()
            addFloatingActionButton.hide()

        } else {
            recyclerView.visibility = View.VISIBLE
            chipGroup.visibility = View.VISIBLE
            supportActionBar?.show()
            addFloatingActionButton.show()
        }
    }

    private fun setupRecyclerView() {
        adapter = MediaAdapter()
        adapter.mustShowDeleteButton = true

        // Three columns is only the starting value; getFiles resets spanCount for images, video
        // and audio.
        recyclerView.layoutManager =
            StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)

        adapter.mediaList = mediaList
        recyclerView.adapter = adapter
        adapter.onClick = { position, mediaImageCard ->
            goToImageViewActivity(position, mediaImageCard)
        }

        adapter.onDeleteButtonClick = { position ->
            showDeleteImageAlert(position)
        }
    }


    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Appends the files of the first checked chip, tested in order image, video, audio, document,
     * then updates the empty state. Without mustRemoveData the list is not cleared, so a second
     * call would add every file again; onCreate makes the only call that passes false. Each id is
     * the file's index in the folder listing, so the third file listed gets "2". If no chip is
     * checked, nothing is added and the empty state is shown.
     */
    fun getFiles(mustRemoveData: Boolean = false) {
        if (mustRemoveData) {
            mediaList.clear()
            adapter.notifyDataSetChanged()
        }

        val manager = recyclerView.layoutManager as StaggeredGridLayoutManager

        when {
            imageChip.isChecked -> {
                // listFiles returns null when the folder is missing or unreadable; that case is
                // treated as an empty folder.
                val files = getFolderPath(Constants.MediaType.IMAGE).listFiles() ?: emptyArray()
                for (i in files.indices) {
                    val file = files[i]
                    mediaList.add(
                        Media(
                            id = i.toString(),
                            uri = Uri.fromFile(file),
                            name = file.name,
                            date = file.lastModified(),
                            type = Constants.MediaType.IMAGE
                        )
                    )

                    Log.d(MainActivity::class.java.simpleName, "file name = ${file.name}")
                }

                // Images use three columns; video and audio switch to a single column.
                manager.spanCount = 3
            }

            videoChip.isChecked -> {
                val files = getFolderPath(Constants.MediaType.VIDEO).listFiles() ?: emptyArray()
                for (i in files.indices) {
                    val file = files[i]
                    mediaList.add(
                        Media(
                            id = i.toString(),
                            uri = Uri.fromFile(file),
                            name = file.name,
                            date = file.lastModified(),
                            type = Constants.MediaType.VIDEO
                        )
                    )

                    Log.d(MainActivity::class.java.simpleName, "file name = ${file.name}")
                }

                manager.spanCount = 1
            }


            audioChip.isChecked -> {
                val files = getFolderPath(Constants.MediaType.AUDIO).listFiles() ?: emptyArray()
                val mediaCovers = arrayOf(
                    R.drawable.media_cover_0,
                    R.drawable.media_cover_1,
                    R.drawable.media_cover_2,
                    R.drawable.media_cover_2,
                    R.drawable.media_cover_3,
                    R.drawable.media_cover_4,
                    R.drawable.media_cover_5
                )

                // Each audio item gets a randomly picked cover image
                val random = Random()
                for (i in files.indices) {
                    val file = files[i]
                    // nextInt(size) yields 0 to size - 1, so the index is always in range; covers
                    // are picked again on every reload, so an item's cover can change.
                    val randomIndex = random.nextInt(mediaCovers.size)

                    mediaList.add(
                        Media(
                            id = i.toString(),
                            uri = Uri.fromFile(file),
                            name = file.name.replace(".${file.extension}", ""),
                            date = file.lastModified(),
                            type = Constants.MediaType.AUDIO,
                            thumbnail = mediaCovers[randomIndex]
                        )
                    )

                    Log.d(MainActivity::class.java.simpleName, "file name = ${file.name}")
                }

                manager.spanCount = 1
            }

            // This branch leaves spanCount alone, so documents keep the column count of whichever
            // type was shown last.
            documentChip.isChecked -> {
                val files = getFolderPath(Constants.MediaType.DOCUMENT).listFiles() ?: emptyArray()
                for (i in files.indices) {
                    val file = files[i]
                    mediaList.add(
                        Media(
                            id = i.toString(),
                            uri = Uri.fromFile(file),
                            name = file.name,
                            date = file.lastModified(),
                            type = Constants.MediaType.DOCUMENT
                        )
                    )

                    Log.d(MainActivity::class.java.simpleName, "file name = ${file.name}")
                }
            }
        }

        // Swaps between the list and the empty-state image and button.
        if (mediaList.isNotEmpty()) {
            addButton.visibility = View.GONE
            emptyImageView.visibility = View.GONE

            // Kept hidden while the lock hides the content.
            if (recyclerView.visibility == View.VISIBLE) addFloatingActionButton.show()
        } else {
            emptyImageView.visibility = View.VISIBLE
            addButton.visibility = View.VISIBLE
            addFloatingActionButton.hide()
        }

        // Hides the spinner that onActivityResult shows; both import paths end in getFiles(true),
        // so the spinner goes away after every import.
        progressBar.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * Deletes the backing file, then drops the entry; an index past the end is ignored. If the
     * file no longer exists, the entry is still removed so the list matches the disk. If the
     * delete fails, the list is left unchanged and a snackbar is shown.
     */
    private fun deleteFile(index: Int) {
        if (mediaList.isEmpty()) return
        if (index > mediaList.size - 1) {
            return
        }

        val selectedMedia = mediaList[index]

        // Items built by getFiles carry file URIs from Uri.fromFile, so the path is the absolute
        // file path.
        val path = selectedMedia.uri.path ?: ""
        val file = File(path)

        if (file.exists()) {
            if (file.delete()) {
                mediaList.removeAt(index)
                // Removal is announced for this single index, not as a full refresh; it has to
                // match the removeAt just above, or the adapter and list fall out of step.
                adapter.notifyItemRemoved(index)

            } else {
                showSnackBar(R.string.error_delete_media)
            }

        } else {
            mediaList.removeAt(index)
            adapter.notifyItemRemoved(index)
        }

        // Only the empty case is handled here; while items remain, the current visibility is left
        // as it is.
        if (mediaList.isEmpty()) {
            addButton.visibility = View.VISIBLE
            emptyImageView.visibility = View.VISIBLE

            addFloatingActionButton.hide()
        }

    }

    /**
     * The add button is hidden while the sheet is open. The dismiss listener shows it again,
     * whether the user picked a type or closed the sheet.
     */
    private fun showBottomSheetDialog() {
        addFloatingActionButton.hide()

        val bottomSheetDialog = BottomSheetDialog(this)
        val view = MediaTypeBottomSheetDialog(this)
        view.onItemClick = { type ->
            handleBottomSheetDialogItemClick(type)
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.setDismissWithAnimation(true)
        bottomSheetDialog.setOnDismissListener {
            addFloatingActionButton.show()
        }

        bottomSheetDialog.show()
    }

    /**
     * Documents go to the system picker, limited to PDF with multiple selection allowed; other
     * types open GalleryActivity with the enum name as a string. onActivityResult tells the two
     * apart by request code.
     */
    private fun handleBottomSheetDialogItemClick(mediaType: Constants.MediaType) {
        if (mediaType == Constants.MediaType.DOCUMENT) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/pdf"
            }
            startActivityForResult(intent, Constants.DOCUMENTS_REQUEST_RESULT_CODE)

        } else {
            val intent = Intent(this, GalleryActivity::class.java)
            intent.putExtra("type", mediaType.name)
            startActivityForResult(intent, Constants.GALLERY_ACTIVITY_REQUEST_RESULT_CODE)
        }
    }

    /**
     * With an empty list, edit mode is left unchanged and the icon is reset to the edit icon.
     * Otherwise the mode flips, the icon follows it, and every item's checked flag is set to the
     * new mode before a full redraw.
     */
    private fun toggleMenuEditAction(item: MenuItem): Boolean {
        if (mediaList.isEmpty()) {
            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_edit)
            return super.onOptionsItemSelected(item)
        }

        editMode = !editMode
        if (editMode) {
            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_done)

        } else {
            item.icon = ContextCompat.getDrawable(this, R.drawable.ic_edit)
        }

        for (media in mediaList) {
            media.checked = editMode
        }

        adapter.notifyDataSetChanged()

        return true
    }

    /**
     * Opens one item. An out-of-range position triggers a full refresh instead, and items checked
     * in edit mode do not open. PDFs go to an external viewer; other types go to MediaViewActivity
     * with the whole list and the index, using a shared-element transition on the item's image.
     */
    private fun goToImageViewActivity(index: Int, view: View) {
        if (mediaList.isEmpty()) return
        if (index >= mediaList.size || index < 0) {
            adapter.notifyDataSetChanged()
            return
        }

        val media = mediaList[index]
        if (media.checked) {
            return
        }

        // The view is disabled to stop double taps while the viewer opens, and enabled again
        // after 400 ms on both paths.
        view.isEnabled = false

        if (media.type == Constants.MediaType.DOCUMENT) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(media.uri, "application/pdf")
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // When no installed app can view PDFs, only a toast is shown; the view is still
                // re-enabled below.
                Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show()
            }

        } else {
            val intent = Intent(this, MediaViewActivity::class.java)
            intent.putExtra("currentPosition", index)
            // The whole list travels as a parcelable array, so the viewer can page through it
            // starting at currentPosition.
            intent.putExtra("mediaList", mediaList.toTypedArray())

            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                this,
                view.findViewById<ImageView>(R.id.mediaImageView),
                ViewCompat.getTransitionName(view.findViewById<ImageView>(R.id.mediaImageView)) ?: ""
            )

            startActivity(intent, options.toBundle())
        }

        // Re-enable the item once the transition has started
        Handler().postDelayed(
            { view.isEnabled = true },
            400L
        )
    }

    private fun goToSettingsActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * The position is captured when the delete button is pressed and is used only if the user
     * confirms.
     */
    private fun showDeleteImageAlert(index: Int) {
        AlertDialog.Builder(this)
            .setTitle(R.string.alert_title_delete_media)
            .setMessage(R.string.alert_media_delete_media)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                deleteFile(index)
            }

            .setNegativeButton(android.R.string.no) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The branch is chosen by request code alone. When data or its result array is missing, the
     * early return also skips the super call at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.GALLERY_ACTIVITY_REQUEST_RESULT_CODE) {
            val extras = data?.getParcelableArrayExtra("result") ?: return

            // Shown here and hidden by the getFiles(true) that every finally block posts.
            progressBar.visibility = View.VISIBLE
            // Copy the picked media into the app folder off the UI thread
            Thread {
                try {
                    for (parcelable in extras) {
                        // Entries that are not Media are skipped, not treated as errors.
                        val media = parcelable as? Media ?: continue
                        Log.d(MainActivity::class.java.simpleName, media.toString())

                        // When no stream can be opened, the item is skipped entirely, including
                        // the optional deletion of its source.
                        val inputStream = contentResolver.openInputStream(media.uri)
                        if (inputStream != null) {
                            val destinationFolder = getFolderPath(media.type)
                            if (!destinationFolder.exists()) {
                                // mkdir creates only the last folder level, so the folder's parent
                                // must already exist.
                                destinationFolder.mkdir()
                            }
                            // May throw IOException for a hostile name. That ends the loop and
                            // leaves the remaining items uncopied; the stream is closed either way.
                            inputStream.use {
                                val targetFile = fileInFolder(destinationFolder, media.name)

                                inputStream.copyTo(targetFile)
                            }

                            // Reached only after a successful copy, because a failed copy throws
                            // out of the loop before this point.
                            val mustDeleteFile = AppSharedPreference.getInstance(this).mustDeleteFile
                            if (mustDeleteFile == true) {
                                // A source the app does not own stays where it is; the copy is
                                // kept, the user is told, and the next items are still copied.
                                try {
                                    contentResolver.delete(media.uri, null, null)
                                } catch (e: RecoverableSecurityException) {
                                    e.printStackTrace()
                                    runOnUiThread {
                                        showSnackBar(R.string.error_delete_media)
                                    }
                                }
                            }
                        }
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    runOnUiThread {
                        showSnackBar(e.message ?: "")
                    }

                } finally {
                    // Runs after success or failure, so the list is always reloaded from disk and
                    // the spinner hidden. Posting to the UI thread keeps every access to mediaList
                    // and the views on that thread.
                    runOnUiThread {
                        RateThisApp.showRateDialogIfNeeded(this)
                        getFiles(true)
                    }
                }
            }.start()

        } else if (requestCode == Constants.DOCUMENTS_REQUEST_RESULT_CODE) {
            // With EXTRA_ALLOW_MULTIPLE, a picker returns several choices through clipData, and a
            // single choice may come through data.data alone.
            val clipData = data?.clipData ?: data?.data?.let { ClipData.newRawUri("", it) } ?: return

            // Created on the UI thread, before the worker starts.
            val destinationFolder = getFolderPath(Constants.MediaType.DOCUMENT)
            if (!destinationFolder.exists()) {
                destinationFolder.mkdir()
            }

            progressBar.visibility = View.VISIBLE
            // Copy the picked documents into the app folder off the UI thread
            Thread {
                try {
                    for (index in 0 until clipData.itemCount) {
                        val currentItem = clipData.getItemAt(index)
                        val currentUri = currentItem.uri

                        val inputStream = contentResolver.openInputStream(currentUri)
                        if (inputStream != null) {
                            // The provider's display name, such as "report.pdf", names the copy;
                            // the last path segment is used where the provider gives none. An
                            // empty name resolves to the folder itself and passes the prefix
                            // check. The copy then fails with an IOException, which is shown as a
                            // snackbar.
                            val name = contentResolver.query(currentUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                                ?.use { if (it.moveToFirst()) it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)) else null }
                            inputStream.use {
                                val targetFile = fileInFolder(destinationFolder, name ?: currentUri.lastPathSegment ?: "")
                                inputStream.copyTo(targetFile)
                            }
                        }
                    }

                } catch (e: IOException) {
                    runOnUiThread {
                        showSnackBar(e.message ?: "")
                    }
                } finally {
                    runOnUiThread {
                        getFiles(true)
                    }
                }
            }.start()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the destination file for a name taken from outside data. Canonical paths resolve ".."
     * and symbolic links, and the result must start with the folder path plus a separator.
     * Example: folder /data/app/docs with name "../a.pdf" resolves to /data/app/a.pdf, which fails
     * the check and throws. The trailing separator also rejects a sibling such as
     * /data/app/docs2/a. canonicalPath can throw an IOException itself.
     */
    private fun fileInFolder(folder: File, name: String): File {
        val target = File(folder, name)
        val basePath = folder.canonicalPath + File.separator
        if (!target.canonicalPath.startsWith(basePath)) {
            throw IOException("Invalid file name: $name")
        }
        return target
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Edit and settings are handled here; every other item falls through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actionEdit -> {
                return toggleMenuEditAction(item)
            }

            R.id.actionSettings -> {
                goToSettingsActivity()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Other screens set this flag to request a reload; clearing it afterwards means each request
     * triggers exactly one reload.
     */
    override fun onResume() {
        super.onResume()
        if (AppSharedPreference.getInstance(this).mustRefreshMainActivity) {
            getFiles(true)
            AppSharedPreference.getInstance(this).mustRefreshMainActivity = false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On rotation, content stays hidden while the lock overlay is shown.
        checkRecyclerViewIfMustHidden((application as AppController).isAppLocked)
    }
}
