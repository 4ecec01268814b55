/*
 * Walks a new account through KYCActivity: document type, front and back photos from the gallery
 * or a camera, the selfie and the submission. It then checks what lands in kyc_requests, the user
 * document and notifications. Photo requests are answered by hand: answer clicks a button, takes
 * the intent started for result and returns RESULT_OK pointing at a small JPEG from jpeg. Previews
 * are decoded for real, so steps that unlock after a photo loads are awaited with waitFor. Further
 * tests cover recreation while the camera is open, an existing request's status, and cameras that
 * are unavailable.
 */
package com.zendetor.app

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.zendetor.app.AppTestSupport.click
import com.zendetor.app.AppTestSupport.context
import com.zendetor.app.AppTestSupport.db
import com.zendetor.app.AppTestSupport.idle
import com.zendetor.app.AppTestSupport.next
import com.zendetor.app.AppTestSupport.signUp
import com.zendetor.app.AppTestSupport.start
import com.zendetor.app.AppTestSupport.toast
import com.zendetor.app.AppTestSupport.waitFor
import com.zendetor.app.ui.DocumentCameraActivity
import com.zendetor.app.ui.KYCActivity
import com.zendetor.app.ui.LoginActivity
import com.zendetor.app.ui.SelfieCameraActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding for the photo previews
class KycTest {
    /** Opens KYC the way a new account does: from the dashboard's KYC prompt. */
    private fun openKyc(): KYCActivity {
        // LoginActivity started with showKycPrompt opens the dashboard, and the prompt's positive
        // button opens KYC.
        val dash = next<Activity>(start(Intent(context, LoginActivity::class.java).putExtra("showKycPrompt", true)))
        dialog().press(BUTTON_POSITIVE)
        return next(dash)
    }

    /**
     * A 64 × 48 black JPEG in the cache folder. Reusing a name overwrites the earlier file.
     */
    private fun jpeg(name: String) = File(context.cacheDir, "$name.jpg").also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    /**
     * Returns the request intent so callers can check which screen the button asked for.
     */
    private fun KYCActivity.answer(button: Int, result: Intent): Intent {
        click(this, button)
        val request = shadowOf(this).nextStartedActivityForResult.intent
        // Delivered straight to the activity, as if the started screen had returned RESULT_OK with
        // [result].
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, result)
        return request
    }

    private fun KYCActivity.pick(button: Int, next: Int) {
        // Gallery buttons must ask with ACTION_GET_CONTENT. The answer carries a file Uri of a
        // fresh JPEG.
        assertEquals(Intent.ACTION_GET_CONTENT, answer(button, Intent().setData(Uri.fromFile(jpeg("pick")))).action)
        // Polled, because the continue button enables only once the picked photo has been loaded.
        waitFor { findViewById<View>(next).isEnabled }
        click(this, next)
    }

    @Test
    fun nidWithGalleryPhotosAndSelfieIsSubmittedForReview() {
        val uid = signUp()
        val kyc = openKyc()
        // A new account may skip KYC.
        assertTrue(kyc.shown(R.id.btnSkipKyc))
        click(kyc, R.id.cardNid)
        click(kyc, R.id.btnDocTypeContinue)
        // NID takes four steps, including its back side.
        assertEquals("Step 2 of 4 • Front Side", kyc.text(R.id.tvStepLabel))
        kyc.pick(R.id.btnFrontGallery, R.id.btnFrontContinue)
        assertTrue(kyc.shown(R.id.layoutBack))
        kyc.pick(R.id.btnBackGallery, R.id.btnBackContinue)
        // The selfie screen answers with selfie_file_path, a different key from the
        // result_file_path used for document photos.
        val selfie = kyc.answer(R.id.btnTakeSelfie, Intent().putExtra("selfie_file_path", jpeg("selfie").path))
        assertEquals(SelfieCameraActivity::class.java.name, selfie.component!!.className)
        waitFor { kyc.findViewById<View>(R.id.btnSubmitKyc).isEnabled }
        click(kyc, R.id.btnSubmitKyc)
        waitFor { kyc.shown(R.id.layoutDone) }

        val request = db.collection("kyc_requests").document(uid).get().result
        assertEquals("nid" to "pending", request.getString("docType") to request.getString("status"))
        for (photo in listOf("frontImageUrl", "backImageUrl", "selfieImageUrl")) {
            // Each photo is stored inline as a base64 JPEG data URL.
            assertTrue(request.getString(photo)!!.startsWith("data:image/jpeg;base64,/9j/"))
        }
        assertEquals("pending", userDoc(uid).getString("kycStatus"))
        // single() means the submission wrote exactly one notification, and it points at the kyc
        // target.
        val note = db.collection("notifications").whereEqualTo("uid", uid).get().result.single()
        assertEquals("KYC Submitted" to "kyc", note.getString("title") to note.getString("target"))
    }

    @Test
    fun tinSkipsTheBackSideStep() {
        signUp()
        val kyc = openKyc()
        click(kyc, R.id.cardTin)
        click(kyc, R.id.btnDocTypeContinue)
        kyc.pick(R.id.btnFrontGallery, R.id.btnFrontContinue)
        // TIN goes from the front straight to the selfie, which becomes step 3 of 3.
        assertTrue(kyc.shown(R.id.layoutSelfie))
        assertEquals("Step 3 of 3 • Live Selfie", kyc.text(R.id.tvStepLabel))
    }

    @Test
    fun aGuidedCameraPhotoLandsInItsStepAfterTheScreenIsRecreated() {
        signUp()
        var kyc = openKyc()
        click(kyc, R.id.cardTin)
        click(kyc, R.id.btnDocTypeContinue)
        // With CAMERA already granted, the front camera button starts a camera for result
        // directly.
        shadowOf(kyc.application).grantPermissions(CAMERA)
        click(kyc, R.id.btnFrontCamera)
        val camera = shadowOf(kyc).nextStartedActivityForResult
        // Android recreates the screen while the camera is open (rotation, or low memory).
        val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(kyc, it) }
        AppTestSupport.destroy(kyc)
        // The new instance is built from the saved state, as Android restores it.
        kyc = Robolectric.buildActivity(KYCActivity::class.java, kyc.intent).setup(state).get()
        // The result is dispatched by request code to the new instance's registry. It lands only
        // if the recreated screen registered for it again.
        kyc.activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, Intent().putExtra("result_file_path", jpeg("front").path))
        waitFor { kyc.findViewById<View>(R.id.btnFrontContinue).isEnabled }
        // The preview and the front step both show, so the photo went to the step that asked for
        // it.
        assertTrue(kyc.shown(R.id.ivFrontPreview) && kyc.shown(R.id.layoutFront))
        click(kyc, R.id.btnFrontContinue)
        assertEquals("Step 3 of 3 • Live Selfie", kyc.text(R.id.tvStepLabel))
    }

    @Test
    fun existingRequestShowsItsStatusAndARejectedOneCanBeResubmitted() {
        val uid = signUp("kycStatus" to "pending")
        val ref = db.collection("kyc_requests").document(uid)
        // A pending passport request is already on file.
        ref.set(mapOf("uid" to uid, "docType" to "passport", "status" to "pending"))
        var kyc = openKyc()
        assertEquals("Under Review" to "Passport", kyc.text(R.id.tvStatusTitle) to kyc.text(R.id.tvStatusDocType))
        // While under review, nothing can be resubmitted and the document chooser stays hidden.
        assertTrue(!kyc.shown(R.id.btnResubmit) && !kyc.shown(R.id.layoutDocType))

        // A rejected request with a reason replaces the pending one.
        ref.set(mapOf("uid" to uid, "docType" to "nid", "status" to "rejected", "rejectionReason" to "Blurry photo"))
        kyc = openKyc()
        assertEquals("Rejected" to "Reason: Blurry photo", kyc.text(R.id.tvStatusTitle) to kyc.text(R.id.tvRejectionReason))
        click(kyc, R.id.btnResubmit)
        assertTrue(kyc.shown(R.id.layoutDocType) && !kyc.shown(R.id.layoutStatus))
    }

    @Test
    fun systemCameraAfterPermissionGrantAndGuidedCamerasCancelWithoutACamera() {
        // The system camera's output Uri comes from FileProvider, whose roots must match this
        // test's folders.
        AppTestSupport.forgetFileProviderRoots()
        signUp()
        val kyc = openKyc()
        click(kyc, R.id.cardNid)
        click(kyc, R.id.btnDocTypeContinue)
        click(kyc, R.id.btnFrontCamera)
        // The first camera tap without permission only asks for CAMERA.
        val ask = shadowOf(kyc).lastRequestedPermission
        assertEquals(listOf(CAMERA), ask.requestedPermissions.toList())
        shadowOf(kyc.application).grantPermissions(CAMERA)
        // The grant is both recorded and reported back, as the system does after its dialog.
        kyc.onRequestPermissionsResult(ask.requestCode, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        idle()
        val capture = shadowOf(kyc).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The system camera writes into a content Uri from the app's FileProvider.
        val out = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content" to "com.zendetor.app.fileprovider", out.scheme to out.authority)

        // With the permission now held, the same button opens the guided document camera for the
        // front side.
        click(kyc, R.id.btnFrontCamera)
        val guided = shadowOf(kyc).nextStartedActivityForResult.intent
        assertEquals(DocumentCameraActivity::class.java.name to "front", guided.component!!.className to guided.getStringExtra("side"))
        click(kyc, R.id.btnTakeSelfie)
        val selfie = shadowOf(kyc).nextStartedActivityForResult.intent
        for ((intent, message) in listOf(guided to "Camera is unavailable. Please try again.", selfie to "Front camera is unavailable. Please try again.")) {
            // Each camera is started for real. With no camera available, each finishes itself,
            // shows its toast and returns RESULT_CANCELED.
            val camera = start<Activity>(intent)
            waitFor { camera.isFinishing }
            assertEquals(message, toast())
            assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).resultCode)
        }
    }
}
