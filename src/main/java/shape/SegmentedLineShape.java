/*
 * Shape drawing a horizontal line through its vertical center, split into equal segments, one per
 * color in array order, all at the configured stroke width.
 */
package shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

public class SegmentedLineShape extends Shape {
    private int[] colors;
    private float strokeWidth;

    public SegmentedLineShape(float strokeWidth, int[] colors) {
        this.strokeWidth = strokeWidth;
        this.colors = colors;
    }

    @Override // android.graphics.drawable.shapes.Shape
    public void draw(Canvas canvas, Paint paint) {
        // Share of the width per segment: three colors give one third each, so the second spans
        // width/3 to 2*width/3. An empty array gives infinity, but the loop then draws nothing.
        float length = 1.0f / this.colors.length;
        int index = 0;
        paint.setStrokeWidth(this.strokeWidth);
        // One horizontal segment per color, splitting the width evenly
        for (int color : this.colors) {
            paint.setColor(color);
            canvas.drawLine((index * length) * getWidth(), getHeight() / 2.0f, ((index + 1) * length) * getWidth(), getHeight() / 2.0f, paint);
            index++;
        }
    }
}
