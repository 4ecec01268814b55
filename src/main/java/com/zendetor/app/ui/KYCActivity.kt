/*
 * Runs a signed-in user through identity verification and then shows the outcome. On start it
 * reads the user's request in Firestore and shows its status, or opens a wizard when there is
 * none. The wizard asks for a document type, a front image, a back image (skipped for TIN) and a
 * selfie. Each image, whether from a camera screen or the gallery, is copied into a private cache
 * folder and shown as a preview. On submit each image is compressed on an IO thread into a base64
 * JPEG data URL, and one Firestore batch writes the request and marks the user pending. Camera
 * results read pendingCameraTarget, so it must be set before any camera is launched, and the
 * wizard state is saved and restored across recreation.
 */
package com.zendetor.app.ui

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.zendetor.app.R
import com.zendetor.app.util.NotificationHelper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All wizard state lives in the mutable fields below and is changed only on the main thread; the
 * IO work hands its results back to the main thread.
 */
class KYCActivity : BaseActivity() {

    /**
     * restoreWizard maps the saved file array by position onto these entries, so the order FRONT,
     * BACK, SELFIE must match the array built in onSaveInstanceState.
     */
    private enum class CaptureTarget {
        FRONT,
        BACK,
        SELFIE
    }

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Read again on each access, so it follows whichever account is signed in at the moment of the
     * Firestore call.
     */
    private val uid get() = auth.currentUser?.uid ?: ""

    private var selectedDocType: DocType? = null
    private var frontFile: File? = null
    private var backFile: File? = null
    private var selfieFile: File? = null
    /**
     * Blocks a second submit while compression or the batch write is running; failure paths clear
     * it, but success does not because the screen moves to DONE.
     */
    private var isSubmitting = false
    /**
     * Decides whether back and close go to the dashboard or simply finish this screen.
     */
    private var fromOnboarding = false
    /**
     * Set before every camera launch and read by the result callbacks, which run after this screen
     * regains focus.
     */
    private var pendingCameraTarget: CaptureTarget? = null
    /**
     * Used only by the system-camera path, which writes into a file created before the launch.
     */
    private var pendingCameraFile: File? = null
    /**
     * The last step shown; only wizard steps are saved for recreation.
     */
    private var currentStep: StepView? = null

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // On grant it continues with the system camera through launchCameraForPendingTarget,
            // for whichever target was pending when permission was asked.
            launchCameraForPendingTarget()
        } else {
            Toast.makeText(
                this,
                "Camera permission is required to take a photo",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val target = pendingCameraTarget
        val file = pendingCameraFile
        // The file was created by newKycImageFile in the cache folder, so it is applied directly
        // without another copy.
        if (success && target != null && file != null && isUsableImageFile(file)) {
            applyCapturedFile(target, file)
        } else if (success) {
            // A cancelled capture (success false) shows nothing and leaves any earlier image in
            // place.
            Toast.makeText(this, "The camera returned an empty image. Please try again.", Toast.LENGTH_LONG).show()
        }
    }

    // ── Photo launchers ────────────────────────────────────────────

    private val docCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val target = pendingCameraTarget ?: return@registerForActivityResult
        // Only RESULT_OK is handled; a cancelled capture keeps the previous image and preview.
        if (result.resultCode == Activity.RESULT_OK) {
            // A file path is preferred; it is copied into this screen's own cache folder so that
            // the preview and the upload read a file this screen created.
            val filePath = result.data?.getStringExtra(DocumentCameraActivity.EXTRA_RESULT_FILE_PATH)
            val guidedFile = filePath?.let(::File)
            if (guidedFile != null && isUsableImageFile(guidedFile)) {
                copyLocalFileThenApply(guidedFile, target)
            } else {
                // Falls back to a Uri extra when the path is missing or points at an empty file.
                val capturedUri = result.data?.getParcelableExtra<Uri>(DocumentCameraActivity.EXTRA_RESULT_URI)
                if (capturedUri != null) {
                    copyPickedImageThenApply(capturedUri, target)
                }
            }
        }
    }

    /**
     * Unlike the document camera, this callback does not read pendingCameraTarget; its result
     * always fills the selfie slot.
     */
    private val selfieCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val filePath = result.data?.getStringExtra(SelfieCameraActivity.EXTRA_RESULT_FILE_PATH)
            val selfieLocalFile = filePath?.let(::File)
            if (selfieLocalFile != null && isUsableImageFile(selfieLocalFile)) {
                copyLocalFileThenApply(selfieLocalFile, CaptureTarget.SELFIE)
            } else {
                val selfieUri = result.data?.getParcelableExtra<Uri>(SelfieCameraActivity.EXTRA_RESULT_URI)
                if (selfieUri != null) {
                    copyPickedImageThenApply(selfieUri, CaptureTarget.SELFIE)
                }
            }
        }
    }

    /**
     * GetContent returns null when the picker is cancelled, so nothing changes in that case.
     */
    private val pickFrontLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyPickedImageThenApply(uri, CaptureTarget.FRONT)
    }
    private val pickBackLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyPickedImageThenApply(uri, CaptureTarget.BACK)
    }

    // ── Lifecycle ──────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc)

        // Set before the sign-in check so the navigation handlers below see the right mode.
        fromOnboarding = intent.getBooleanExtra("fromOnboarding", false)

        // Without a user no listeners are set and no Firestore read happens; the login screen is
        // opened with a prompt flag and this screen closes.
        if (auth.currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("showKycPrompt", true))
            finish()
            return
        }

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            if (fromOnboarding) goToDashboard() else finish()
        }
        val btnSkipKyc = findViewById<TextView>(R.id.btnSkipKyc)
        // Skipping is offered only during onboarding, where leaving goes to the dashboard instead
        // of back.
        if (fromOnboarding) {
            btnSkipKyc?.visibility = View.VISIBLE
            btnSkipKyc?.setOnClickListener { goToDashboard() }
        } else {
            btnSkipKyc?.visibility = View.GONE
        }

        // Step 1 — Doc type cards
        findViewById<LinearLayout>(R.id.cardNid).setOnClickListener {
            selectDocType(DocType.NID)
        }
        findViewById<LinearLayout>(R.id.cardPassport).setOnClickListener {
            selectDocType(DocType.PASSPORT)
        }
        findViewById<LinearLayout>(R.id.cardTin).setOnClickListener {
            selectDocType(DocType.TIN)
        }
        // This button is enabled by selectDocType and disabled by resetWizard, so it needs a
        // chosen type before it moves on.
        findViewById<Button>(R.id.btnDocTypeContinue).setOnClickListener {
            goToFrontStep()
        }

        // Step 2 — Front
        findViewById<Button>(R.id.btnFrontContinue).setOnClickListener {
            // TIN documents have one side, so this goes straight to the selfie step for them.
            goToBackOrSelfieStep()
        }

        // Step 3 — Back
        findViewById<Button>(R.id.btnBackContinue).setOnClickListener {
            showStep(StepView.SELFIE)
        }

        // Step 4 — Selfie
        findViewById<Button>(R.id.btnSubmitKyc).setOnClickListener { submitKyc() }

        // Photo picker buttons
        findViewById<Button>(R.id.btnFrontCamera).setOnClickListener { launchDocCamera(CaptureTarget.FRONT) }
        // The MIME filter restricts the picker to images; the result goes through
        // pickFrontLauncher.
        findViewById<Button>(R.id.btnFrontGallery).setOnClickListener { pickFrontLauncher.launch("image/*") }
        findViewById<Button>(R.id.btnBackCamera).setOnClickListener { launchDocCamera(CaptureTarget.BACK) }
        findViewById<Button>(R.id.btnBackGallery).setOnClickListener { pickBackLauncher.launch("image/*") }
        // The selfie screen is launched without setting pendingCameraTarget, because its callback
        // always targets SELFIE.
        findViewById<Button>(R.id.btnTakeSelfie).setOnClickListener {
            selfieCameraLauncher.launch(Intent(this, SelfieCameraActivity::class.java))
        }

        // Close / resubmit buttons
        findViewById<Button>(R.id.btnStatusClose).setOnClickListener {
            if (fromOnboarding) goToDashboard() else finish()
        }
        // After a successful submit the user always lands on the dashboard, whatever
        // fromOnboarding holds.
        findViewById<Button>(R.id.btnDoneClose).setOnClickListener {
            goToDashboard()
        }
        findViewById<Button>(R.id.btnResubmit).setOnClickListener {
            // Only shown for a rejected request; it clears the wizard and starts again at document
            // type.
            resetWizard()
        }

        // A screen recreated mid-wizard resumes its step, chosen files and pending capture;
        // otherwise the existing status is checked.
        if (savedInstanceState?.getString("kycStep") != null) restoreWizard(savedInstanceState) else checkExistingKyc()
    }

    /**
     * Status, submitting and done screens are not saved, so recreation on them reloads the status
     * from Firestore instead of resuming.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (currentStep in WIZARD_STEPS) outState.putString("kycStep", currentStep?.name)
        outState.putString("kycDocType", selectedDocType?.name)
        outState.putString("kycPendingTarget", pendingCameraTarget?.name)
        outState.putString("kycPendingFile", pendingCameraFile?.path)
        // Paths are stored in front, back, selfie order with nulls for missing images, to match
        // CaptureTarget.entries.
        outState.putStringArray("kycFiles", arrayOf(frontFile, backFile, selfieFile).map { it?.path }.toTypedArray())
    }

    /**
     * Order matters: the doc type is restored first so its card and Continue button update, files
     * next, and the step last so the step UI uses the restored type.
     */
    private fun restoreWizard(state: Bundle) {
        state.getString("kycDocType")?.let { selectDocType(DocType.valueOf(it)) }
        pendingCameraTarget = state.getString("kycPendingTarget")?.let(CaptureTarget::valueOf)
        pendingCameraFile = state.getString("kycPendingFile")?.let(::File)
        // applyCapturedFile rejects any saved path whose file has vanished or become empty, and
        // shows a toast for it.
        state.getStringArray("kycFiles")?.forEachIndexed { i, path ->
            if (path != null) applyCapturedFile(CaptureTarget.entries[i], File(path))
        }
        // Non-null because onCreate calls this only when "kycStep" is present.
        val step = StepView.valueOf(state.getString("kycStep")!!)
        // FRONT goes through goToFrontStep because its title text depends on the restored doc
        // type.
        if (step == StepView.FRONT) goToFrontStep() else showStep(step)
    }

    private fun goToDashboard() {
        startActivity(
            Intent(this, DashboardActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a dashboard already on the back stack and drops
                // the screens above it, instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        )
        finish()
    }

    // ── KYC status ─────────────────────────────────────────────────

    private fun checkExistingKyc() {
        // A missing document and a failed read both open the wizard at document type, so a network
        // error looks like "no request yet".
        db.collection("kyc_requests").document(uid).get()
            .addOnSuccessListener { snap ->
                if (snap != null && snap.exists()) {
                    // A document with no status field is shown as pending, and one with no docType
                    // as NID.
                    val status = snap.getString("status") ?: "pending"
                    val docType = snap.getString("docType") ?: "nid"
                    showStatusScreen(status, docType, snap.getString("rejectionReason"))
                } else {
                    showStep(StepView.DOC_TYPE)
                }
            }
            .addOnFailureListener { showStep(StepView.DOC_TYPE) }
    }

    private fun showStatusScreen(status: String, docType: String, reason: String?) {
        showStep(StepView.STATUS)
        val icon       = findViewById<ImageView>(R.id.ivStatusIcon)
        val title      = findViewById<TextView>(R.id.tvStatusTitle)
        val desc       = findViewById<TextView>(R.id.tvStatusDesc)
        val tvReason   = findViewById<TextView>(R.id.tvRejectionReason)
        val btnResubmit = findViewById<Button>(R.id.btnResubmit)
        val tvDocType  = findViewById<TextView>(R.id.tvStatusDocType)

        // Show doc type chip
        tvDocType.text = docTypeLabel(docType)

        // Any status other than "approved" or "rejected" falls to the pending screen.
        when (status) {
            "approved" -> {
                icon.setImageResource(R.drawable.ic_check_circle)
                title.text = "Verified"
                desc.text  = "Your identity has been verified. You now have full access to API requests."
                tvReason.visibility  = View.GONE
                btnResubmit.visibility = View.GONE
            }
            "rejected" -> {
                icon.setImageResource(R.drawable.ic_close_circle)
                title.text = "Rejected"
                desc.text  = "Your KYC submission was rejected. Please review the reason below and resubmit."
                // The reason line shows only for a non-blank reason, so a null or whitespace-only
                // reason hides it.
                if (!reason.isNullOrBlank()) {
                    tvReason.text        = "Reason: $reason"
                    tvReason.visibility  = View.VISIBLE
                } else {
                    tvReason.visibility = View.GONE
                }
                btnResubmit.visibility = View.VISIBLE
            }
            else -> { // pending
                icon.setImageResource(R.drawable.ic_pending)
                title.text = "Under Review"
                desc.text  = "Your documents are being reviewed. We'll notify you inside the app within 24 hours."
                tvReason.visibility  = View.GONE
                btnResubmit.visibility = View.GONE
            }
        }
    }

    /**
     * Any unknown or missing type string is labeled as National ID.
     */
    private fun docTypeLabel(docType: String): String = when (docType) {
        "passport" -> "Passport"
        "tin"      -> "TIN Certificate"
        else       -> "National ID (NID)"
    }

    /**
     * Clears the chosen type and files in memory; the copied files stay in the cache folder until
     * clearCachedKycPhotos runs after a successful submit. The pending camera fields are left
     * unchanged.
     */
    private fun resetWizard() {
        selectedDocType = null
        frontFile = null
        backFile = null
        selfieFile = null
        findViewById<ImageView>(R.id.ivFrontPreview).visibility = View.GONE
        findViewById<ImageView>(R.id.ivFrontPlaceholder).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackPreview).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackPlaceholder).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivSelfiePreview).visibility = View.GONE
        findViewById<ImageView>(R.id.ivSelfiePlaceholder).visibility = View.VISIBLE
        setContinueEnabled(R.id.btnDocTypeContinue, false)
        setContinueEnabled(R.id.btnFrontContinue, false)
        setContinueEnabled(R.id.btnBackContinue, false)
        setContinueEnabled(R.id.btnSubmitKyc, false)
        listOf(R.id.cardNid, R.id.cardPassport, R.id.cardTin).forEach {
            findViewById<LinearLayout>(it).setBackgroundResource(R.drawable.bg_glass_card)
        }
        listOf(R.id.checkNid, R.id.checkPassport, R.id.checkTin).forEach {
            findViewById<ImageView>(it).visibility = View.INVISIBLE
        }
        showStep(StepView.DOC_TYPE)
    }

    // ── Step navigation ────────────────────────────────────────────

    private fun selectDocType(type: DocType) {
        // Only one type can be selected; the loops below highlight that card and its check and
        // reset the other two.
        selectedDocType = type
        // Highlight selected card
        val cards = mapOf(
            DocType.NID to R.id.cardNid,
            DocType.PASSPORT to R.id.cardPassport,
            DocType.TIN to R.id.cardTin
        )
        val checks = mapOf(
            DocType.NID to R.id.checkNid,
            DocType.PASSPORT to R.id.checkPassport,
            DocType.TIN to R.id.checkTin
        )
        for ((t, cardId) in cards) {
            findViewById<LinearLayout>(cardId).setBackgroundResource(
                if (t == type) R.drawable.bg_card_selected else R.drawable.bg_glass_card
            )
        }
        for ((t, checkId) in checks) {
            findViewById<ImageView>(checkId).visibility =
                if (t == type) View.VISIBLE else View.INVISIBLE
        }
        // Choosing any type enables Continue, and re-selecting keeps it enabled.
        setContinueEnabled(R.id.btnDocTypeContinue, true)
    }

    /**
     * TIN has three steps (type, front, selfie); the other types have four with the back side.
     */
    private fun totalSteps(): Int = if (selectedDocType == DocType.TIN) 3 else 4

    private fun goToFrontStep() {
        // For TIN the front step asks for the whole certificate, because no back step follows.
        val side = if (selectedDocType == DocType.TIN) "Upload a clear photo of your TIN Certificate. Make sure all text is readable."
                   else "Upload the front side of your document. Make sure all text is clear and readable."
        findViewById<TextView>(R.id.tvFrontTitle).text = side
        showStep(StepView.FRONT)
    }

    private fun goToBackOrSelfieStep() {
        if (selectedDocType == DocType.TIN) {
            // TIN skips back → goes to selfie
            showStep(StepView.SELFIE)
        } else {
            showStep(StepView.BACK)
        }
    }

    /**
     * Exactly one content layout is visible after this call; the progress header shows only for
     * wizard steps.
     */
    private fun showStep(step: StepView) {
        currentStep = step
        findViewById<LinearLayout>(R.id.layoutStatus).visibility =
            if (step == StepView.STATUS) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layoutDocType).visibility =
            if (step == StepView.DOC_TYPE) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layoutFront).visibility =
            if (step == StepView.FRONT) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layoutBack).visibility =
            if (step == StepView.BACK) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layoutSelfie).visibility =
            if (step == StepView.SELFIE) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layoutSubmitting).visibility =
            if (step == StepView.SUBMITTING) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.layoutDone).visibility =
            if (step == StepView.DONE) View.VISIBLE else View.GONE
        val showProgress = step in WIZARD_STEPS
        findViewById<LinearLayout>(R.id.layoutStepProgress).visibility =
            if (showProgress) View.VISIBLE else View.GONE
        // Non-wizard steps return here, leaving the step label and dots as they were but hidden.
        if (!showProgress) return

        // Step progress indicator
        val total = totalSteps()
        // SELFIE uses the total as its number, so it reads "Step 3 of 3" for TIN and "Step 4 of 4"
        // otherwise; BACK is never reached for TIN.
        val (current, label) = when (step) {
            StepView.DOC_TYPE -> 1 to "Select Document Type"
            StepView.FRONT    -> 2 to "Front Side"
            StepView.BACK     -> 3 to "Back Side"
            StepView.SELFIE   -> total to "Live Selfie"
            else              -> 1 to ""
        }
        findViewById<TextView>(R.id.tvStepLabel).text = "Step $current of $total • $label"
        val dots = listOf(R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4)
        // The first `total` dots are shown and the first `current` are active; for NID on the
        // front step (total 4, current 2) dots 1–2 are active, 3–4 inactive, and for TIN on the
        // selfie step dots 1–3 are active and dot 4 is hidden.
        dots.forEachIndexed { i, dotId ->
            val dot = findViewById<View>(dotId)
            if (i < total) {
                dot.visibility = View.VISIBLE
                dot.setBackgroundResource(
                    if (i < current) R.drawable.bg_step_dot_active else R.drawable.bg_step_dot_inactive
                )
            } else {
                dot.visibility = View.GONE
            }
        }
    }

    /**
     * Disabled buttons are also dimmed to half opacity, so the look always matches the state.
     */
    private fun setContinueEnabled(id: Int, enabled: Boolean) {
        findViewById<Button>(id).apply {
            isEnabled = enabled
            alpha = if (enabled) 1.0f else 0.5f
        }
    }

    // ── Photo capture / pick ───────────────────────────────────────

    private fun launchDocCamera(target: CaptureTarget) {
        // Stored before the permission check so the permission callback knows which slot the photo
        // is for.
        pendingCameraTarget = target
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        // A missing type is sent as "nid", the same default used when reading a stored request.
        val docTypeStr = when (selectedDocType) {
            DocType.PASSPORT -> "passport"
            DocType.TIN      -> "tin"
            else             -> "nid"
        }
        // Only FRONT and BACK reach this method, so any non-FRONT target is sent as "back".
        val sideStr = if (target == CaptureTarget.FRONT) "front" else "back"
        docCameraLauncher.launch(
            Intent(this, DocumentCameraActivity::class.java)
                .putExtra(DocumentCameraActivity.EXTRA_DOC_TYPE, docTypeStr)
                .putExtra(DocumentCameraActivity.EXTRA_SIDE, sideStr)
        )
    }

    private fun launchCameraForTarget(target: CaptureTarget) {
        pendingCameraTarget = target
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        launchCameraForPendingTarget()
    }

    /**
     * A fresh file is created for each launch and remembered in pendingCameraFile so the
     * TakePicture callback can find it; getUriForFile throws if no FileProvider with this
     * authority covers the cache folder.
     */
    private fun launchCameraForPendingTarget() {
        val target = pendingCameraTarget ?: return
        val file = newKycImageFile(target)
        pendingCameraFile = file
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        takePictureLauncher.launch(uri)
    }

    /**
     * mkdirs does nothing when the folder exists; the nanoTime suffix gives each capture its own
     * name, e.g. "front_<nanos>.jpg". The file itself is not created here.
     */
    private fun newKycImageFile(target: CaptureTarget): File {
        val dir = File(cacheDir, "kyc").apply { mkdirs() }
        val prefix = target.name.lowercase()
        return File(dir, "${prefix}_${System.nanoTime()}.jpg")
    }

    /**
     * A path that is missing, a directory or a zero-byte file counts as unusable.
     */
    private fun isUsableImageFile(file: File): Boolean =
        file.isFile && file.length() > 0L

    /**
     * The copy runs on the IO dispatcher and the result is applied back on the main dispatcher;
     * the coroutine ends with the activity's lifecycle, and any failure only shows a toast.
     */
    private fun copyPickedImageThenApply(sourceUri: Uri, target: CaptureTarget) {
        lifecycleScope.launch {
            try {
                val localFile = withContext(Dispatchers.IO) {
                    copyToLocalCache(sourceUri, target)
                }
                applyCapturedFile(target, localFile)
            } catch (_: Exception) {
                Toast.makeText(
                    this@KYCActivity,
                    "Couldn't load that image. Please choose or capture it again.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Same flow as copyPickedImageThenApply, for a file path returned by a camera screen.
     */
    private fun copyLocalFileThenApply(sourceFile: File, target: CaptureTarget) {
        lifecycleScope.launch {
            try {
                val localFile = withContext(Dispatchers.IO) {
                    copyToLocalCache(sourceFile, target)
                }
                applyCapturedFile(target, localFile)
            } catch (_: Exception) {
                Toast.makeText(
                    this@KYCActivity,
                    "Couldn't load that image. Please choose or capture it again.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * use closes the stream even though the block returns from inside it.
     */
    private fun copyToLocalCache(sourceUri: Uri, target: CaptureTarget): File {
        openImageStream(sourceUri).use { input ->
            return copyStreamToLocalCache(input, target)
        }
    }

    private fun copyToLocalCache(sourceFile: File, target: CaptureTarget): File {
        // An empty source is rejected before any output file is created.
        if (!isUsableImageFile(sourceFile)) {
            throw IllegalStateException("The captured image is empty")
        }
        sourceFile.inputStream().use { input ->
            return copyStreamToLocalCache(input, target)
        }
    }

    /**
     * Every imported image gets a new file in the cache folder, so replacing a photo leaves the
     * older copy on disk until the folder is cleared.
     */
    private fun copyStreamToLocalCache(input: InputStream, target: CaptureTarget): File {
        val targetFile = newKycImageFile(target)
        targetFile.outputStream().use { output -> input.copyTo(output) }
        // A zero-byte result is deleted so no empty files are left for previews or uploads.
        if (!isUsableImageFile(targetFile)) {
            targetFile.delete()
            throw IllegalStateException("The selected image is empty")
        }
        return targetFile
    }

    private fun openImageStream(uri: Uri): InputStream {
        // file: Uris are opened directly; any other scheme goes through the ContentResolver, which
        // returns null when the provider cannot open it.
        if (uri.scheme == "file") {
            val path = uri.path ?: throw IllegalStateException("Image file path is missing")
            return File(path).inputStream()
        }
        return contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Could not open the selected image")
    }

    /**
     * Checked again here because restored paths and the system camera's file can reach this method
     * without passing through a copy.
     */
    private fun applyCapturedFile(target: CaptureTarget, file: File) {
        if (!isUsableImageFile(file)) {
            Toast.makeText(this, "The selected image is empty. Please capture it again.", Toast.LENGTH_LONG).show()
            return
        }
        // The preview loads from a file: Uri pointing at this screen's cache copy, not at the
        // original source.
        val uri = Uri.fromFile(file)
        when (target) {
            CaptureTarget.FRONT -> {
                frontFile = file
                findViewById<ImageView>(R.id.ivFrontPreview).apply { setImageURI(uri); visibility = View.VISIBLE }
                findViewById<ImageView>(R.id.ivFrontPlaceholder).visibility = View.GONE
                // Each slot enables only its own step's Continue button, so a step cannot be left
                // until its image is set.
                setContinueEnabled(R.id.btnFrontContinue, true)
            }
            CaptureTarget.BACK -> {
                backFile = file
                findViewById<ImageView>(R.id.ivBackPreview).apply { setImageURI(uri); visibility = View.VISIBLE }
                findViewById<ImageView>(R.id.ivBackPlaceholder).visibility = View.GONE
                setContinueEnabled(R.id.btnBackContinue, true)
            }
            CaptureTarget.SELFIE -> {
                selfieFile = file
                findViewById<ImageView>(R.id.ivSelfiePreview).apply { setImageURI(uri); visibility = View.VISIBLE }
                findViewById<ImageView>(R.id.ivSelfiePlaceholder).visibility = View.GONE
                setContinueEnabled(R.id.btnSubmitKyc, true)
            }
        }
    }

    // ── Submit ─────────────────────────────────────────────────────

    private fun submitKyc() {
        // Missing type, front or selfie returns silently, because the Continue buttons should
        // prevent reaching submit without them.
        if (isSubmitting) return
        val docType  = selectedDocType ?: return
        val front    = frontFile ?: return
        val selfie   = selfieFile ?: return
        val hasBack  = docType != DocType.TIN
        // For TIN the back image is not required and stays null; for the other types a missing
        // back returns silently.
        val back     = if (hasBack) backFile ?: return else null
        // Files can disappear from the cache after the previews were set, so they are checked
        // again; any failure, including the back image, sends the user to the front step.
        if (!isUsableImageFile(front) || !isUsableImageFile(selfie)) {
            Toast.makeText(this, "One or more photos are unavailable. Please capture them again.", Toast.LENGTH_LONG).show()
            showStep(StepView.FRONT)
            return
        }
        if (hasBack && back != null && !isUsableImageFile(back)) {
            Toast.makeText(this, "One or more photos are unavailable. Please capture them again.", Toast.LENGTH_LONG).show()
            showStep(StepView.FRONT)
            return
        }
        // Set before the async work so repeated taps return at the guard above.
        isSubmitting = true
        findViewById<Button>(R.id.btnSubmitKyc).isEnabled = false
        showStep(StepView.SUBMITTING)

        // linkedMapOf keeps the front, back, selfie order, and mapValues keeps the keys that
        // finalizeSubmission looks up by name.
        val uploadMap = linkedMapOf<String, File>().apply {
            put("front", front)
            if (hasBack && back != null) put("back", back)
            put("selfie", selfie)
        }

        lifecycleScope.launch {
            try {
                val compressedDataUrls = withContext(Dispatchers.IO) {
                    uploadMap.mapValues { (label, file) ->
                        try {
                            compressToDataUrl(file)
                        } catch (e: Exception) {
                            // The label is added to the message, but the outer catch shows a
                            // generic toast and does not read it.
                            throw IllegalStateException("$label photo — ${e.message}", e)
                        }
                    }
                }
                // Runs on the main dispatcher after withContext returns, so the batch callbacks
                // touch views on the main thread.
                finalizeSubmission(docType, compressedDataUrls)
            } catch (_: Exception) {
                isSubmitting = false
                setContinueEnabled(R.id.btnSubmitKyc, true)
                Toast.makeText(
                    this@KYCActivity,
                    "Couldn't process the photos. Please capture them again.",
                    Toast.LENGTH_LONG
                ).show()
                // Files and type are kept, so the user can submit again from the selfie step.
                showStep(StepView.SELFIE)
            }
        }
    }

    /**
     * Compress an image file into a small JPEG data: URL that gets stored directly
     * in the Firestore KYC request document.
     */
    private fun compressToDataUrl(
        file: File,
        targetBytes: Int = 180_000,
        maxDimension: Int = 1200
    ): String {
        // Each image is checked before decoding, because a file can vanish between the check in
        // submitKyc and this IO work.
        if (!isUsableImageFile(file)) {
            throw IllegalStateException("Could not read image")
        }
        // Decode bounds first so we can downscale efficiently
        val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the header is read; no pixel memory is allocated and only
        // outWidth and outHeight are filled.
        BitmapFactory.decodeFile(file.absolutePath, boundsOpts)
        if (boundsOpts.outWidth <= 0 || boundsOpts.outHeight <= 0) {
            throw IllegalStateException("Could not read image")
        }

        // Doubles until both sides fit within maxDimension; a 4000x3000 image needs sample 4,
        // which decodes to about 1000x750.
        var sample = 1
        while (boundsOpts.outWidth / sample > maxDimension || boundsOpts.outHeight / sample > maxDimension) {
            sample *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
            ?: throw IllegalStateException("Could not decode image")

        // Apply EXIF rotation
        val rotation = try {
            // Images without readable EXIF data are treated as unrotated; a 90° rotation of
            // 1000x750 yields a 750x1000 bitmap.
            ExifInterface(file.absolutePath).rotationDegrees
        } catch (_: Exception) { 0 }
        if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }

        // Each pass tries qualities 80, 70, 60, 50, 40, 30 and 20 and returns at the first
        // encoding of targetBytes or less.
        var quality = 80
        var current = bitmap
        while (true) {
            var level = quality
            while (level >= 20) {
                val baos = ByteArrayOutputStream()
                current.compress(Bitmap.CompressFormat.JPEG, level, baos)
                if (baos.size() <= targetBytes) {
                    // NO_WRAP keeps the base64 on one line, so the value is a single data URL
                    // string.
                    val encoded = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                    return "data:image/jpeg;base64,$encoded"
                }
                level -= 10
            }
            // Can't go lower — shrink the dimensions and retry
            if (current.width <= 320 || current.height <= 320) {
                throw IllegalStateException("Image is too large to compress safely")
            }
            val scaled = Bitmap.createScaledBitmap(
                current,
                (current.width * 0.75f).toInt().coerceAtLeast(320),
                (current.height * 0.75f).toInt().coerceAtLeast(320),
                true
            )
            // Only the scaled copies made by this loop are recycled; the first decoded or rotated
            // bitmap is left to garbage collection.
            if (current !== bitmap) current.recycle()
            current = scaled
        }
    }

    /**
     * set() without merge replaces the whole request, so a resubmission writes new images and
     * explicitly nulls the old review time and rejection reason.
     */
    private fun finalizeSubmission(docType: DocType, dataUrls: Map<String, String>) {
        // backImageUrl is null for TIN, because no "back" key was added to the map; submittedAt is
        // the device clock in milliseconds.
        val body = hashMapOf(
            "uid"            to uid,
            "docType"        to docType.name.lowercase(),
            "frontImageUrl"  to dataUrls["front"],
            "backImageUrl"   to dataUrls["back"],
            "selfieImageUrl" to dataUrls["selfie"],
            "status"          to "pending",
            "submittedAt"     to System.currentTimeMillis(),
            "reviewedAt"      to null,
            "rejectionReason" to null
        )
        // Both writes commit together or not at all, so the request and the user's kycStatus
        // cannot disagree.
        val batch = db.batch()
        batch.set(db.collection("kyc_requests").document(uid), body)
        // Merge updates only kycStatus and keeps every other field of the user document.
        batch.set(
            db.collection("users").document(uid),
            hashMapOf("kycStatus" to "pending"),
            SetOptions.merge()
        )
        batch.commit()
            .addOnSuccessListener {
                // Called only after the batch commit succeeds, with a title, a message and the
                // "kyc" tag.
                NotificationHelper.saveForCurrentUser(
                    "KYC Submitted",
                    "Your identity verification is under review. We'll notify you after a decision.",
                    "kyc"
                )
                // The cache is cleared only on success; on failure the files are kept for a retry.
                clearCachedKycPhotos()
                showSubmittedSuccess()
            }
            .addOnFailureListener {
                // The same recovery as a compression failure: the guard is reset, submit is
                // enabled again and the selfie step is shown.
                isSubmitting = false
                setContinueEnabled(R.id.btnSubmitKyc, true)
                Toast.makeText(this, "Couldn't submit KYC right now. Please try again.", Toast.LENGTH_LONG).show()
                showStep(StepView.SELFIE)
            }
    }

    /**
     * Staggered entrance: the card runs for 360 ms, the icon starts at 150 ms for 480 ms, and the
     * title, message and button fade in at 260, 340 and 420 ms, each over 220 ms.
     */
    private fun showSubmittedSuccess() {
        showStep(StepView.DONE)

        val successCard = findViewById<LinearLayout>(R.id.layoutDone)
        val iconContainer = findViewById<LinearLayout>(R.id.layoutDoneIcon)
        val icon = findViewById<ImageView>(R.id.ivDoneCheck)
        val title = findViewById<TextView>(R.id.tvDoneTitle)
        val message = findViewById<TextView>(R.id.tvDoneMessage)
        val closeButton = findViewById<Button>(R.id.btnDoneClose)

        // Start values must be set before the animations begin, because each animate() call runs
        // from the view's current value to the target.
        successCard.alpha = 0f
        successCard.scaleX = 0.94f
        successCard.scaleY = 0.94f
        successCard.translationY = 32f
        iconContainer.scaleX = 0.45f
        iconContainer.scaleY = 0.45f
        icon.alpha = 0f
        title.alpha = 0f
        message.alpha = 0f
        closeButton.alpha = 0f

        successCard.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .setDuration(360L)
            .setInterpolator(OvershootInterpolator(0.7f))
            .start()

        AnimatorSet().apply {
            // The keyframes 0.45, 1.12, 1 grow the icon slightly past full size and then settle
            // it.
            playTogether(
                ObjectAnimator.ofFloat(iconContainer, View.SCALE_X, 0.45f, 1.12f, 1f),
                ObjectAnimator.ofFloat(iconContainer, View.SCALE_Y, 0.45f, 1.12f, 1f),
                ObjectAnimator.ofFloat(icon, View.ALPHA, 0f, 1f)
            )
            startDelay = 150L
            duration = 480L
            interpolator = OvershootInterpolator()
            start()
        }

        title.animate()
            .alpha(1f)
            .setStartDelay(260L)
            .setDuration(220L)
            .start()

        message.animate()
            .alpha(1f)
            .setStartDelay(340L)
            .setDuration(220L)
            .start()

        closeButton.animate()
            .alpha(1f)
            .setStartDelay(420L)
            .setDuration(220L)
            .start()

        val scrollView = findViewById<ScrollView>(R.id.kycScrollView)
        // Posted so the scroll runs after the layout pass that applies the new visibility;
        // scrolling earlier would use the old content height.
        scrollView.post {
            scrollView.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Deletes every file in the cache folder, including copies from replaced photos; listFiles
     * returns null when the folder does not exist, which skips the loop.
     */
    private fun clearCachedKycPhotos() {
        File(cacheDir, "kyc").listFiles()?.forEach { it.delete() }
    }

    /**
     * The lowercase names of these values are the docType strings written to Firestore, e.g.
     * PASSPORT becomes "passport".
     */
    private enum class DocType { NID, PASSPORT, TIN }
    private enum class StepView { STATUS, DOC_TYPE, FRONT, BACK, SELFIE, SUBMITTING, DONE }

    private companion object {
        /**
         * Decides both when the progress header is shown and which steps onSaveInstanceState
         * stores for resuming.
         */
        val WIZARD_STEPS = listOf(StepView.DOC_TYPE, StepView.FRONT, StepView.BACK, StepView.SELFIE)
    }
}
