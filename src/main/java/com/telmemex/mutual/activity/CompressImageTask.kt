/*
 * Drops video entries from the first picked-media list and, on a background thread, replaces each
 * image over 2 MB with a JPEG copy at most 1080 wide and 1920 high at quality 70. Smaller images
 * keep their original path. The path list, in the same order as the non-video input, is passed to
 * the callback on the main thread in onPostExecute.
 */
package com.telmemex.mutual.activity

import android.graphics.Bitmap
import android.os.AsyncTask
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.telmemex.mutual.App
import id.zelory.compressor.Compressor
import java.io.File

class CompressImageTask(
    private val callback: (List<String>) -> Unit
) : AsyncTask<List<LocalMedia>, Void, List<String>>() {

    override fun doInBackground(vararg params: List<LocalMedia>): List<String> {
        val result = ArrayList<String>()
        // Only the first list given to execute is read; first() throws if execute is called with
        // no arguments.
        val param = params.first()
            .filterNot { PictureMimeType.isHasVideo(it.mimeType) }
        param.forEach {
            val file = File(it.path)
            // Only images larger than 2 MB are compressed; others keep their original path
            if (file.length() > 2 * 1024 * 1024) {
                val compressedFile = Compressor(App.context)
                    .setMaxHeight(1920)
                    .setMaxWidth(1080)
                    .setQuality(70)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .compressToFile(file)
                result.add(compressedFile.absolutePath)
            } else { result.add(it.path) }
        }
        return result
    }

    override fun onPostExecute(result: List<String>) {
        callback.invoke(result)
    }
}
