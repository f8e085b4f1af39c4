/*
 * Sets up the video player's control bar for this app and starts loading the program's video. When
 * the view is built it clears the "auto" flag in the "autoPlay" preferences, hides several parent
 * buttons and hooks the big lock icon. It then runs a PlayVideoTask for the inherited programId.
 * Later, a press on previous or next sets the flag back to true.
 */
package com.torsazo.talktvgame.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.talktv.videoplayer.ui.MediaControllerFragment;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.task.PlayVideoTask;

public class VideoControlFragment extends MediaControllerFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		SharedPreferences sp = getActivity().getSharedPreferences("autoPlay",
				0);
		// The flag is reset on every view creation, so it is true only after a pre/next press in
		// onClick; commit() writes the value synchronously.
		sp.edit().putBoolean("auto", false).commit();
		// The previous and next buttons stay visible only when the launching intent carries a
		// "subList" extra.
		if (!getActivity().getIntent().hasExtra("subList")) {
			hidePreNextBtn();
		}
		hideScaleBtn();
		hideShareBtn();
		hideShuaiBtn();
		// The big lock acts only while locked: it swaps both lock images to unlocked, clears
		// isLocked and cancels the pending auto-hide, and a click while unlocked does nothing.
		lockBig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLocked) {
					lockBig.setImageResource(R.drawable.liveplaye_bigr_unlock);
					isLocked = false;
					lock.setImageResource(R.drawable.liveplayer_unlock);
					cancelDelayHide();
				}
			}
		});
		PlayVideoTask playTask = new PlayVideoTask();
		playTask.execute(getActivity(), programId);
		return v;
	}
	
	@Override
	protected void openController() {
		super.openController();
		// The parent opens the controller first, and then sourcelayout is hidden again.
		sourcelayout.setVisibility(View.GONE);
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.player_pre_btn:
		case R.id.player_next_btn:
			// A pre/next press marks the next video as auto-played only when switchPlayPreNext is
			// set.
			if (switchPlayPreNext) {
				SharedPreferences sp = getActivity().getSharedPreferences(
						"autoPlay", 0);
				sp.edit().putBoolean("auto", true).commit();
			}
			break;
		}
	}

	@Override
	public String getUrl() {
		// A null url becomes "", so super.getUrl() never sees null.
		if(playerActivity.url==null){
			playerActivity.url="";
		}
		return super.getUrl();
	}
}
