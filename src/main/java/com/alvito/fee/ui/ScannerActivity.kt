package com.alvito.fee.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.alvito.fee.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 扫码页：要相机权限，逐帧取相机的亮度平面用 ZXing 解二维码。
 * 解出文字时以 RESULT_OK 带回 "scan_text"；拒绝权限或相机打不开时以 RESULT_CANCELED
 * 带回 "scan_reason"（"permission" / "camera"）；返回键只取消。
 */
class ScannerActivity : AppCompatActivity() {

    private lateinit var camera: CameraStandIn
    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable { scanFrame() }

    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera() else {
            Toast.makeText(this, R.string.scan_perm_needed, Toast.LENGTH_SHORT).show()
            fail("permission")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        setTitle(R.string.scan_title)
        camera = CameraStandIn(this, findViewById<ImageView>(R.id.scan_preview))
        val torch = findViewById<Button>(R.id.scan_torch)
        torch.setOnClickListener {
            camera.torch = !camera.torch
            torch.setText(if (camera.torch) R.string.scan_torch_off else R.string.scan_torch_on)
        }
        findViewById<Button>(R.id.scan_back).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
        else permLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun startCamera() {
        if (!camera.open()) {
            Toast.makeText(this, R.string.scan_camera_failed, Toast.LENGTH_SHORT).show()
            fail("camera")
            return
        }
        handler.post(tick)
    }

    private fun scanFrame() {
        val frame = camera.nextFrame()
        val text = frame?.let { decode(it.data, it.width, it.height) }
        if (text == null) {
            handler.postDelayed(tick, 200)
            return
        }
        setResult(RESULT_OK, Intent().putExtra("scan_text", text))
        finish()
    }

    private fun fail(reason: String) {
        setResult(RESULT_CANCELED, Intent().putExtra("scan_reason", reason))
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        camera.close()
        super.onDestroy()
    }

    companion object {
        /** 从一帧亮度平面（Y）解出二维码文字；没有码时为 null。 */
        fun decode(luma: ByteArray, width: Int, height: Int): String? = try {
            val src = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src))).text
        } catch (_: ReaderException) {
            null
        }
    }
}
