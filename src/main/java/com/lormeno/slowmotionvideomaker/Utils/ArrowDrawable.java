/*
 * Paints an arrowhead: each draw builds a fresh three-point path from the current bounds, so the
 * shape follows any resize, and fills it with the anti-aliased paint. The colour given to
 * ColorDrawable is never filled, because draw does not call super.
 */
package com.lormeno.slowmotionvideomaker.Utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

/**
 * A filled triangle in one colour, filling its bounds. Direction 0 points left, 1 up, 2 right and 3 down.
 */
public class ArrowDrawable extends ColorDrawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int direction;

    public ArrowDrawable(int color, int direction) {
        super(color);
        paint.setColor(color);
        this.direction = direction;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        Path path = new Path();
        // Each case puts two corners on one edge and the apex at the middle of the opposite edge;
        // for bounds 0,0,20,10, direction 0 gives (20,0), (20,10) and apex (0,5).
        switch (direction) {
            case 0:
                path.moveTo(b.right, b.top);
                path.lineTo(b.right, b.bottom);
                path.lineTo(b.left, b.exactCenterY());
                break;
            case 1:
                path.moveTo(b.left, b.bottom);
                path.lineTo(b.right, b.bottom);
                path.lineTo(b.exactCenterX(), b.top);
                break;
            case 2:
                path.moveTo(b.left, b.top);
                path.lineTo(b.left, b.bottom);
                path.lineTo(b.right, b.exactCenterY());
                break;
            // Direction 3 and any value outside 0 to 2 point down.
            default:
                path.moveTo(b.left, b.top);
                path.lineTo(b.right, b.top);
                path.lineTo(b.exactCenterX(), b.bottom);
                break;
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public int getOpacity() {
        // Translucent, since the area beside the triangle stays unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
