package de.telvedex.cameralibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.snackbar.Snackbar
import com.google.common.util.concurrent.ListenableFuture

import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.data.OcrResult
import de.telvedex.cameralibrary.databinding.ActivityCameraBinding
import de.telvedex.cameralibrary.util.cropImage
import de.telvedex.cameralibrary.util.rotateBitmap
import de.telvedex.cameralibrary.util.toBitmap
import de.telvedex.cameralibrary.view.PolygonView
import de.telvedex.ocrlibrary.OcrEngine
import de.telvedex.ocrlibrary.OcrEngine.Algorithm
import de.telvedex.ocrlibrary.data.Entities
import de.telvedex.ocrlibrary.data.ExtractedInformation
import de.telvedex.ocrlibrary.data.Text.TextBlock

import java.text.DecimalFormat
import java.util.concurrent.ExecutionException

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Abstract camera engine that captures pictures with CameraX
 * and passes them on to the text extraction.
 *
 * @see OcrEngine
 */
abstract class CameraEngine(
    private val context: Context,
    private val binding: ActivityCameraBinding,
    private val activity: Activity,
    private var cameraOptions: CameraOptions,
) : OcrEngine() {
    private lateinit var camera: Camera
    private lateinit var cameraControl: CameraControl
    private var cameraInfo: CameraInfo? = null
    private lateinit var cameraSelector: CameraSelector
    private lateinit var imageCapture: ImageCapture

    private lateinit var mPreviewView: PreviewView
    private lateinit var mImgFlashlight: ImageButton
    private lateinit var mImgCapture: ImageButton
    private lateinit var mBackButton: ImageButton
    private lateinit var mRectangle: View
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mCameraBottomView: View
    private lateinit var mPolygonView: PolygonView
    private lateinit var mImageView: ImageView
    private lateinit var versionCode: TextView
    private lateinit var metrics: DisplayMetrics

    /** Object of the data class [OpenCVEngineInterfaceImp] to finding the bounding box of the image. */
    private val cvEngine = OpenCVEngineInterfaceImp()

    /** ImageResult that contains all textData and information */
    protected var ocrResult: OcrResult = OcrResult()

    /** Initializes the views from [ActivityCameraBinding] */
    private fun init() {
        mImgCapture = binding.imgCapture
        mImgFlashlight = binding.imgFlashlight
        mPreviewView = binding.viewFinder
        mPreviewView.scaleType = PreviewView.ScaleType.FILL_CENTER
        mPreviewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        mBackButton = binding.backButton
        mRectangle = binding.rectangle
        mCameraBottomView = binding.cameraBottomView
        mPolygonView = binding.polygonView
        mImageView = binding.imageView
        mProgressBar = binding.progressBar
        versionCode = binding.versionCode
        versionCode.text = activity.getString(
            R.string.software_version,
            "2.0.2",
            "2.0.2",
        )
        updateProgress(0f)
        updateUI()
    }

    /**
     * The Method [updateUI] is mainly used for the customizability of the app.
     * This changes the box that defines the center and all UI buttons.
     * This is then the metaphorical "home position" of the UI elements.
     */
    private fun updateUI() {
        createRectangle()
        hideUIElements(cameraOptions)
        setPattern(cameraOptions.ocrPattern)
        setBarcodeList(cameraOptions.checkBoxBarcodeList)
    }

    /**
     * [hideUIElements] is responsible for hiding certain elements.
     * Therefore they change only in one place if changes are needed.
     *
     * @param options
     * Hands over the options.
     * The framework analyzes them
     * and implements the UI when [hideUIElements]
     * is triggered
     */
    private fun hideUIElements(options: CameraOptions) {
        /**
         * Eventually actually needed elements are hidden again,
         * because the options overlaps it again
         */
        if (options.onlyHideButtons) {
            showUI()
            hideButtons()
        } else if (options.hideUI) {
            hideUI()
        } else {
            showUI()
        }
    }

    /**
     * The Method [showUI] leads to the "home position" of the UI:
     * A backbutton, a rectangle, the bottom view,
     * a camera and a flashlight button, the progress bar and the version.
     */
    private fun showUI() {
        mBackButton.visibility = View.VISIBLE
        mRectangle.visibility = View.VISIBLE
        mCameraBottomView.visibility = View.VISIBLE
        mImgCapture.visibility = View.VISIBLE
        mImgFlashlight.visibility = View.VISIBLE
        mProgressBar.visibility = View.VISIBLE
        versionCode.visibility = View.VISIBLE
    }

    /**
     * The method [hideUI] hides all UI elements.
     * Beyond that are the functionalities, like [updateProgress]
     * or taking a picture programmaticly, still possible.
     */
    private fun hideUI() {
        mBackButton.visibility = View.GONE
        mRectangle.visibility = View.GONE
        mProgressBar.visibility = View.GONE
        mCameraBottomView.visibility = View.GONE
        mImgCapture.visibility = View.GONE
        mImgFlashlight.visibility = View.GONE
        versionCode.visibility = View.GONE
    }

    /**
     * Hides the buttons and the progress bar,
     * while the bottom view keeps its space.
     */
    private fun hideButtons() {
        mProgressBar.visibility = View.GONE
        // INVISIBLE keeps the bottom view's space, so the layout of the rectangle does not shift.
        mCameraBottomView.visibility = View.INVISIBLE
        mImgCapture.visibility = View.GONE
        mImgFlashlight.visibility = View.GONE
    }

    /**
     * Sets the height of the Rectangle-Box for the scan-only and number options
     * and sets the screen orientation accordingly.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun createRectangle() {
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            250f,
            activity.resources.displayMetrics,
        ).toInt()
        // The narrow 250 dp rectangle is only used for single-value modes, and they also lock the
        // screen to portrait.
        if (
            listOf(
                Algorithm.ScanOnly,
                Algorithm.OnlyOrderNumber,
                Algorithm.OnlyDeliveryNoteNumber,
            ).contains(cameraOptions.option)
        ) {
            val params = mRectangle.layoutParams
            params.height = height
            mRectangle.layoutParams = params
            // Forces screen orientation to be portrait
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            // Allow screen orientation to change
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    /**
     * Initializes the views and binds the camera
     * as soon as the camera provider is available.
     */
    fun startCamera() {
        // init must run before binding, because bindPreview and the listeners use the lateinit
        // views set here.
        init()

        // Used to bind the lifecycle of cameras to the lifecycle owner
        val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> =
            ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = try {
                cameraProviderFuture.get()
            } catch (e: InterruptedException) {
                return@addListener
            } catch (e: ExecutionException) {
                return@addListener
            }
            // Preview (Provide Primary View)
            bindPreview(cameraProvider)
        }, ContextCompat.getMainExecutor(context))
    }

    /* Selecting proper camera, set preview height , width
    and add listeners to take picture, flash, cancel*/
    @SuppressLint("RestrictedApi")
    private fun bindPreview(provider: ProcessCameraProvider) {
        val metrics = DisplayMetrics()


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (activity.display != null) {
                activity.display!!.getRealMetrics(metrics)
            }
        } else {
            activity.windowManager.defaultDisplay.getMetrics(metrics)
        }
        this.metrics = metrics

        val screenWidth: Int = metrics.widthPixels
        val screenHeight: Int = metrics.heightPixels
        Log.d(TAG, "Screen metrics: $screenWidth x $screenHeight")
        Log.d(TAG, "Preview aspect ratio: ${aspectRatio(screenWidth, screenHeight)}")

        // Defines the current screenRotation, needed for rotating captured photo
        val screenRotation: Int? = when {
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> activity.display?.rotation
            else -> activity.windowManager.defaultDisplay.rotation
        }
        var maxDesiredAspect = Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
        when (activity.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                Log.d(TAG, "Orientation = PORTRAIT")
                maxDesiredAspect = Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                Log.d(TAG, "Orientation = LANDSCAPE")
                maxDesiredAspect = Size(MAX_PREVIEW_HEIGHT, MAX_PREVIEW_WIDTH)
            }
        }
        // If no listed size fits, the default 1080x1920 is kept.
        var desiredPictureSize = Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT)
        Log.d(TAG, "Verfügbare Kameraauflösungen die in Frage kommen: ")
        // getSupportedPictureSizes returns null when camera access fails, and the !! then throws.
        // The back camera, id 0, is queried first, and an unknown id falls back to 1 through XOR.
        for (size in getSupportedPictureSizes(0)!!) {
            Log.d(TAG, size.toString())
            val width = size.width
            val height = size.height
            // The loop picks the first size that fits within 1080x1920 (or 1920x1080 in landscape)
            // and assumes the sizes are listed from largest to smallest. In portrait the sensor
            // size is stored swapped, so for 1920x1080 the target becomes 1080x1920.
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (width <= maxDesiredAspect.width &&
                        height <= maxDesiredAspect.height
                    ) {
                        desiredPictureSize = Size(width, height)
                        Log.d(TAG, "Die bestmögliche Maximal-Auflösung beträgt $desiredPictureSize")
                        // Man bricht nun ab, da alle nun folgenden Auflösungen schlechter sind.
                        break
                    }
                }
                else -> {
                    if (width <= maxDesiredAspect.height &&
                        height <= maxDesiredAspect.width
                    ) {
                        desiredPictureSize = Size(height, width)
                        Log.d(TAG, "Die bestmögliche Maximal-Auflösung beträgt $desiredPictureSize")
                        // Man bricht nun ab, da alle nun folgenden Auflösungen schlechter sind.
                        break
                    }
                }
            }
        }

        // Preview
        val preview: Preview = Preview.Builder()
            .setTargetResolution(desiredPictureSize)
            .setTargetRotation(screenRotation!!)
            .build()
        preview.setSurfaceProvider(mPreviewView.surfaceProvider)

        // ImageCapture
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetResolution(desiredPictureSize)
            .setTargetRotation(screenRotation)
            .setBufferFormat(ImageFormat.YUV_420_888)
            .build()

        // Select back camera as a default
        cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        camera = provider.bindToLifecycle(
            lifecycleOwner(context)!!,
            cameraSelector,
            preview,
            imageCapture,
        )
        cameraControl = camera.cameraControl
        cameraInfo = camera.cameraInfo

        mImgCapture.setOnClickListener {
            // The button is disabled until the capture fails or the OCR thread finishes, which
            // keeps a second capture from overlapping.
            changeCaptureButton(false)
            updateProgress(0f)
            takePicture(imageCapture)
        }

        mImgFlashlight.setOnClickListener {
            switchLight()
        }

        mBackButton.setOnClickListener {
            // While the debug overlay is visible, back only hides it; otherwise the camera is
            // unbound and the preview closed.
            if (mImageView.visibility == View.VISIBLE) {
                mImageView.visibility = View.GONE
                mPolygonView.visibility = View.GONE
            } else {
                provider.unbindAll()
                closePreview()
            }
        }
    }

    /** Walks through the context wrappers to determine the lifecycleOwner */
    private fun lifecycleOwner(context: Context): LifecycleOwner? {
        var ctx = context
        var maxDepth = 20
        // A context chain without a LifecycleOwner ends in a ClassCastException once a non-wrapper
        // context is reached. After 20 steps the loop returns null and bindToLifecycle fails on
        // the !!.
        while (maxDepth > 0 && ctx !is LifecycleOwner) {
            ctx = (ctx as ContextWrapper).baseContext
            --maxDepth
        }
        return ctx as? LifecycleOwner
    }

    /**
     * Returns the supported picture sizes of a camera. First it tries to get StreamConfigurationMap
     * of the given camera. If its ID is unknown, it is checking the other camera
     *
     * @param cameraId ID of the camera
     * @return supported picture sizes. Can be null if error happen
     */
    private fun getSupportedPictureSizes(cameraId: Int): Array<Size>? {
        val camManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            return getArrayOfPictureSizes(camManager, cameraId)
        } catch (e: CameraAccessException) {
            Log.w(TAG, e)

            /*
            Somtimes we can not access camera, in this case we have no available image size
            */
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, e)

            /*
            If the camera ID is unknown, switch between the IDs 0 and 1
            and make an image size detection again
            */
            val anotherCameraId = 1 xor cameraId
            Log.d(
                TAG,
                "getSupportedPictureSizes: Versuche nun eine andere CameraID " +
                    "$cameraId -> $anotherCameraId",
            )
            return getArrayOfPictureSizes(camManager, anotherCameraId)
        }

        return null
    }

    /**
     * Returns the supported picture sizes for specific cameraId.
     *
     * @param manger CameraManager to participate into
     * @param cameraId ID of the camera
     * @return supported picture sizes. Can be null if error happen
     */
    private fun getArrayOfPictureSizes(manger: CameraManager, cameraId: Int): Array<Size>? {
        val cameraCharacteristics = manger.getCameraCharacteristics(cameraId.toString())
        val streamConfigurationMap = cameraCharacteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        return streamConfigurationMap?.getOutputSizes(ImageFormat.YUV_420_888)
    }

    /**
     * Decide what is the aspect ratio - common or default for your conditions.
     *
     * @param width width of the screen
     * @param height height of the screen
     * @return aspect ratio const
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // The larger side is divided by the smaller one, so orientation does not matter. For
        // example, 1080x2340 gives 2.17, closer to 16:9 (1.78) than to 4:3 (1.33). Equal distance
        // picks 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * The method takes a picture
     * and passes it on to the extraction of information.
     */
    private fun takePicture(imageCapture: ImageCapture) {
        // Set up image capture listener, which is triggered after photo has been taken
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                @SuppressLint("UnsafeExperimentalUsageError")
                override fun onCaptureSuccess(image: ImageProxy) {
                    val finishedCapture = activity.getString(R.string.finishedCapture)
                    showSnackbar(finishedCapture, Snackbar.LENGTH_SHORT)
                    updateProgress(0.3f)
                    extractInformationFromImage(image)
                }

                override fun onError(useCaseError: ImageCaptureException) {
                    showSnackbar(
                        "${activity.getString(R.string.captureFailed)} ${useCaseError.message}",
                        Snackbar.LENGTH_LONG,
                    )
                    useCaseError.printStackTrace()
                    changeCaptureButton(true)
                }
            },
        )
    }

    /** Converts the captured image and detects its text in a new thread. */
    private fun extractInformationFromImage(image: ImageProxy) {
        // OCR and OpenCV run off the main thread; every view change made from here goes through
        // runOnUiThread.
        Thread {
            val timeIsScanned = System.currentTimeMillis()
            var bitmap: Bitmap
            var finalBitmap: Bitmap
            var debugBitmap: Bitmap?
            val resolution = "${image.width}x${image.height}"
            Log.d(TAG, "Auflösung des Bildes beträgt: $resolution")
            /** The bounding box of the [bitmap] as [HashMap][Map]. */
            var edgePoints: Map<Int, PointF>
            var isOpenCVFailed = false
            val threshold = 200f

            // The bitmap is rotated upright before edge detection, so all corner coordinates refer
            // to the rotated image and not to the sensor frame.
            bitmap = image.toBitmap().rotateBitmap(image.imageInfo.rotationDegrees)
            val bitmapResolution = "${bitmap.width}x${bitmap.height}"
            Log.d(TAG, "Auflösung des Bitmaps beträgt: $bitmapResolution")
            try {
                if (cameraOptions.openCV) {
                    edgePoints = cvEngine.getEdgePoints(bitmap, mPolygonView)
                    // getEdgePoints must return keys 0 to 3; a missing key throws here, and the
                    // finally block below still closes the image and re-enables the button.
                    val (x1, y1) = edgePoints[0]!!
                    val (x2, y2) = edgePoints[1]!!
                    val (x3, y3) = edgePoints[2]!!
                    val (x4, y4) = edgePoints[3]!!
                    Log.d(
                        TAG,
                        "Points($x1,$y1)($x2,$y2)($x3,$y3)($x4,$y4)",
                    )
                    var edgeResultOK = false
                    // The corners are accepted only if the detected shape is roughly an upright
                    // rectangle: index 0 top left, 1 top right, 2 bottom left, 3 bottom right.
                    // Each side must be longer than 200 px, facing corners must lie within 200 px
                    // of each other on the shared axis, and the right and bottom edges must not
                    // sit exactly on the bitmap border. The abs checks are listed twice in swapped
                    // order, which gives the same result.
                    if (x2 - x1 > threshold && y3 - y1 > threshold &&
                        x4 - x3 > threshold && y4 - y2 > threshold &&
                        abs(x1 - x3) < threshold && abs(x3 - x1) < threshold &&
                        abs(x2 - x4) < threshold && abs(x4 - x2) < threshold &&
                        abs(y1 - y2) < threshold && abs(y2 - y1) < threshold &&
                        abs(y3 - y4) < threshold && abs(y4 - y3) < threshold &&
                        x2 != bitmap.width.toFloat() && y3 != bitmap.height.toFloat()
                    ) {
                        edgeResultOK = true
                    }
                    when {
                        edgeResultOK -> {
                            Log.d(TAG, "Scannen des Bitmaps via OpenCV " + "erfolgreich")
                            finalBitmap = cvEngine.getScannedBitmap(
                                bitmap,
                                x1,
                                y1,
                                x2,
                                y2,
                                x3,
                                y3,
                                x4,
                                y4,
                            )
                        }
                        else -> {
                            Log.e(TAG, "Scannen des Bitmaps via OpenCV fehlgeschlagen!")
                            finalBitmap = when {
                                // With the whole UI hidden there is no visible rectangle to crop
                                // to, so the full bitmap is passed on.
                                cameraOptions.hideUI && !cameraOptions.onlyHideButtons -> bitmap
                                else -> getCroppedBitmap(bitmap)
                            }
                            isOpenCVFailed = true
                        }
                    }
                    updateProgress(0.6f)
                    runOcrEngine(finalBitmap, image.imageInfo.rotationDegrees)
                    updateProgress(1.0f)

                    if (cameraOptions.debug) {
                        debugBitmap = bitmap
                        activity.runOnUiThread {
                            createDebugPoints(
                                debugBitmap!!,
                                edgePoints,
                                isOpenCVFailed,
                                finalBitmap,
                            )
                        }
                    }
                } else {
                    finalBitmap = when {
                        cameraOptions.hideUI && !cameraOptions.onlyHideButtons -> bitmap
                        else -> getCroppedBitmap(bitmap)
                    }
                    updateProgress(0.6f)
                    runOcrEngine(finalBitmap, image.imageInfo.rotationDegrees)
                    updateProgress(1.0f)

                    if (cameraOptions.debug) {
                        debugBitmap = finalBitmap
                        activity.runOnUiThread {
                            createGraphicOverlay(debugBitmap!!)
                        }
                    }
                }
            } finally {
                image.close()
                activity.runOnUiThread {
                    changeCaptureButton(true)
                    generateDialog(timeIsScanned)
                }
            }
        }.start()
    }

    /**
     * Invokes the extraction of information on the given bitmap.
     *
     * @param finalBitmap
     * The bitmap that will be processed.
     * @param rotationDegrees
     * Needed to get the correct information of the bitmap.
     */
    private fun runOcrEngine(finalBitmap: Bitmap, rotationDegrees: Int) {
        try {
            extractInformationFromImage(
                finalBitmap,
                cameraOptions.option,
                rotationDegrees,
                cameraOptions.onlyRecipient,
                cameraOptions.strictMode,
            )
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Creates four points (polygon) in the overlay for debugging.
     *
     * @param bitmap
     * Needed for the relative positioning of the polygon,
     * even though the bitmap might be mirrored relative to the screen.
     * @param map
     * Map that contains coordination of the polygon corners.
     * @param isOpenCVFailed
     * States whether OpenCV has failed to map the points.
     * @param finalBitmap
     * Only needed to translate the [isOpenCVFailed] to finalCoordination.
     */
    private fun createDebugPoints(
        bitmap: Bitmap,
        map: Map<Int, PointF>,
        isOpenCVFailed: Boolean,
        finalBitmap: Bitmap,
    ) {
        // Bitmap corner points are scaled to preview pixels. For example, a 1080 px wide bitmap in
        // a 720 px wide preview gives xRatio 0.667, so x = 300 maps to 200.
        val xRatio = mPreviewView.width.toFloat() / bitmap.width
        val yRatio = mPreviewView.height.toFloat() / bitmap.height
        Log.d(TAG, "xRatio = $xRatio, yRatio = $yRatio")
        val xF1 = map[0]!!.x * xRatio
        val xF2 = map[1]!!.x * xRatio
        val xF3 = map[2]!!.x * xRatio
        val xF4 = map[3]!!.x * xRatio
        val yF1 = map[0]!!.y * yRatio
        val yF2 = map[1]!!.y * yRatio
        val yF3 = map[2]!!.y * yRatio
        val yF4 = map[3]!!.y * yRatio
        Log.d(
            TAG,
            "Polygon Points($xF1,$yF1)($xF2,$yF2)($xF3,$yF3)($xF4,$yF4)",
        )

        val polygonPoints = mapOf(
            0 to PointF(xF1, yF1),
            1 to PointF(xF2, yF2),
            2 to PointF(xF3, yF3),
            3 to PointF(xF4, yF4),
        )

        mPolygonView.setPoints(polygonPoints)
        mPolygonView.visibility = View.VISIBLE
        val layoutParams = FrameLayout.LayoutParams(
            mPreviewView.width,
            mPreviewView.height,
        )
        layoutParams.gravity = Gravity.CENTER
        mPolygonView.layoutParams = layoutParams

        /* &&&&&&&&&&&&&&&&& Create GraphicOverlay &&&&&&&&&&&&&&&*/
        when {
            isOpenCVFailed -> {
                createGraphicOverlay(finalBitmap)
            }
            else -> {
                val finalCoordination = PointF(xF1, yF1)
                // The boxes from OCR on the scanned bitmap are scaled by the ratio of the drawn
                // polygon width to the final bitmap width, then offset by the top-left corner.
                // They are drawn on the full bitmap, which is assumed to be roughly a rectangle.
                val xF = (xF2 - xF1) / finalBitmap.width
                val yF = (yF3 - yF1) / finalBitmap.height
                Log.d(
                    TAG,
                    "GraphicOverlay: isOpenCVFailed = $isOpenCVFailed " +
                        "xxRatio = $xF, yyRatio = $yF",
                )
                createGraphicOverlay(
                    bitmap,
                    finalCoordination,
                    xF,
                    yF,
                )
            }
        }
    }

    /**
     * Displays a bounding box around the text in all found text blocks.
     * Each type of content is visualized in a different color.
     *
     * @param finalBitmap
     * The bitmap the boxes are drawn on and which is shown afterwards.
     * @param offSet
     * Coordinate the difference of the
     * ``bounding box`` and the Bitmap position.
     * @param x
     * Horizontal scale factor of the bounding boxes.
     * @param y
     * Vertical scale factor of the bounding boxes.
     */
    private fun createGraphicOverlay(
        finalBitmap: Bitmap,
        offSet: PointF = PointF(0f, 0f),
        x: Float = 1f,
        y: Float = 1f,
    ) {
        val canvas: Canvas = Canvas(finalBitmap)
        val blockList: Array<Array<Any>> = arrayOf(
            arrayOf(textBlocks, Color.GREEN, true),
            arrayOf(barcodeBlocks, Color.BLACK, true),
            arrayOf(coordinateSenderBlocks, Color.CYAN, true),
            arrayOf(coordinateRecipientBlocks, Color.MAGENTA, true),
            arrayOf(senderBlock, Color.RED, false),
            arrayOf(recipientBlock, Color.BLUE, false),
            arrayOf(deliveryServiceBlock, Color.YELLOW, false),
        )
        for (block in blockList) {
            val color = block[1] as Int
            when (block[2] as Boolean) {
                true -> {
                    // Nicht alle Listen sind befüllt
                    if ((block[0] as List<TextBlock>).isNotEmpty()) {
                        generateOverlay(
                            block[0] as List<TextBlock>,
                            color,
                            x,
                            y,
                            canvas,
                            offSet,
                        )
                    }
                }
                false -> {
                    // Nicht alle Objekte sind besetzt
                    if ((block[0] as TextBlock).text.isNotEmpty()) {
                        generateOverlay(
                            block[0] as TextBlock,
                            color,
                            x,
                            y,
                            canvas,
                            offSet,
                        )
                    }
                }
            }
        }

        mImageView.visibility = View.VISIBLE
        mImageView.setImageBitmap(finalBitmap)
        mImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    /**
     * Crops the area of [mRectangle] out of the image.
     *
     * @param bitmap
     * Takes bitmap that needs to be cropped
     */
    private fun getCroppedBitmap(bitmap: Bitmap): Bitmap {
        val left = mRectangle.left
        val top = mRectangle.top
        val right = mRectangle.right
        val bottom = mRectangle.bottom
        /** The coordinates where the information is needed. */
        val rect = Rect(left, top, right, bottom)
        return bitmap.cropImage(Size(mPreviewView.width, mPreviewView.height), rect)
    }

    /**
     * Draws a bounding box around every [TextBlock] of the list.
     *
     * @param textBlocks
     * [List][List] that contains the selected [TextBlock's][TextBlock].
     * @param color
     * Color of the square, which contains the text.
     * @param x
     * Horizontal scale factor of the bounding boxes.
     * @param y
     * Vertical scale factor of the bounding boxes.
     * @param canvas
     * Needed to draw the bounding box over the picture.
     * @param offSet
     * Coordinate the difference of the
     * ``bounding box`` and the Bitmap position.
     */
    private fun generateOverlay(
        textBlocks: List<TextBlock>,
        color: Int,
        x: Float = 1f,
        y: Float = 1f,
        canvas: Canvas,
        offSet: PointF,
    ) {
        for (textBlock in textBlocks) {
            generateOverlay(textBlock, color, x, y, canvas, offSet)
        }
    }

    /**
     * Draws a bounding box around the [TextBlock].
     *
     * @param textBlock
     * The block whose ``bounding box`` is drawn.
     * @param color
     * Color of the square, which contains the text.
     * @param x
     * Horizontal scale factor of the bounding box.
     * @param y
     * Vertical scale factor of the bounding box.
     * @param canvas
     * Needed to draw the bounding box over the picture.
     * @param offSet
     * Coordinate the difference of the
     * ``bounding box`` and the Bitmap position.
     */
    private fun generateOverlay(
        textBlock: TextBlock,
        color: Int,
        x: Float = 1f,
        y: Float = 1f,
        canvas: Canvas,
        offSet: PointF,
    ) {
        val rectPaint = Paint().apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }

        val area: RectF = RectF(textBlock.boundingBox).apply {
            scale(this, x, y)
            offset(offSet.x, offSet.y)
        }

        canvas.drawRect(area, rectPaint)
    }

    /**
     * Needed to calculate the correct coordinates of the ``Bouding Box``.
     *
     * @param rectF
     * The area that the coordinates represent on the screen.
     * @param x
     * Horizontal scale factor, ignored if it is 1.
     * @param y
     * Vertical scale factor, ignored if it is 1.
     */
    private fun scale(rectF: RectF, x: Float, y: Float) {
        // A factor of exactly 1 leaves the rect untouched; other factors scale the coordinates
        // about the origin, and the offset is applied afterwards.
        if (x != 1f) {
            rectF.left *= x
            rectF.right *= x
        }
        if (y != 1f) {
            rectF.top *= y
            rectF.bottom *= y
        }
    }

    /**
     * Needed to draw the information that was in the image
     * in an extra dialog.
     *
     * @param timeIsScanned
     * Start time of the scan, used to log the time needed.
     */
    private fun generateDialog(timeIsScanned: Long) {
        val spinnerList: MutableList<String> = mutableListOf(
            "Nichts",
            "Name",
            "Org.",
            "Straße",
            "PLZ.",
            "Ort",
            "Land",
            "Tel.",
        )
        val adapter = ArrayAdapter(
            context,
            R.layout.spinner_item,
            spinnerList,
        )
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        var isEntrySuccessful = false
        val blockLayoutList = ArrayList<LinearLayout>()
        extractedInformation.forEach { info ->
            createInformationBlockLayout(info, adapter).also {
                if (it.childCount != 0) {
                    blockLayoutList.add(it)
                    isEntrySuccessful = true
                }
            }
        }
        // The raw scan lines are used only when no information block has any child, for example
        // when all senders were filtered out under onlyRecipient.
        if (blockLayoutList.isEmpty()) {
            // Erstelle RawScanResults
            Log.d(TAG, "generateDialog: Fehlgeschlagener Scan")
            generateRawOutput(adapter).also {
                if (it.childCount != 0) {
                    blockLayoutList.add(it)
                }
            }
        }

        /**Index of the block of [blockLayoutList] that is shown*/
        var state = 0

        if (blockLayoutList.isNotEmpty()) {
            layout.addView(blockLayoutList[state])

            /**Navigation buttons. */
            val backButton = Button(context)
            val removeButton = Button(context)
            val nextButton = Button(context)

            backButton.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                text = activity.getString(R.string.back_button)
                isEnabled = false
                setOnClickListener {
                    // The block is swapped in at the same child index so that the button row and
                    // the message text keep their positions below it.
                    val n = layout.indexOfChild(blockLayoutList[state])
                    layout.removeViewAt(n)
                    state -= 1
                    layout.addView(blockLayoutList[state], n)
                    updateButtons(backButton, blockLayoutList, state, nextButton)
                }
            }
            /**
             * In contrast to [backButton], the button is also
             * able to entirely remove an entire [LinearLayout]
             * in addition to removing the correct [ExtractedInformation] itself.
             */
            removeButton.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                text = activity.getString(R.string.delete_button)
                setOnClickListener {
                    Log.d(
                        TAG,
                        "RemoveButton: Lösche alle Einträge, gehe wenn möglich zurück!",
                    )
                    // Removing the first block only empties it, so blockLayoutList is never empty
                    // while the dialog is open, and state stays a valid index.
                    val backPosition = layout.indexOfChild(blockLayoutList[state])
                    when {
                        state != 0 -> {
                            blockLayoutList.removeAt(state)
                        }
                        else -> {
                            blockLayoutList[state].removeAllViews()
                        }
                    }
                    // After a removal at state > 0 the view shows the previous block; at state 0
                    // the emptied block stays in place.
                    if (state != 0) {
                        layout.removeViewAt(backPosition)
                        state -= 1
                        layout.addView(blockLayoutList[state], backPosition)
                        updateButtons(backButton, blockLayoutList, state, nextButton)
                    }
                }
            }
            nextButton.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                text = activity.getString(R.string.next_button)
                // Next is enabled only if a block follows; with one block both navigation buttons
                // are disabled and the button row below is not added.
                isEnabled = blockLayoutList.size - 1 > state
                setOnClickListener {
                    val n = layout.indexOfChild(blockLayoutList[state])
                    layout.removeViewAt(n)
                    state += 1
                    layout.addView(blockLayoutList[state], n)
                    updateButtons(backButton, blockLayoutList, state, nextButton)
                }
            }

            val buttonLayoutGroup = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(backButton)
                addView(removeButton)
                addView(nextButton)
            }
            // Remove is only reachable through this row, so with a single block it cannot be used
            // at all.
            if (backButton.isEnabled || nextButton.isEnabled) {
                layout.addView(buttonLayoutGroup)
            }
        }
        val message = StringBuilder()
        // The pattern "###" prints the delivery service percent without decimals.
        val format = DecimalFormat("###")
        if (finalDeliveryService.deliveryService.isNotBlank()) {
            message.append(
                activity.getString(
                    R.string.getDeliveryService,
                    format.format(finalDeliveryService.percent),
                    finalDeliveryService.deliveryService,
                ),
            )
        }
        if (extractedBarcodes.size > 0) {
            message.append(activity.getString(R.string.barcodes_detected))
        }
        // In BarcodeOnly mode, found barcodes alone make the scan count as successful even without
        // address blocks.
        if (extractedBarcodes.size > 0 && cameraOptions.option == Algorithm.BarcodeOnly) {
            isEntrySuccessful = true
        }
        extractedBarcodes.forEach {
            message.append(activity.getString(R.string.barcode, it))
            Log.d(TAG, "Barcode: $it")
        }
        // Es wird eine Nachricht angezeigt, wenn dies die Einstellungen auch ermöglichen
        if (message.isNotBlank() && !cameraOptions.onlyName) {
            Log.d(TAG, "Message: $message")
            layout.addView(
                TextView(context, null, 0, R.style.AppTheme).apply {
                    text = message
                },
            )
        }
        val scrollView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )
            addView(layout)
        }
        val dialogBuilder = AlertDialog.Builder(context)

        val title = when {
            cameraOptions.option == Algorithm.OnlyDeliveryNoteNumber -> {
                activity.getString(R.string.deliveryNoteNumber)
            }
            cameraOptions.option == Algorithm.OnlyOrderNumber -> {
                activity.getString(R.string.orderNumber)
            }
            cameraOptions.onlyName && cameraOptions.onlyRecipient -> {
                activity.getString(R.string.recipientNames)
            }
            cameraOptions.onlyName -> {
                activity.getString(R.string.names)
            }
            else -> {
                activity.getString(R.string.address)
            }
        }

        val timeNeeded = "benötigte Zeit: ${System.currentTimeMillis() - timeIsScanned} ms"
        when {
            cameraOptions.debug -> showSnackbar(timeNeeded)
            else -> Log.d(TAG, timeNeeded)
        }

        // The empty result dialog appears only when no block exists and neither an information
        // block nor barcodes in BarcodeOnly mode counted as success.
        if (blockLayoutList.isEmpty() && !isEntrySuccessful) {
            dialogBuilder
                .setTitle(activity.getString(R.string.noEntrys))
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                    DialogInterface.OnClickListener { _, _ ->
                        val reTakePicture = activity.getString(R.string.makeNewPicture)
                        showSnackbar(reTakePicture, Snackbar.LENGTH_LONG)
                        clearExtraction()
                        updateProgress(0f)
                    },
                )
        } else {
            dialogBuilder.createSuccessDialog(
                title = title,
                separator = "\n",
                view = scrollView,
                blockLayoutList = blockLayoutList,
                isEntrySuccessful = isEntrySuccessful,
                informationList = extractedInformation,
            )
        }
        dialogBuilder.show()
    }

    /**
     * Every [LinearLayout] is a block on the ``Dialog``. </br>
     * A block consists of a [Spinner], an [EditText]
     * and eventually a [TextView] with all the information
     * to which Layout it belongs.
     *
     * @param info
     * [ExtractedInformation] from which the layout is generated.
     * @param adapter
     * Adapter from [generateDialog]
     * Needed by [getSpinnerLayout] to create a [Spinner].
     * @return
     * a [LinearLayout] that can be added to the dialog.
     */
    private fun createInformationBlockLayout(
        info: ExtractedInformation,
        adapter: ArrayAdapter<String>,
    ): LinearLayout {
        /**The [LinearLayout] as whole, tagged with the information it shows */
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = info
        }
        val message = StringBuilder()
        Log.d(TAG, "Verarbeite nun diese Informationen $info")
        val entity = info.extractedEntities
        when {
            // Nur wenn die Option auch dies ausgewählt wird,
            // ist die Abfrage wichtig.
            info.isSender -> {
                // Under onlyRecipient a sender returns an empty layout, which generateDialog drops
                // because it has no children.
                if (cameraOptions.onlyRecipient) {
                    Log.d(TAG, "Filtere Sender heraus")
                    return layout
                } else {
                    message.append(activity.getString(R.string.isSender))
                }
            }
            info.isRecipient -> {
                message.append(activity.getString(R.string.isRecipient))
            }
        }
        if (cameraOptions.onlyName) {
            if (entity.name.isNotBlank()) {
                layout.addView(getNameLayout(entity.name, true))
            }
        } else {
            if (Algorithm.OnlyDeliveryNoteNumber == cameraOptions.option) {
                // With more than one candidate number, every entry shows an unchecked check box so
                // the user has to choose; a single candidate is preselected and its box hidden.
                val needManual = entity.deliveryNoteNumber.size > 1
                entity.deliveryNoteNumber.forEach {
                    layout.addView(
                        getNameLayout(it, !needManual),
                    )
                }
            } else {
                if (Algorithm.OnlyOrderNumber == cameraOptions.option) {
                    val needManual = entity.orderNumber.size > 1
                    entity.orderNumber.forEach {
                        layout.addView(
                            getNameLayout(it, !needManual),
                        )
                    }
                } else {
                    val entityList: List<String> = listOf(
                        entity.name,
                        entity.organization,
                        entity.street,
                        entity.postcode,
                        entity.location,
                        entity.country,
                        entity.phone,
                    )

                    var i = 0
                    // Adding a field to entityList needs the spinner list to grow as well.
                    while (i < entityList.size) {
                        val entry = entityList[i]
                        if (entry.isNotBlank()) {
                            // Position i + 1 preselects the spinner entry for this field, because
                            // spinner index 0 is "Nichts" and entityList follows the same order as
                            // spinnerList from index 1 on.
                            layout.addView(
                                getSpinnerLayout(adapter, entry, i + 1),
                            )
                        }
                        i++
                    }

                    // Es wird eine Nachricht angezeigt,
                    // wenn dies die Einstellungen auch ermöglichen
                    if (message.isNotBlank()) {
                        Log.d(TAG, "Message: $message")
                        layout.addView(
                            TextView(context, null, 0, R.style.AppTheme).apply {
                                text = message
                            },
                        )
                    }
                }
            }
        }
        return layout
    }

    /**
     * Description of the functionality,
     * which the buttons have on the Dialog.
     *
     * @param backButton
     * Navigation-Button
     * @param blockLayoutList
     * List that contains all blocks.
     * @param state
     * Current State of [blockLayoutList]
     * @param nextButton
     * Navigation-Button
     */
    private fun updateButtons(
        backButton: Button,
        blockLayoutList: ArrayList<LinearLayout>,
        state: Int,
        nextButton: Button,
    ) {
        backButton.isEnabled = state != 0
        nextButton.isEnabled = blockLayoutList.size - 1 > state
    }

    /**
     * Needed if no information block could be created; shows the raw scan result.
     *
     * @param adapter
     * Adapter from [generateDialog]
     * Needed to create a [Spinner]
     * @return
     * a [LinearLayout] that can be added to the dialog.
     */
    private fun generateRawOutput(adapter: ArrayAdapter<String>): LinearLayout {
        /**The [LinearLayout] as whole */
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        if (rawScanResult.isNotEmpty()) {
            val message = StringBuilder().apply {
                append(activity.getString(R.string.isFailed))
            }
            Log.d(TAG, "Message: $message")
            layout.addView(
                TextView(context, null, 0, R.style.AppTheme).apply {
                    text = message
                },
            )
        }
        rawScanResult.forEach {
            if (cameraOptions.onlyName) {
                layout.addView(getNameLayout(it, false))
            } else if (listOf(
                    Algorithm.OnlyOrderNumber,
                    Algorithm.OnlyDeliveryNoteNumber,
                ).contains(cameraOptions.option)
            ) {
                layout.addView(getNameLayout(it, false))
            } else {
                // Position 0 preselects "Nichts", so raw lines are not taken over until the user
                // assigns a category.
                layout.addView(getSpinnerLayout(adapter, it, 0))
            }
        }
        Log.d(TAG, "RawScanResult: ${rawScanResult.joinToString()}")
        return layout
    }

    /**
     * Generates a Dialog with the (hopefully) correct information
     * from the image for the corresponding layout.
     *
     * @param title
     * Depends on the image.
     * @param separator
     * The separator with which the extracted information is assembled.
     * @param view
     * Contains the layout with the information.
     * @param blockLayoutList
     * List that contains each block of [view],
     * which is shown via the navigation buttons.
     * @param isEntrySuccessful
     * Whether the scan counts as successful.
     * @param informationList
     * The extracted information the blocks were created from.
     */
    private fun AlertDialog.Builder.createSuccessDialog(
        title: String,
        separator: String,
        view: ScrollView,
        blockLayoutList: ArrayList<LinearLayout>,
        isEntrySuccessful: Boolean,
        informationList: ArrayList<ExtractedInformation>,
    ) {
        this.setTitle(title)
            .setCancelable(false)
            .setPositiveButton(R.string.takeover,
                DialogInterface.OnClickListener { _, _ ->
                    val resultList = arrayListOf<ExtractedInformation>()

                    blockLayoutList.forEach { layout ->
                        val entity = Entities()
                        layout.children.forEach {
                            when {
                                it !is TextView -> {
                                    // The children of a block come from getNameLayout or
                                    // getSpinnerLayout, so child 0 is a CheckBox or a Spinner and
                                    // child 1 is an EditText. Any TextView child is a message line
                                    // and is skipped; changing the row layouts breaks these casts.
                                    if (cameraOptions.onlyName) {
                                        val linearLayout = it as LinearLayout
                                        val checkBox: CheckBox = linearLayout.getChildAt(
                                            0,
                                        ) as CheckBox
                                        if (checkBox.isChecked) {
                                            entity.name =
                                                (linearLayout.getChildAt(1) as EditText).text
                                                    .toString()
                                        }
                                    } else {
                                        if (Algorithm.OnlyDeliveryNoteNumber == cameraOptions.option) {
                                            val linearLayout = it as LinearLayout
                                            val checkBox: CheckBox = linearLayout.getChildAt(
                                                0,
                                            ) as CheckBox
                                            if (checkBox.isChecked) {
                                                entity.deliveryNoteNumber.add(
                                                    (linearLayout.getChildAt(1) as EditText).text
                                                        .toString(),
                                                )
                                            }
                                        } else {
                                            if (Algorithm.OnlyOrderNumber == cameraOptions.option) {
                                                val linearLayout = it as LinearLayout
                                                val checkBox: CheckBox = linearLayout.getChildAt(
                                                    0,
                                                ) as CheckBox
                                                if (checkBox.isChecked) {
                                                    entity.orderNumber.add(
                                                        (linearLayout.getChildAt(1) as EditText).text
                                                            .toString(),
                                                    )
                                                }
                                            } else {
                                                val linearLayout = it as LinearLayout
                                                val spinner: Spinner = linearLayout.getChildAt(
                                                    0,
                                                ) as Spinner
                                                // Spinner positions match the spinnerList order in
                                                // generateDialog: 0 "Nichts" is dropped, and 1 to 7
                                                // map to name, organization, street, postcode,
                                                // location, country and phone. Reordering either
                                                // list silently swaps fields.
                                                when {
                                                    spinner.selectedItemPosition == 1 -> {
                                                        entity.name =
                                                            (linearLayout.getChildAt(1) as EditText).text.toString()
                                                    }
                                                    spinner.selectedItemPosition == 2 -> {
                                                        entity.organization =
                                                            (
                                                                linearLayout.getChildAt(
                                                                    1,
                                                                ) as EditText
                                                                ).text.toString()
                                                    }
                                                    spinner.selectedItemPosition == 3 -> {
                                                        entity.street =
                                                            (
                                                                linearLayout.getChildAt(
                                                                    1,
                                                                ) as EditText
                                                                ).text.toString()
                                                    }
                                                    spinner.selectedItemPosition == 4 -> {
                                                        entity.postcode =
                                                            (
                                                                linearLayout.getChildAt(
                                                                    1,
                                                                ) as EditText
                                                                ).text.toString()
                                                    }
                                                    spinner.selectedItemPosition == 5 -> {
                                                        entity.location =
                                                            (
                                                                linearLayout.getChildAt(
                                                                    1,
                                                                ) as EditText
                                                                ).text.toString()
                                                    }
                                                    spinner.selectedItemPosition == 6 -> {
                                                        entity.country =
                                                            (
                                                                linearLayout.getChildAt(
                                                                    1,
                                                                ) as EditText
                                                                ).text.toString()
                                                    }
                                                    spinner.selectedItemPosition == 7 -> {
                                                        entity.phone =
                                                            (
                                                                linearLayout.getChildAt(
                                                                    1,
                                                                ) as EditText
                                                                ).text.toString()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Blocks where nothing was checked or assigned stay equal to an empty
                        // Entities and are left out of the result.
                        if (entity != Entities()) {
                            resultList.add(
                                when {
                                    cameraOptions.onlyRecipient -> ExtractedInformation(
                                        entity,
                                        false,
                                        true,
                                    )
                                    // Each block carries the flags of the information it was
                                    // built from (its tag), whatever blocks were dropped or
                                    // removed before it; the raw-output block has none, so it
                                    // falls back to false/false.
                                    layout.tag is ExtractedInformation -> {
                                        val information = layout.tag as ExtractedInformation
                                        ExtractedInformation(
                                            entity,
                                            information.isSender,
                                            information.isRecipient,
                                        )
                                    }
                                    else -> ExtractedInformation(
                                        entity,
                                        false,
                                        false,
                                    )
                                },
                            )
                        }
                    }
                    Log.d(TAG, activity.getString(R.string.takeoverfinished))
                    Log.d(TAG, resultList.joinToString(separator))

                    // Lists are copied because clearExtraction below resets the engine state they
                    // come from.
                    ocrResult = OcrResult(
                        resultList,
                        ArrayList(extractedBarcodes),
                        finalDeliveryService.copy(),
                        ArrayList(rawScanResult),
                        isEntrySuccessful,
                    )

                    updateProgress(0f)
                    clearExtraction()
                    finishScan()
                },
            )
            .setNegativeButton(R.string.discard,
                DialogInterface.OnClickListener { _, _ ->
                    val reTakePicture = activity.getString(R.string.makeNewPicture)
                    showSnackbar(reTakePicture, Snackbar.LENGTH_LONG)
                    clearExtraction()
                    updateProgress(0f)
                },
            )
            .setView(view)
    }

    /**
     * Is needed to give the user of
     * the complete framework who only wants to view the address
     * and also could modify it, the possibility to change the information.
     *
     * @param adapter
     * Needed to identify the category of information
     * @param value
     * standard text displayed in the text field
     * @param position
     * Determines what should be assigned automatically
     *
     * @return
     * A [LinearLayout] with a [Spinner] and an [EditText]
     */
    private fun getSpinnerLayout(
        adapter: ArrayAdapter<String>,
        value: String,
        position: Int,
    ): LinearLayout {
        val spinner = Spinner(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            this.adapter = adapter
            setSelection(position)
        }
        val text = EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            )
            setText(value)
            setOnClickListener {
                setSelection(length())
            }
        }

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(spinner)
            addView(text)
        }
    }

    /**
     * A layout which only contains of a [CheckBox] an [EditText].
     *
     * @param value
     * Name for what has been searched
     * @param preselected
     * Whether the entry is checked; the check box is only shown otherwise.
     *
     * @return
     * a [LinearLayout] that can be added to the dialog.
     */
    private fun getNameLayout(value: String, preselected: Boolean): LinearLayout {
        val checkBox = CheckBox(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            // A preselected entry has its check box hidden, so the user cannot deselect it; the
            // takeover still reads isChecked as true.
            isChecked = preselected
            visibility = when {
                preselected -> View.GONE
                else -> View.VISIBLE
            }
        }

        val text = EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            )
            setText(value)
            requestFocus()
            setOnClickListener {
                setSelection(length())
            }
        }

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(checkBox)
            addView(text)
        }
    }

    /**
     * Just a layout which only contains an [EditText] with the given value
     *
     * @param value
     * Text of the field
     *
     * @return
     * a [LinearLayout] that can be added to the dialog.
     */
    private fun getLayout(value: String): LinearLayout {
        val text = EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            )
            setText(value)
            setOnClickListener {
                setSelection(length())
            }
        }

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(text)
        }
    }

    /**
     * Disables or enables the camera button to make a picture
     *
     * @param isEnabled
     * Wherether the Button can be pressed again
     */
    private fun changeCaptureButton(isEnabled: Boolean) {
        when {
            isEnabled -> {
                mImgCapture.isEnabled = true
                // Clearing the filter undoes the grey MULTIPLY tint applied while a capture is
                // running.
                mImgCapture.background.colorFilter = null
                binding.loadingPanel.visibility = View.GONE
            }
            else -> {
                val colorFilter: ColorFilter = PorterDuffColorFilter(
                    Color.GRAY,
                    PorterDuff.Mode.MULTIPLY,
                )
                mImgCapture.isEnabled = false
                mImgCapture.background.colorFilter = colorFilter
                binding.loadingPanel.visibility = View.VISIBLE
            }
        }
    }

    /** Invokes the "User Interface" [Snackbar][Snackbar.make] related on [mPreviewView]. */
    private fun showSnackbar(
        message: String,
        length: Int = Snackbar.LENGTH_LONG,
    ) {
        Log.d(TAG, message)
        Snackbar.make(
            mPreviewView,
            message,
            length,
        ).show()
    }

    /** Takes a picture programmatically once the camera is bound. */
    fun makePicture() {
        // makePicture does nothing until bindPreview has run; it does not disable the capture
        // button.
        if (this::imageCapture.isInitialized) {
            takePicture(imageCapture)
        }
    }

    /**
     * Just sets the light on, as well as off.
     * @param onOff
     * eiter on or off
     */
    fun setLight(onOff: Boolean) {
        cameraInfo?.let {
            if (it.hasFlashUnit()) {
                cameraControl.enableTorch(onOff)
            }
        }
    }

    /** If a button wants to switch the light as well as the torch-state*/
    fun switchLight() {
        cameraInfo?.let {
            if (it.hasFlashUnit()) {
                // If the torch state has not been reported yet, the toggle does nothing.
                it.torchState.value?.let { torchState ->
                    cameraControl.enableTorch(torchState == TorchState.OFF)
                }
            }
        }
    }

    /** Sets the list of Supported boarcodes */
    private fun setBarcodeList(list: IntArray) {
        supportedBarcodes = list
    }

    /**
     * Changes the Options.
     * @param cameraOptions new Options.
     */
    fun setOptions(cameraOptions: CameraOptions) {
        this.cameraOptions = cameraOptions
        // Reapplies rectangle size, orientation, visibility, OCR pattern and barcode list; the
        // camera binding itself is not redone.
        updateUI()
    }

    /**
     * Defines the functions that are relevant to the implementation.
     * For example, the switching of the [ProgressBar]
     * or the final function if a scan is successful.
     */
    abstract fun closePreview()
    abstract fun updateProgress(valueIn: Float)
    abstract fun finishScan()

    /**
     * @property RATIO_4_3_VALUE Aspect ratio 4:3
     * @property RATIO_16_9_VALUE Aspect ratio 16:9
     * @property MAX_PREVIEW_WIDTH Default picture width
     * @property MAX_PREVIEW_HEIGHT Default picture height
     *
     * */
    companion object {
        private const val TAG = "CameraEngine"
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        private const val MAX_PREVIEW_WIDTH = 1080
        private const val MAX_PREVIEW_HEIGHT = 1920
    }
}
