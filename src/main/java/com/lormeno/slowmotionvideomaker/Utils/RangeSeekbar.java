package com.lormeno.slowmotionvideomaker.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormeno.slowmotionvideomaker.R;

/**
 * A slider with nine marks, 0 to 8, whose thumb starts on mark 4. A touch or a drag moves the thumb to the
 * nearest mark and tells the listener when the mark changes.
 */
public class RangeSeekbar extends View {
    private static final int MARKS = 9;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int index = 4;
    private OnSlideListener onSlideListener;

    public interface OnSlideListener {
        void onSlide(int index);
    }

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSlideListener(OnSlideListener listener) {
        onSlideListener = listener;
    }

    /** The marks run from one thumb radius, half the height, inside each end. */
    private float markX(int mark) {
        float inset = getHeight() / 2F;
        return inset + mark * (getWidth() - 2 * inset) / (MARKS - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2F;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(UiUtils.dpToPx(2F));
        canvas.drawLine(markX(0), y, markX(MARKS - 1), y, paint);
        for (int mark = 0; mark < MARKS; mark++) {
            canvas.drawCircle(markX(mark), y, UiUtils.dpToPx(4F), paint);
        }
        paint.setColor(UiUtils.getColor(getContext(), R.color.colorAccent));
        canvas.drawCircle(markX(index), y, y / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float inset = getHeight() / 2F;
            int nearest = Math.round((event.getX() - inset) / (getWidth() - 2 * inset) * (MARKS - 1));
            nearest = Math.max(0, Math.min(MARKS - 1, nearest));
            if (nearest != index) {
                index = nearest;
                invalidate();
                if (onSlideListener != null) {
                    onSlideListener.onSlide(index);
                }
            }
        }
        return true;
    }
}
