/*
 * Draws the scan region as a white 4-pixel outline. The region is held as fractions and scaled by
 * the view's current width and height on every draw, so the outline follows size changes without
 * being set again.
 */
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Drawn over the camera preview: the outline of the scan region (fractions of the view). */
public class GraphicOverlay extends View {
    private final Paint paint = new Paint();
    private RectF scanRegion;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
    }

    /**
     * Called by TextProcessor.setScanRegion; postInvalidate, unlike invalidate, may be called off
     * the UI thread and schedules onDraw.
     */
    void setScanRegion(RectF region) {
        scanRegion = region;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a region is set; for example, left 0.1 on a 1000-pixel-wide view
        // gives x = 100.
        if (scanRegion != null) {
            canvas.drawRect(scanRegion.left * getWidth(), scanRegion.top * getHeight(),
                    scanRegion.right * getWidth(), scanRegion.bottom * getHeight(), paint);
        }
    }
}
