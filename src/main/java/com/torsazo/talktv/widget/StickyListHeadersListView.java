/*
 * Wraps the library's list view so that header-click callbacks report this subclass, letting
 * callers use the local listener interface. setOnHeaderClickListener wraps the given listener in a
 * library listener that forwards every argument except the list.
 */
package com.torsazo.talktv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * stickylistheaders 库的列表，标题点击回调中的列表是本类
 */
public class StickyListHeadersListView extends
		se.emilsjolander.stickylistheaders.StickyListHeadersListView {

	public interface OnHeaderClickListener {
		void onHeaderClick(StickyListHeadersListView l, View header,
				int itemPosition, long headerId, boolean currentlySticky);
	}

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The listener must be non-null, because the wrapper calls it on every header click without
	 * checking.
	 */
	public void setOnHeaderClickListener(final OnHeaderClickListener listener) {
		super.setOnHeaderClickListener(new se.emilsjolander.stickylistheaders.StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(
					se.emilsjolander.stickylistheaders.StickyListHeadersListView l,
					View header, int itemPosition, long headerId,
					boolean currentlySticky) {
				// The library's l argument is not forwarded; this view is passed in its place,
				// typed as the subclass.
				listener.onHeaderClick(StickyListHeadersListView.this, header,
						itemPosition, headerId, currentlySticky);
			}
		});
	}
}
