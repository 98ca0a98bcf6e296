package com.calteto.calteto.calteto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count shown over another view. The target is wrapped in a FrameLayout holder that takes its
 * index and layout params in the parent, so it keeps its place and size; further badges on the
 * same target share that holder. The badge stays hidden until shown.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    private static final int POSITION_TOP_RIGHT = 2;

    private int badgePosition = POSITION_TOP_RIGHT;
    private int horizontalMargin;
    private int verticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        horizontalMargin = (int) (5 * density);
        verticalMargin = (int) (5 * density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        setVisibility(View.GONE);
        applyPosition();

        FrameLayout holder;
        if (target.getParent() instanceof Holder) {
            holder = (Holder) target.getParent();
        } else {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeViewAt(index);
            holder = new Holder(context);
            parent.addView(holder, index, params);
            holder.addView(target, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        holder.addView(this);
    }

    public void show() {
        show(false);
    }

    public void show(boolean animate) {
        setVisibility(View.VISIBLE);
        if (animate) {
            startAnimation(fade(0, 1));
        }
    }

    public void hide() {
        hide(false);
    }

    public void hide(boolean animate) {
        // The fade still draws after the badge is gone, because an animated child is drawn anyway.
        if (animate) {
            startAnimation(fade(1, 0));
        }
        setVisibility(View.GONE);
    }

    /**
     * POSITION_TOP_LEFT puts the badge in the target's top-left corner; any other value in its
     * top-right corner.
     */
    public void setBadgePosition(int position) {
        badgePosition = position;
        applyPosition();
    }

    /**
     * Margins in pixels from the corner that the badge position names.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        applyPosition();
    }

    private void applyPosition() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = verticalMargin;
        if (badgePosition == POSITION_TOP_LEFT) {
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.leftMargin = horizontalMargin;
        } else {
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.rightMargin = horizontalMargin;
        }
        setLayoutParams(params);
    }

    private static Animation fade(float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(200);
        return animation;
    }

    /**
     * The FrameLayout put in the target's place, told apart from any other parent of a target.
     */
    private static class Holder extends FrameLayout {
        private Holder(Context context) {
            super(context);
        }
    }
}
