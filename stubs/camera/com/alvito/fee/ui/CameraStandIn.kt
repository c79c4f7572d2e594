/*
 * Camera stand-in (stubs/): the device camera can't be had on the host, so this hands the
 * scanner frames from an image file instead. The file is named by the setting "camera_image"
 * in Const.PREFS; each frame is that image's luminance plane, as a camera's Y plane would be.
 * No file set or readable means no camera.
 */
package com.alvito.fee.ui

import android.content.Context
import android.widget.ImageView
import com.alvito.fee.Const
import java.io.File
import javax.imageio.ImageIO

class CameraStandIn(private val context: Context, private val preview: ImageView) {

    class Frame(val data: ByteArray, val width: Int, val height: Int)

    var torch = false
    private var file: File? = null

    fun open(): Boolean {
        val path = context.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE).getString(KEY_IMAGE, "").orEmpty()
        file = File(path).takeIf { path.isNotEmpty() && it.canRead() }
        preview.contentDescription = file?.name
        return file != null
    }

    fun nextFrame(): Frame? {
        val img = file?.let { ImageIO.read(it) } ?: return null
        val luma = ByteArray(img.width * img.height)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val p = img.getRGB(x, y)
            luma[y * img.width + x] = (((p shr 16 and 255) * 299 + (p shr 8 and 255) * 587 + (p and 255) * 114) / 1000).toByte()
        }
        return Frame(luma, img.width, img.height)
    }

    fun close() {
        file = null
    }

    companion object {
        const val KEY_IMAGE = "camera_image"
    }
}
