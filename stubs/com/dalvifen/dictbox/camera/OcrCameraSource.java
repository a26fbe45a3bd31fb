/*
 * Stand-in for the device camera behind the OCR screen (the app's camera source class). It has no
 * camera: while started it delivers the picture in the image file named by the setting
 * CAMERA_IMAGE_FILE as a frame to the detector, at the requested frame rate.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.dalvifen.dictbox.DictBoxApp;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.File;
import java.io.IOException;

public class OcrCameraSource {

    public static final String IMAGE_SETTING = "CAMERA_IMAGE_FILE";

    public interface CameraSourceListener {
        void onBitmapCaptured(Bitmap bitmap);
    }

    private final Detector<?> detector;
    private float fps = 1.0f;
    public String flashMode;
    private Thread frameThread;
    private volatile boolean running;

    private OcrCameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Starts delivering frames; fails like a camera that cannot be opened when no image is set. */
    public OcrCameraSource start() throws IOException {
        String path = DictBoxApp.getSettings().optString(IMAGE_SETTING, "");
        if (path.length() == 0 || !new File(path).isFile()) {
            throw new IOException("no camera image: set " + IMAGE_SETTING);
        }
        final Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("cannot read camera image " + path);
        }
        final Frame frame = new Frame.Builder().setBitmap(bitmap).setSourcePath(path).build();
        final long delay = (long) (1000 / Math.max(0.1f, fps));
        running = true;
        frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    detector.receiveFrame(frame);
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera-frames");
        frameThread.start();
        return this;
    }

    public void stop() {
        running = false;
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public void setFlashMode(String mode) {
        flashMode = mode;
    }

    /** The picture is delivered whole: there is no lens to zoom and no region to crop. */
    public void setZoom(float scale) {
    }

    public void setScanRegion(RectF region) {
    }

    public static class CameraSourceBuilder {
        private final OcrCameraSource source;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            source = new OcrCameraSource(detector);
        }

        public CameraSourceBuilder setFacing(int facing) {
            return this;
        }

        public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            return this;
        }

        public OcrCameraSource build() {
            return source;
        }
    }
}
