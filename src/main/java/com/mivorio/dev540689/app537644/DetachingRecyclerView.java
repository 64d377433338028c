/*
 * A RecyclerView that drops its adapter by swapping in null each time it is detached from the
 * window.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true asks RecyclerView to remove and recycle the current item views rather than
		// keep them for a later adapter.
		swapAdapter(null, true);
	}
}
