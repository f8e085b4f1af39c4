package com.torsazo.talktvgame.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 带下拉刷新、滑到底部加载更多的分组列表。
 * 新的adapter或数据变化时，刷新和加载状态都复位
 */
public class StickyHeadersRefreshListView extends StickyListHeadersListView
		implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadingMore();
	}

	private OnRefreshListener listener;
	private TextView header;
	private TextView footer;
	private int refreshHeight;
	private float downY = -1;
	private boolean pulling;
	private boolean refreshing;
	private int touchSlop;
	private boolean canLoadMore = true;
	// 已为此行数发起过加载更多，数据增加前不再发起
	private int loadedAt = -1;
	private StickyListHeadersAdapter adapter;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}
	};

	public StickyHeadersRefreshListView(Context context) {
		this(context, null);
	}

	public StickyHeadersRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickyHeadersRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		refreshHeight = (int) (48 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 列表不认高度0和GONE，所以头尾的提示各放在一层FrameLayout里
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		FrameLayout holder = new FrameLayout(context);
		holder.addView(header, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 0));
		// 头部可选中，setSelection(0)才能回到它
		addHeaderView(holder, null, true);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, refreshHeight / 4, 0, refreshHeight / 4);
		footer.setText(R.string.refresh_loading_more);
		footer.setVisibility(View.GONE);
		holder = new FrameLayout(context);
		holder.addView(footer);
		addFooterView(holder, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

	/** 一次加载更多结束 */
	public void onLoadMoreOver() {
		footer.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(StickyListHeadersAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		loadedAt = -1;
		reset();
		super.setAdapter(adapter);
	}

	private void reset() {
		refreshing = false;
		setHeaderHeight(0);
		footer.setVisibility(View.GONE);
	}

	private void setHeaderHeight(int height) {
		header.getLayoutParams().height = height;
		header.requestLayout();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 只有在顶部按下才能下拉
			ListView list = getWrappedList();
			downY = -1;
			if (list.getFirstVisiblePosition() <= 1
					&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0)) {
				downY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && ev.getY() - downY > touchSlop) {
				if (!pulling) {
					// 开始下拉：列表收到取消，不再当作点击；高度为0的头部可能不在屏幕上，放回顶部
					pulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					getWrappedList().setSelection(0);
				}
				int pull = (int) (ev.getY() - downY) / 2;
				header.setText(pull >= refreshHeight ? R.string.refresh_release
						: R.string.refresh_pull);
				setHeaderHeight(Math.max(pull, refreshing ? refreshHeight : 0));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (pulling) {
				pulling = false;
				boolean refresh = ev.getAction() == MotionEvent.ACTION_UP
						&& header.getLayoutParams().height >= refreshHeight;
				refreshing |= refresh;
				header.setText(R.string.refresh_refreshing);
				// 没拉够就收起，正在刷新的保持
				setHeaderHeight(refreshing ? refreshHeight : 0);
				if (refresh && listener != null) {
					listener.onRefresh();
				}
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 滑离顶部并看到最后一行时加载更多
		if (canLoadMore && listener != null && adapter != null
				&& firstVisibleItem > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount != loadedAt) {
			loadedAt = totalItemCount;
			footer.setVisibility(View.VISIBLE);
			listener.onLoadingMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
