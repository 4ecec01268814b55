/*
 * Captures one photo of one side of an identity document with CameraX and returns it to the
 * calling activity. The caller's extras choose the document type and side, which set the labels,
 * pick the guide frame and name the output file. onCreate binds a back-camera preview and capture
 * use case asynchronously and starts a 3-second countdown. Either the countdown ending or the
 * capture button calls capturePhoto, which writes a JPEG to the cache and finishes with its
 * content URI and absolute path. The autoCapturePending flag stops the countdown from starting a
 * second capture while one is in flight, and a failed save clears it again.
 */
package com.zendetor.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zendetor.app.R
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DocumentCameraActivity : BaseActivity() {

    /**
     * Stays null until the provider listener in startCamera runs, so capturePhoto treats null as
     * "camera not ready" and cancels.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService
    private var autoTimer: CountDownTimer? = null
    /**
     * Set by capturePhoto and cleared only when a save fails, so the countdown's onFinish skips
     * capturing once a capture has begun.
     */
    private var autoCapturePending = false

    private lateinit var previewView: PreviewView
    private lateinit var docType: String   // "nid" | "passport" | "tin"
    private lateinit var side: String      // "front" | "back"

    companion object {
        const val EXTRA_DOC_TYPE        = "doc_type"
        const val EXTRA_SIDE            = "side"
        const val EXTRA_RESULT_URI      = "result_uri"
        const val EXTRA_RESULT_FILE_PATH = "result_file_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_camera)

        // Missing extras fall back to a front-side NID, and any type other than passport or tin is
        // labelled as an NID but keeps its own value in the file name.
        docType = intent.getStringExtra(EXTRA_DOC_TYPE) ?: "nid"
        side    = intent.getStringExtra(EXTRA_SIDE)     ?: "front"

        previewView = findViewById(R.id.docPreviewView)
        cameraExecutor = Executors.newSingleThreadExecutor()

        val sideLabel = if (side == "front") "Front side" else "Back side"
        val docLabel = when (docType) {
            "passport" -> "Passport"
            "tin" -> "TIN Certificate"
            else -> "National ID (NID)"
        }
        try { findViewById<TextView>(R.id.tvDocGuideLabel).text = "$docLabel — $sideLabel" } catch (_: Exception) {}
        try { findViewById<TextView>(R.id.tvDocInstruction).text =
            "Align your $docLabel inside the frame.\nAuto-capture in 3s once steady." } catch (_: Exception) {}

        // Show correct guide frame based on doc type
        val isPassport = docType == "passport"
        try {
            findViewById<View>(R.id.docGuideLandscape).visibility = if (isPassport) View.GONE else View.VISIBLE
            findViewById<View>(R.id.docGuidePortrait).visibility  = if (isPassport) View.VISIBLE else View.GONE
        } catch (_: Exception) {}

        try { findViewById<ImageView>(R.id.btnDocClose).setOnClickListener {
            // Cancelling the timer keeps onFinish from starting a capture after the screen has
            // been closed.
            autoTimer?.cancel()
            setResult(RESULT_CANCELED); finish()
        } } catch (_: Exception) {}
        try { findViewById<ImageView>(R.id.btnDocCapture).setOnClickListener {
            autoTimer?.cancel(); capturePhoto()
        } } catch (_: Exception) {}

        startCamera()
        scheduleAutoCapture()
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // The listener runs on the main executor, so get() returns the already completed
            // provider, and views and finish() can be used directly.
            val provider = future.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            imageCapture = capture
            try {
                // Unbinding first leaves only this preview and capture pair on the lifecycle, and
                // a bind failure cancels the screen instead of showing a blank preview.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
            } catch (_: Exception) {
                Toast.makeText(this, "Camera is unavailable. Please try again.", Toast.LENGTH_LONG).show()
                setResult(RESULT_CANCELED)
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun scheduleAutoCapture() {
        val countdown: TextView? = try { findViewById(R.id.tvDocCountdown) } catch (_: Exception) { null }
        autoTimer = object : CountDownTimer(3_000, 1_000) {
            override fun onTick(ms: Long) {
                // Rounds the remaining time up to whole seconds: about 2999 ms shows 3, 1999 ms
                // shows 2 and 999 ms shows 1.
                val s = ms / 1_000 + 1
                runOnUiThread { countdown?.text = s.toString() }
            }
            override fun onFinish() {
                runOnUiThread {
                    countdown?.text = ""
                    if (!autoCapturePending) capturePhoto()
                }
            }
        }.also { it.start() }
    }

    private fun capturePhoto() {
        // Set first, so a countdown that ends during this capture does not start a second one.
        autoCapturePending = true
        val capture = imageCapture
        if (capture == null) {
            setResult(RESULT_CANCELED); finish(); return
        }
        val dir = File(cacheDir, "kyc").apply { mkdirs() }
        // Timestamped names such as nid_front_<millis>.jpg under cacheDir/kyc keep repeated
        // captures from overwriting each other.
        val file = File(dir, "${docType}_${side}_${System.currentTimeMillis()}.jpg")
        val opts = ImageCapture.OutputFileOptions.Builder(file).build()
        try { findViewById<TextView>(R.id.tvDocInstruction).text = "Capturing..." } catch (_: Exception) {}

        // Both callbacks arrive on cameraExecutor, so each one switches to the UI thread before
        // touching views or the result.
        capture.takePicture(opts, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(out: ImageCapture.OutputFileResults) {
                runOnUiThread {
                    // The authority has to match a FileProvider that exposes the kyc cache folder,
                    // or getUriForFile throws.
                    val uri = FileProvider.getUriForFile(
                        this@DocumentCameraActivity,
                        "$packageName.fileprovider",
                        file
                    )
                    // Return URI + file path to the caller
                    setResult(RESULT_OK, Intent()
                        .putExtra(EXTRA_RESULT_URI, uri)
                        .putExtra(EXTRA_RESULT_FILE_PATH, file.absolutePath))
                    finish()
                }
            }
            override fun onError(e: ImageCaptureException) {
                runOnUiThread {
                    // Clearing the flag lets the user retry with the capture button, because the
                    // finished countdown does not restart.
                    autoCapturePending = false
                    Toast.makeText(
                        this@DocumentCameraActivity,
                        "Could not capture the document. Please try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    /**
     * Stops any pending auto-capture and releases the single capture thread.
     */
    override fun onDestroy() { super.onDestroy(); autoTimer?.cancel(); cameraExecutor.shutdown() }
}
