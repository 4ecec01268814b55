/*
 * Opens the front camera preview and starts a three-second countdown that takes the selfie
 * automatically unless the capture button is tapped first. Either path writes a JPEG into the
 * cache kyc folder. On success the screen returns RESULT_OK with a FileProvider uri and the file's
 * absolute path. imageCapture only exists once the camera provider future resolves, and
 * capturePending stops the countdown from starting a second capture. The close button, a binding
 * failure or a capture with no camera ready all return RESULT_CANCELED.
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

import com.zendetor.app.R

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Front camera screen that captures a KYC selfie and returns its uri and file path.
 */
class SelfieCameraActivity : BaseActivity() {

    private lateinit var previewView: PreviewView
    /**
     * Stays null until the provider future resolves, and takeSelfie treats null as no camera.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Set when a capture starts and cleared only when one fails, so the countdown's finish skips
     * capturing while a save is in flight.
     */
    private var capturePending = false

    private var autoTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selfie_camera)
        previewView = findViewById(R.id.previewView)
        cameraExecutor = Executors.newSingleThreadExecutor()

        try {
            findViewById<View>(R.id.btnClose).setOnClickListener {
                autoTimer?.cancel()
                setResult(RESULT_CANCELED)
                finish()
            }
        } catch (_: Exception) {}

        try {
            findViewById<ImageView>(R.id.btnCapture).setOnClickListener {
                autoTimer?.cancel()
                takeSelfie()
            }
        } catch (_: Exception) {}

        startFrontCamera()
        scheduleAutoCapture()
    }

    private fun scheduleAutoCapture() {
        val countdown = try { findViewById<TextView>(R.id.tvSelfieCountdown) } catch (_: Exception) { null }

        // onTick receives the time left, so integer division plus one turns 2999 ms into 3, 1998
        // ms into 2 and 997 ms into 1.
        autoTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(ms: Long) {
                val sec = (ms / 1000) + 1
                runOnUiThread { countdown?.text = sec.toString() }
            }

            override fun onFinish() {
                runOnUiThread {
                    countdown?.text = ""
                    if (!capturePending) takeSelfie()
                }
            }
        }.also { it.start() }
    }

    private fun startFrontCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and the failure toast happen on the
        // UI thread once the provider is ready.
        future.addListener({
            val provider = future.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            imageCapture = capture
            try {
                // Unbinding first clears any use cases still bound to this provider before preview
                // and capture are bound to this activity's lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_FRONT_CAMERA,
                    preview,
                    capture
                )
            } catch (_: Exception) {
                Toast.makeText(this, "Front camera is unavailable. Please try again.", Toast.LENGTH_LONG).show()
                setResult(RESULT_CANCELED)
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takeSelfie() {
        capturePending = true
        // A capture that arrives before the provider has set imageCapture closes the screen as
        // cancelled instead of waiting.
        val cap = imageCapture ?: run {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val dir = File(cacheDir, "kyc").apply { mkdirs() }
        // The millisecond timestamp gives each attempt its own file, so a retry after an error
        // does not overwrite an earlier one.
        val file = File(dir, "selfie_${System.currentTimeMillis()}.jpg")
        val output = ImageCapture.OutputFileOptions.Builder(file).build()
        try {
            findViewById<TextView>(R.id.tvSelfieInstruction)?.text = "Capturing..."
        } catch (_: Exception) {}
        // Both callbacks arrive on the single background cameraExecutor, which is why each one
        // moves to the main thread before touching the activity.
        cap.takePicture(
            output,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(out: ImageCapture.OutputFileResults) {
                    runOnUiThread {
                        // getUriForFile needs a FileProvider registered under this authority whose
                        // paths cover the cache kyc folder.
                        val uri = androidx.core.content.FileProvider.getUriForFile(
                            this@SelfieCameraActivity,
                            "${packageName}.fileprovider",
                            file
                        )
                        setResult(
                            RESULT_OK,
                            Intent()
                                .putExtra(EXTRA_RESULT_URI, uri)
                                .putExtra(EXTRA_RESULT_FILE_PATH, file.absolutePath)
                        )
                        finish()
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread {
                        // The screen stays open after a failure, so the user can retry with the
                        // capture button.
                        capturePending = false
                        Toast.makeText(
                            this@SelfieCameraActivity,
                            "Couldn't capture the selfie. Please try again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer keeps its finish from calling takeSelfie after destruction.
        // shutdown lets a running save complete but accepts no new tasks.
        autoTimer?.cancel()
        cameraExecutor.shutdown()
    }

    companion object {
        /**
         * Keys the caller reads from the result intent to get the content uri and the absolute
         * file path.
         */
        const val EXTRA_RESULT_URI = "selfie_uri"
        const val EXTRA_RESULT_FILE_PATH = "selfie_file_path"
    }
}
