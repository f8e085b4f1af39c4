package com.torsazo.talktv.widget;

/**
 * 带分组标题的列表适配器（即 stickylistheaders 库的适配器）
 */
public interface StickyListHeadersAdapter extends
		se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
}
