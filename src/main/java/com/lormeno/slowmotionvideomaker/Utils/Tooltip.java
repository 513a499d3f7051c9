/*
 * Builds, shows, places and dismisses a hint popup. The constructor wraps the builder's content
 * and an optional arrow in a LinearLayout inside a PopupWindow, and prepares a full-screen
 * overlay; ShowRunnable adds the overlay when modal and shows the popup at the root's origin. The
 * two layout listeners, once registered on the content's tree observer, each run a single time:
 * the location one stores the anchor centre and popup corner and moves the popup, and the arrow
 * one reads those stored values. Any dismissal marks the tooltip dismissed, removes the overlay
 * and cancels the bounce.
 */
package com.lormeno.slowmotionvideomaker.Utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormeno.slowmotionvideomaker.R;

/**
 * A popup beside an anchor view, placed by the builder's gravity and margin, with an arrow pointing at the
 * anchor. A modal tooltip lays an overlay over the screen that takes the touches below it.
 */
public class Tooltip {
    public final Builder builder;
    public final LinearLayout contentLayout;
    public final ViewGroup rootView;
    /**
     * Set by the dismiss listener; ShowRunnable checks it so a show that comes after dismissal
     * does nothing.
     */
    public boolean dismissed;
    private final PopupWindow popup;
    private final View overlay;
    private final ImageView arrowView;
    /**
     * True for TOP, BOTTOM and CENTER; it picks the layout orientation, which arrow size runs
     * along which axis, and the bounce axis.
     */
    private final boolean vertical;
    private ObjectAnimator animator;
    /**
     * Screen pixels, written by locationLayoutListener and read by arrowLayoutListener.
     */
    private float popupX, popupY, anchorCenterX, anchorCenterY;

    /** Places the popup beside the anchor once its size is known. */
    public final ViewTreeObserver.OnGlobalLayoutListener locationLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removing itself keeps the placement to the first layout, when the content's size is
            // known.
            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            View anchor = builder.anchorView;
            int[] at = new int[2];
            anchor.getLocationOnScreen(at);
            float width = contentLayout.getWidth(), height = contentLayout.getHeight();
            anchorCenterX = at[0] + anchor.getWidth() / 2F;
            anchorCenterY = at[1] + anchor.getHeight() / 2F;
            // Centred on the anchor by default; each side gravity replaces one axis, so the other
            // stays centred. Anchor at (100,400) sized 60x40, popup 200x80, margin 10, TOP: centre
            // x 130, popupX 30, popupY 400 - 80 - 10 = 310.
            popupX = anchorCenterX - width / 2;
            popupY = anchorCenterY - height / 2;
            // CENTER and any other gravity keep the popup centred over the anchor.
            switch (builder.gravity) {
                case Gravity.TOP:
                    popupY = at[1] - height - builder.margin;
                    break;
                case Gravity.BOTTOM:
                    popupY = at[1] + anchor.getHeight() + builder.margin;
                    break;
                case Gravity.START:
                    popupX = at[0] - width - builder.margin;
                    break;
                case Gravity.END:
                    popupX = at[0] + anchor.getWidth() + builder.margin;
                    break;
            }
            // A width and height of -1 keep the popup's current size.
            popup.update((int) popupX, (int) popupY, -1, -1);
        }
    };

    /**
     * Moves the arrow in line with the anchor's centre, as the location listener, which runs first, found it;
     * then starts the bounce when animated.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener arrowLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The arrow slides along the popup side that faces the anchor: with anchor centre x
            // 130, popupX 30 and a 20 px arrow, it sits at x 90 inside the layout.
            if (arrowView != null && vertical) {
                arrowView.setX(anchorCenterX - popupX - arrowView.getWidth() / 2F);
            } else if (arrowView != null) {
                arrowView.setY(anchorCenterY - popupY - arrowView.getHeight() / 2F);
            }
            if (builder.animated) {
                // Moves the whole layout between minus and plus the padding along the axis toward
                // the anchor; REVERSE with INFINITE swings it back and forth until the dismiss
                // listener cancels it.
                animator = ObjectAnimator.ofFloat(contentLayout, vertical ? "translationY" : "translationX",
                        -builder.animationPadding, builder.animationPadding);
                animator.setDuration(builder.animationDuration);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.start();
            }
        }
    };

    public Tooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        // The overlay is added to this root, and the popup is shown over it.
        rootView = (ViewGroup) builder.anchorView.getRootView();
        vertical = builder.gravity == Gravity.TOP || builder.gravity == Gravity.BOTTOM || builder.gravity == Gravity.CENTER;

        View content = builder.contentView;
        int padding = (int) builder.padding;
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(builder.backgroundColor);
        // Styling runs before the content is wrapped, so every TextView inside it takes the
        // builder's colour and typeface.
        styleText(content);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        contentLayout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (builder.showArrow) {
            arrowView = new ImageView(context);
            arrowView.setImageDrawable(builder.arrowDrawable);
            // arrowWidth runs along the popup's edge and arrowHeight away from it, so for a
            // horizontal layout the two are swapped.
            int along = (int) builder.arrowWidth, across = (int) builder.arrowHeight;
            arrowView.setLayoutParams(vertical ? new LinearLayout.LayoutParams(along, across) : new LinearLayout.LayoutParams(across, along));
            // The arrow sits on the side that faces the anchor.
            boolean arrowFirst = builder.gravity == Gravity.BOTTOM || builder.gravity == Gravity.END || builder.gravity == Gravity.CENTER;
            // Index 0 puts the arrow above or before the content for BOTTOM, END and CENTER; any
            // other gravity puts it at index 1, after the content.
            contentLayout.addView(arrowView, arrowFirst ? 0 : 1);
        } else {
            arrowView = null;
        }

        overlay = new View(context);
        // A non-transparent overlay dims the screen with semi-transparent black.
        overlay.setBackgroundColor(builder.transparentOverlay ? Color.TRANSPARENT : 0x99000000);
        // The overlay takes every touch outside the popup, and such a touch dismisses it when asked.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dismisses on ACTION_UP, so a whole tap is needed; returning true consumes every
                // event, so none reaches the views under the overlay.
                if (builder.dismissOnOutsideTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        });

        popup = new PopupWindow(contentLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the content's own views still get the touch, while an
                // inside tap also dismisses on ACTION_UP.
                if (builder.dismissOnInsideTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return false;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs however the popup closes, so dismiss() and touches alike clear the overlay
                // and stop the bounce.
                dismissed = true;
                rootView.removeView(overlay);
                if (animator != null) {
                    animator.cancel();
                }
            }
        });
    }

    private void styleText(View view) {
        if (view instanceof ViewGroup) {
            // Recurses through groups, so nested TextViews, and TextView subclasses such as
            // Button, are styled too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                styleText(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(builder.textColor);
            ((TextView) view).setTypeface(builder.typeface);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    /** Shows the tooltip over rootView, behind its overlay when modal. */
    public final class ShowRunnable implements Runnable {
        @Override
        public void run() {
            // Skips a tooltip already dismissed, and a root with no window token, which
            // showAtLocation needs.
            if (dismissed || rootView.getWindowToken() == null) {
                return;
            }
            if (builder.modal) {
                rootView.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Shown at 0,0 first; locationLayoutListener later moves it beside the anchor.
            popup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Public settings read by the Tooltip constructor and its listeners; only configure supplies a
     * default content view.
     */
    public static class Builder {
        public final Context context;
        public View anchorView;
        public View contentView;
        public int gravity = Gravity.BOTTOM;
        public boolean dismissOnOutsideTouch = true;
        public boolean dismissOnInsideTouch = true;
        public boolean modal;
        public boolean transparentOverlay = true;
        public boolean animated;
        public long animationDuration;
        public float animationPadding = -1F;
        public int textColor;
        public Typeface typeface;
        public int backgroundColor;
        public int arrowColor;
        public float margin = -1F;
        public float padding = -1F;
        public boolean showArrow = true;
        /** 0 left, 1 up, 2 right, 3 down; 4 takes the direction from the gravity. */
        public int arrowDirection = 4;
        public Drawable arrowDrawable;
        public float arrowWidth;
        public float arrowHeight;

        public Builder(Context context) {
            this.context = context;
        }

        /** Gives the builder its content, the hint text with the Next button, unless it has one. */
        public Builder configure() {
            if (contentView == null) {
                // Inflated without a parent; Tooltip supplies its layout params when it adds the
                // view.
                contentView = LayoutInflater.from(context).inflate(R.layout.tooltip, null);
            }
            return this;
        }
    }
}
