package com.calteto.calteto.calteto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * Web view that tells its listener when scrolling brings the end of the page within the allowed
 * number of pixels of the view's bottom.
 */
public class EulaWebView extends WebView {
    private OnBottomReachedListener mOnBottomReachedListener = null;
    private int mAllowedDifference = 0;

    public EulaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener, int allowedDifference) {
        mOnBottomReachedListener = listener;
        mAllowedDifference = allowedDifference;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // The content height is in page units, so it is scaled to pixels before the comparison.
        if (mOnBottomReachedListener != null
                && getContentHeight() * getScale() - (getHeight() + getScrollY()) <= mAllowedDifference) {
            mOnBottomReachedListener.onBottomReached(this);
        }
    }

    public interface OnBottomReachedListener {
        void onBottomReached(View view);
    }
}
