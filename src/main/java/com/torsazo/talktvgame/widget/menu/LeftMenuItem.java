package com.torsazo.talktvgame.widget.menu;

/**
 * 侧边栏的一项；enable 为 false 时是分组标题
 */
public class LeftMenuItem {

	private String name;
	private int res;
	private boolean enable;

	public LeftMenuItem(String name, int res, boolean enable) {
		this.name = name;
		this.res = res;
		this.enable = enable;
	}

	public String getName() {
		return name;
	}

	public int getRes() {
		return res;
	}

	public boolean isEnable() {
		return enable;
	}
}
