/*
 * A WebView that, after the normal scroll handling, passes each scroll change to two separately
 * settable, optional listeners. One listener gets the raw offsets, and the other also gets the
 * view.
 */
package com.nortania.fap;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class textWebView extends WebView {

    /**
     * Receives new and old horizontal and vertical scroll offsets, in the order l, t, oldl, oldt.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t, int oldl, int oldt);
    }

    /**
     * Null until set; while null it is skipped.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public textWebView(final Context context){
        super(context);
    }

    public textWebView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    public textWebView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Reports each scroll to the callback and the listener that are set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the scroll first; then the callback and the listener are each
        // called only if non-null.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
        if (onScrollChangeListener != null) onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
    }

    /**
     * Delegates unchanged to WebView.
     */
    @Override
    public void findAllAsync(String searchString) {
        super.findAllAsync(searchString);
    }

    public interface OnScrollChangeListener {
        public void onScrollChange(
                WebView v,
                int scrollX,
                int scrollY,
                int oldScrollX,
                int oldScrollY);
    }

    /**
     * Separate from mOnScrollChangedCallback; it passes this view along with the offsets.
     */
    private OnScrollChangeListener onScrollChangeListener;

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.onScrollChangeListener = listener;
    }

    public OnScrollChangeListener getOnScrollChangeListener() {
        return onScrollChangeListener;
    }

}
