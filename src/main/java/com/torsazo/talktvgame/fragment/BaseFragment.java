/*
 * A base fragment that inflates the layout named by the resId argument and passes the view to
 * initViews before returning it. The arguments must carry resId. If there are no arguments,
 * getArguments() is null. If the key is missing, getInt gives 0, and inflate cannot resolve that.
 * mActivity is set in onAttach, so it is available before onCreateView.
 */
package com.torsazo.talktvgame.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 参数 resId 指定布局，创建视图后调用 initViews
 */
public abstract class BaseFragment extends Fragment {

	protected Activity mActivity;
	protected boolean needLoadData = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getArguments().getInt("resId"),
				container, false);
		initViews(view);
		return view;
	}

	protected abstract void initViews(View view);
}
