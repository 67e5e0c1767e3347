package com.daltelix.app.share

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Native exports for shared chart images and links.
 *
 * Chart images arrive as PNG bytes and are handed to a real Android share
 * intent; links are shared as plain text.
 */
internal object ShareHelper {

    /**
     * Save [png] into the app-private cache and open the native share sheet.
     * [name] is used as the file name of the shared image.
     */
    fun sharePng(ctx: Context, png: ByteArray, name: String) {
        // Cached share files older than a day are removed first. A FileProvider
        // grants the selected receiver temporary read access without exposing
        // the file publicly.
        val dir = File(ctx.cacheDir, "shared")
        // Creating the directory before listing keeps listFiles from returning null on first use;
        // a null result skips the cleanup.
        dir.mkdirs()
        dir.listFiles()
            ?.filter { it.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L }
            ?.forEach { it.delete() }

        // The same name overwrites an earlier file, and name is not checked for path separators.
        val file = File(dir, name)
        file.writeBytes(png)

        // The authority must match the FileProvider declared in the manifest as package name plus
        // ".files", or this call throws.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the chosen receiver cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        ctx.startActivity(
            Intent.createChooser(intent, "Share chart")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun shareText(ctx: Context, text: String, subject: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        ctx.startActivity(
            Intent.createChooser(intent, "Share link")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Write the PNG to MediaStore.
     *
     * On Android 10+ the entry is marked with [MediaStore.Images.Media.IS_PENDING]
     * while it is written; older platforms write into the public Pictures
     * directory.
     *
     * @return a status message for the user.
     */
    fun saveToGallery(ctx: Context, png: ByteArray, name: String): String =
        runCatching {
            val resolver = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // Android 10 and later place the file through RELATIVE_PATH and hide it with
                // IS_PENDING until the bytes are written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/DalteLix")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                } else {
                    @Suppress("DEPRECATION")
                    val dir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "DalteLix",
                    )
                    // Older platforms need an absolute path in DATA, so the directory must exist
                    // first.
                    dir.mkdirs()
                    put(MediaStore.MediaColumns.DATA, File(dir, name).absolutePath)
                }
            }

            // A null insert result or a null stream becomes an exception caught by runCatching and
            // returned as the failure message.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("no media uri")
            resolver.openOutputStream(uri)?.use { it.write(png) } ?: error("cannot write")
            // Clearing IS_PENDING makes the finished image visible to other apps; if the write
            // fails it stays pending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val done = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                resolver.update(uri, done, null, null)
            }
            "Saved to Pictures/DalteLix"
        }.getOrElse { "Could not save: ${it.message}" }
}
