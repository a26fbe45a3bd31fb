/*
 * Keeps the source it last started so that later stop and release calls reach it. Release drops
 * that reference, after which stop and release do nothing until start is called again.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/** Hosts the camera picture; starts and stops the camera source with the screen. */
public class CameraSourcePreview extends FrameLayout {
    private OcrCameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(OcrCameraSource source, GraphicOverlay overlay) throws IOException {
        // The source is stored before it starts, so one whose start throws is still held and can
        // still be released.
        cameraSource = source;
        cameraSource.start();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }
}
