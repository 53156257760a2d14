/*
 * Lets the user pick media items of one type from shared storage and returns the picked items to
 * the calling activity. onCreate binds a three-column grid to mediaList through MediaAdapter and
 * then checks storage permissions. Once they are granted, getMedia reads the "type" extra and one
 * of three query methods appends MediaStore rows to mediaList, oldest first. Tapping a cell flips
 * its checked flag, and renderTitle recounts the checked items for the title and the export
 * button. The export button returns the checked items as a "result" array with RESULT_OK and
 * finishes.
 */
package com.cynera.secure.ui.activities

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton
import com.cynera.secure.R
import com.cynera.secure.helper.Constants
import com.cynera.secure.helper.Constants.MediaType
import com.cynera.secure.helper.extensions.showSnackBar
import com.cynera.secure.models.Media
import com.cynera.secure.ui.adapters.MediaAdapter

import java.util.Random

class GalleryActivity : BaseActivity() {
    /**
     * Must be set by setupRecyclerView before any query method runs, because each of them calls
     * notifyDataSetChanged on it.
     */
    private lateinit var adapter: MediaAdapter
    /**
     * The query methods append to this list and the click handler flips flags in it, so adapter
     * positions index straight into it.
     */
    private val mediaList: ArrayList<Media> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        setupRecyclerView()
        setupActionBar()
        // Runs after setupRecyclerView because, when permission is already held, it loads media at
        // once and notifies the adapter.
        getReadExternalPermission()

        findViewById<MaterialButton>(R.id.exportImagesButton).setOnClickListener {
            setIntentResult()
        }

        loadAd()
    }

    private fun setupRecyclerView() {
        adapter = MediaAdapter()

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@GalleryActivity.adapter
            layoutManager = GridLayoutManager(this@GalleryActivity, 3, GridLayoutManager.VERTICAL, false)
        }

        adapter.apply {
            // The activity changes only its own list and then notifies the adapter, so the adapter
            // must be given this same list.
            mediaList = this@GalleryActivity.mediaList

            // Position indexes mediaList directly: tapping position 2 once checks it and tapping
            // it again unchecks it, and renderTitle updates the count each time.
            onClick = { position, _ ->
                this@GalleryActivity.mediaList[position].checked = !this@GalleryActivity.mediaList[position].checked
                adapter.notifyItemChanged(position)
                renderTitle()
            }
        }
    }

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        renderTitle()
    }

    private fun renderTitle() {
        // Without a "type" extra the title and button keep their layout values, and getMedia also
        // loads nothing.
        val selectedType = intent.getStringExtra("type") ?: return
        val type = when {
            selectedType == MediaType.IMAGE.name -> {
                getString(R.string.text_view_images)
            }
            selectedType == MediaType.VIDEO.name -> {
                getString(R.string.text_view_videos)
            }
            selectedType == MediaType.AUDIO.name -> {
                getString(R.string.text_view_audios)
            }
            else -> {
                getString(R.string.text_view_images)
            }
        }
        // The count fills both format strings with the count first and the label second, e.g. two
        // checked videos give format(2, videos label); at zero the export button is hidden.
        val size = mediaList.filter { it.checked }.size
        supportActionBar?.title = getString(R.string.support_action_bar_title_gallery_activity)
                .format(size, type)
        findViewById<MaterialButton>(R.id.exportImagesButton).text = getString(R.string.button_text_export)
                .format(size, type)
        findViewById<MaterialButton>(R.id.exportImagesButton).visibility = if (size > 0) View.VISIBLE else View.GONE
    }

    private fun loadAd() {
        findViewById<AdView>(R.id.adView)
                .loadAd(AdRequest.Builder().build())
    }

    private fun getReadExternalPermission() {
        // Below Android M, permissions are granted at install time, so media loads straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
            ) {
                getMedia()
            } else {
                // The answer comes back through onRequestPermissionsResult under this request
                // code, and media loads from there.
                requestPermissions(
                        arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), Constants.READ_AND_WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE
                )
            }
        } else {
            getMedia()
        }
    }

    private fun getMedia() {
        val selectedType = intent.getStringExtra("type") ?: return
        // A type outside these three loads nothing and leaves the grid empty.
        if (selectedType == MediaType.IMAGE.name) {
            getImages()
        } else if (selectedType == MediaType.VIDEO.name) {
            getVideos()
        } else if (selectedType == MediaType.AUDIO.name) {
            getAudios()
        }
    }

    private fun getImages() {
        val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
        )
        // With a null selection every row is returned. A sort order of just the column name sorts
        // ascending, so the oldest added item comes first.
        contentResolver.query(
                contentUri,
                projection,
                null,
                null,
                "${MediaStore.Images.Media.DATE_ADDED}"
        )?.use { cursor ->
            var index = 0
            while (cursor.moveToNext()) {
                // Column 0 is _ID because of the projection order, and appending it to the
                // collection URI gives each item its own content URI.
                val currentUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0))
                val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                // DATE_ADDED is stored in seconds since the epoch and is widened to Long for the
                // model.
                val dateAdded = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                // Every entry starts unchecked. The last argument is null here, while audio
                // entries pass a cover drawable in that slot.
                val media = Media(
                        "$index",
                        currentUri,
                        fileName ?: "",
                        dateAdded.toLong(),
                        MediaType.IMAGE,
                        false,
                        null
                )
                mediaList += (media)
                // Each entry gets its own id: its position in the query's order.
                index++
            }
        }
        // The adapter is notified once, after the cursor is drained, so the grid redraws a single
        // time. The image grid keeps three columns, while videos and audio switch to a single
        // column.
        adapter.notifyDataSetChanged()
        (findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager).spanCount = 3
        // Logs the whole list after each load.
        Log.d(GalleryActivity::class.java.simpleName, "$mediaList")
    }

    private fun getVideos() {
        val contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED
        )
        contentResolver.query(
                contentUri,
                projection,
                null,
                null,
                "${MediaStore.Video.Media.DATE_ADDED}"
        )?.use { cursor ->
            var index = 0
            while (cursor.moveToNext()) {
                val currentUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0))
                val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                val dateAdded = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
                val media = Media(
                        "$index",
                        currentUri,
                        fileName ?: "",
                        dateAdded.toLong(),
                        MediaType.VIDEO,
                        false,
                        null
                )
                mediaList += (media)
                // Each entry gets its own id: its position in the query's order.
                index++
            }
        }
        adapter.notifyDataSetChanged()
        (findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager).spanCount = 1
        Log.d(GalleryActivity::class.java.simpleName, "$mediaList")
    }

    private fun getAudios() {
        val contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_ADDED,
        )
        // One cover drawable is picked per audio row, because the query gives audio items no
        // picture of their own.
        val audioCover = arrayOf(
                R.drawable.media_cover_0,
                R.drawable.media_cover_1,
                R.drawable.media_cover_2,
                R.drawable.media_cover_2,
                R.drawable.media_cover_3,
                R.drawable.media_cover_4,
                R.drawable.media_cover_5
        )
        contentResolver.query(
                contentUri,
                projection,
                null,
                null,
                "${MediaStore.Audio.Media.DATE_ADDED}"
        )?.use { cursor ->
            val random = Random()
            var index = 0
            while (cursor.moveToNext()) {
                val currentUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0))
                val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                val dateAdded = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED))
                // nextInt(size) returns a value from 0 to size - 1, so the index always falls
                // inside audioCover.
                val randomAudioCoverIndex = random.nextInt(audioCover.size)
                val media = Media(
                        "$index",
                        currentUri,
                        fileName ?: "",
                        dateAdded.toLong(),
                        MediaType.AUDIO,
                        false,
                        audioCover[randomAudioCoverIndex]
                )
                mediaList += (media)
                // Each entry gets its own id: its position in the query's order.
                index++
            }
        }
        adapter.notifyDataSetChanged()
        (findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager).spanCount = 1
        Log.d(GalleryActivity::class.java.simpleName, "$mediaList")
    }

    private fun setIntentResult() {
        // filter keeps the order of mediaList, so the result lists items oldest first.
        val result = mediaList.filter { it.checked }

        Intent().apply {
            // The caller reads the picked items from the "result" extra.
            putExtra("result", result.toTypedArray())
        }.also {
            setResult(Activity.RESULT_OK, it)
            // Finishing right after setResult delivers the result to the caller.
            finish()
        }
    }

    /**
     * Every menu item, including the up arrow, closes the screen without calling setResult, so the
     * caller receives RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            // Other request codes fall through and go only to super.
            Constants.READ_AND_WRITE_EXTERNAL_STORAGE_REQUEST_PERMISSION_CODE -> {
                // An empty array means the request was interrupted, and it is treated the same as
                // a denial.
                if (grantResults.isNotEmpty()) {
                    // Only the first result decides, and it belongs to READ_EXTERNAL_STORAGE, the
                    // first permission in the request.
                    if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                        getMedia()
                    } else {
                        showSnackBar(R.string.snack_bar_text_read_external_storage_permission_denied)
                    }
                } else {
                    showSnackBar(R.string.snack_bar_text_read_external_storage_permission_denied)
                }
            }
        }
        // The results are also passed on to the base class handler.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
