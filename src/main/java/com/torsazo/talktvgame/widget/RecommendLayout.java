package com.torsazo.talktvgame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 推荐页的内容：焦点图和栏目，有数据后才显示
 */
public class RecommendLayout extends LinearLayout {

	public RecommendLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
