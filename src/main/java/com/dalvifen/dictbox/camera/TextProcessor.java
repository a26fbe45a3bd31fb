/*
 * The detector hands each frame's blocks to receiveDetections, which scales the fractional region
 * to frame pixels, keeps overlapping blocks, orders them by top edge, joins their text with
 * newlines and gives it to the listener. setScanRegion also updates the overlay, so the drawn
 * outline and the filter use the same fractions. active is volatile because setActive may run on a
 * different thread from the detector.
 */
package com.dalvifen.dictbox.camera;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

/**
 * Takes the text blocks found in each camera frame and passes on, while active, the text of the
 * blocks that overlap the scan region (fractions of the frame), top to bottom.
 */
public class TextProcessor implements Detector.Processor<TextBlock> {

    public interface ProcessorListener {
        void onTextDetected(String text);
    }

    private final GraphicOverlay overlay;
    private ProcessorListener listener;
    /**
     * The default region covers the whole frame.
     */
    private RectF scanRegion = new RectF(0, 0, 1, 1);
    public volatile boolean active = true;

    public TextProcessor(GraphicOverlay overlay) {
        this.overlay = overlay;
    }

    public void setListener(ProcessorListener listener) {
        this.listener = listener;
    }

    public void setScanRegion(RectF region) {
        scanRegion = region;
        if (overlay != null) {
            overlay.setScanRegion(region);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        if (!active || listener == null) {
            return;
        }
        int width = detections.getFrameMetadata().getWidth();
        int height = detections.getFrameMetadata().getHeight();
        // Left and top are truncated and right and bottom rounded up, so the pixel region never
        // shrinks: with width 641, 0.25 gives 160 and 0.75 gives 481.
        Rect region = new Rect((int) (scanRegion.left * width), (int) (scanRegion.top * height),
                (int) Math.ceil(scanRegion.right * width), (int) Math.ceil(scanRegion.bottom * height));
        SparseArray<TextBlock> items = detections.getDetectedItems();
        // Sized for every block, but only the first count slots are filled.
        TextBlock[] inRegion = new TextBlock[items.size()];
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            TextBlock block = items.valueAt(i);
            // Any overlap with the region counts, even when most of the block lies outside it.
            if (block != null && block.getValue() != null && Rect.intersects(region, block.getBoundingBox())) {
                inRegion[count++] = block;
            }
        }
        // The listener is never called with an empty string.
        if (count == 0) {
            return;
        }
        // Only the filled part is sorted; blocks with equal tops keep their detection order,
        // because object sorting is stable.
        java.util.Arrays.sort(inRegion, 0, count, (a, b) -> Integer.compare(a.getBoundingBox().top, b.getBoundingBox().top));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(inRegion[i].getValue());
        }
        listener.onTextDetected(text.toString());
    }

    @Override
    public void release() {
        // With the listener dropped, later frames return at the first check.
        listener = null;
    }
}
