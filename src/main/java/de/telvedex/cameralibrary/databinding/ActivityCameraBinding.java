/*
 * Inflates the camera screen's layout and looks up each view by id once, in the constructor, so
 * callers reach the views as fields. The constructor is private, so inflate is the only way to get
 * a binding. getRoot returns the inflated FrameLayout, which must still be added to a view
 * hierarchy.
 */
package de.telvedex.cameralibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import de.telvedex.cameralibrary.R;
import de.telvedex.cameralibrary.view.PolygonView;

/**
 * The view binding of res/layout/activity_camera.xml, as Android's view binding generates it:
 * one field per view with an id.
 */
public final class ActivityCameraBinding {
    private final FrameLayout rootView;
    public final ImageButton imgCapture;
    public final ImageButton imgFlashlight;
    public final PreviewView viewFinder;
    public final ImageButton backButton;
    /**
     * Typed as plain View, so any view class at that id fits.
     */
    public final View rectangle;
    public final View cameraBottomView;
    public final View loadingPanel;
    public final PolygonView polygonView;
    public final ImageView imageView;
    public final ProgressBar progressBar;
    public final TextView versionCode;

    /**
     * findViewById returns null for an id missing from the layout, and that null ends up in the
     * field.
     */
    private ActivityCameraBinding(FrameLayout rootView) {
        this.rootView = rootView;
        imgCapture = rootView.findViewById(R.id.imgCapture);
        imgFlashlight = rootView.findViewById(R.id.imgFlashlight);
        viewFinder = rootView.findViewById(R.id.viewFinder);
        backButton = rootView.findViewById(R.id.backButton);
        rectangle = rootView.findViewById(R.id.rectangle);
        cameraBottomView = rootView.findViewById(R.id.cameraBottomView);
        loadingPanel = rootView.findViewById(R.id.loadingPanel);
        polygonView = rootView.findViewById(R.id.polygonView);
        imageView = rootView.findViewById(R.id.imageView);
        progressBar = rootView.findViewById(R.id.progressBar);
        versionCode = rootView.findViewById(R.id.versionCode);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityCameraBinding inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root comes back unattached and its layout_
        // attributes are not turned into layout params; the cast needs the layout's root to be a
        // FrameLayout.
        return new ActivityCameraBinding((FrameLayout) inflater.inflate(R.layout.activity_camera, null, false));
    }
}
