/*
 * A FrameLayout that inflates the camera layout, reads its XML attributes into a CameraOptions,
 * and passes both to a CameraViewImp, which it starts at once. Every public method forwards to
 * that engine. Each listener is stored twice, in the view's own list and in the engine's, so
 * clearCameraListeners can find each one to remove from the engine.
 */
package de.telvedex.cameralibrary

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleObserver

import de.telvedex.cameralibrary.data.CameraOptions
import de.telvedex.cameralibrary.databinding.ActivityCameraBinding
import de.telvedex.ocrlibrary.OcrEngine

class CameraView : FrameLayout, LifecycleObserver {
    /**
     * Both constructors run initialize, which sets this field, so it is ready before any public
     * method can be called.
     */
    private lateinit var cameraEngine: CameraViewImp
    private lateinit var binding: ActivityCameraBinding
    /**
     * Mirrors the listeners handed to the engine and exists only so clearCameraListeners knows
     * which ones to remove there.
     */
    private var mListeners: MutableList<CameraListener> = mutableListOf()

    constructor(context: Context) : super(context, null) {
        initialize(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = ActivityCameraBinding.inflate(inflater)

        var option = OcrEngine.Algorithm.Both
        var debug: Boolean
        var onlyRecipients: Boolean
        var onlyName: Boolean
        var openCV: Boolean
        var onlyHideButtons: Boolean
        var hideUI: Boolean
        var strictMode: Boolean

        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CameraView, 0, 0
        )
        try {
            // The attribute is an index into the Algorithm values. An integer outside that range
            // throws here, and the finally block still recycles the array.
            option = OcrEngine.Algorithm.values()[a.getInteger(R.styleable.CameraView_option, 2)]
            debug = a.getBoolean(R.styleable.CameraView_debug, false)
            onlyRecipients = a.getBoolean(R.styleable.CameraView_onlyRecipients, false)
            onlyName = a.getBoolean(R.styleable.CameraView_onlyName, false)
            openCV = a.getBoolean(R.styleable.CameraView_openCV, false)
            onlyHideButtons = a.getBoolean(R.styleable.CameraView_onlyHideButtons, false)
            // Unlike the other flags, hiding the UI is on unless the layout sets it to false.
            hideUI = a.getBoolean(R.styleable.CameraView_hideUI, true)
            strictMode = a.getBoolean(R.styleable.CameraView_strictMode, false)
        } finally {
            a.recycle()
        }

        val options = CameraOptions(
            openCV = openCV,
            onlyName = onlyName,
            onlyRecipient = onlyRecipients,
            option = option,
            debug = debug,
            onlyHideButtons = onlyHideButtons,
            hideUI = hideUI,
            strictMode = strictMode
        )
        // The view must be created with an Activity context, because with any other Context this
        // cast throws.
        cameraEngine = CameraViewImp(context, binding, context as Activity, options)
        // The camera starts during construction, before any caller can add a listener.
        cameraEngine.startCamera()
        addView(binding.root)
    }

    /**
     * @param cameraListener to supply Callbacks on picture analyse and progress updates
     */
    fun addCameraListener(cameraListener: CameraListener) {
        // Adding the same listener twice puts it into both lists twice. One removal then takes out
        // only one copy, so the listener keeps getting callbacks.
        mListeners.add(cameraListener)
        cameraEngine.setCameraListener(cameraListener)
    }

    /**
     * remove specific CameraListener
     */
    fun removeCameraListener(cameraListener: CameraListener) {
        mListeners.remove(cameraListener)
        cameraEngine.removeCameraListener(cameraListener)
    }

    /**
     * clear list of all already registered CameraListener
     */
    fun clearCameraListeners() {
        // The engine's list is the one that receives callbacks, so each listener leaves it too.
        mListeners.forEach { cameraEngine.removeCameraListener(it) }
        mListeners.clear()
    }

    /**
     * @param cameraOptions to configure Camera
     */
    fun setOptions(cameraOptions: CameraOptions) {
        cameraEngine.setOptions(cameraOptions)
    }

    /**
     * @param value true to flash the light
     */
    fun setLight(value: Boolean) {
        cameraEngine.setLight(value)
    }

    /**
     * switch flash light method
     */
    fun switchLight(){
        cameraEngine.switchLight()
    }

    /**
     * make picture and start analyzation
     */
    fun makePicture(){
        cameraEngine.makePicture()
    }
}
