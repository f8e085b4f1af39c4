/*
 * Shows one shake event's picture, intro and any prize, and lets a winner submit prize claim
 * details. The shakeId from the bundle goes into shake, and ShakeDetailTask fills the rest.
 * onNetEnd draws the result and shows the upload link only for an unsubmitted prize. After the
 * upload screen returns RESULT_OK, the detail is fetched again so the link hides. A non-null
 * shakeDetailTask marks a fetch in flight.
 */
package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.Shake;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.ShakeDetailTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

/**
 * 摇一摇活动详情（bundle: shakeName, shakeId）；中奖后可填写领奖信息
 */
public class ShakeDetailActivity extends BaseActivity implements
		NetConnectionListener, View.OnClickListener {

	/**
	 * Request code for InfoUploadActivity, checked in onActivityResult.
	 */
	private static final int REQUEST_UPLOAD = 1;

	private Shake shake = new Shake();
	private ShakeDetailTask shakeDetailTask;
	private ImageView pic;
	private TextView introText, prizeText, uploadView, errText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getBundleExtra("bundle");
		shake.id = bundle.getInt("shakeId");
		setContentView(R.layout.activity_shake_detail);
		setTitle(bundle.getString("shakeName"));
		pic = (ImageView) findViewById(R.id.pic);
		introText = (TextView) findViewById(R.id.intro);
		prizeText = (TextView) findViewById(R.id.prize);
		uploadView = (TextView) findViewById(R.id.upload);
		errText = (TextView) findViewById(R.id.err_text);
		uploadView.setOnClickListener(this);
		errText.setOnClickListener(this);
		getDetail();
	}

	private void getDetail() {
		// Skipped while a fetch is running, so repeated retry taps start only one task.
		if (shakeDetailTask == null) {
			shakeDetailTask = new ShakeDetailTask(this, "shakeDetail");
			shakeDetailTask.execute1(this, shake);
		}
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		errText.setVisibility(View.GONE);
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		// Cleared first, on success and failure alike, so a retry can start a new fetch.
		shakeDetailTask = null;
		if (code != 2) {
			errText.setVisibility(View.VISIBLE);
			return;
		}
		new ImageLoaderHelper().loadImage(pic, shake.pic, ResData.getInstance()
				.getResourceId(this, "league_list_default", 2));
		introText.setText(shake.intro);
		// The prize line is only ever made visible here, never hidden. A submitted prize uses the
		// alternate string.
		if (shake.prize != null) {
			prizeText.setText(getString(shake.prize.submitted ? R.string.shake_prize_submitted
					: R.string.shake_prize, shake.prize.name));
			prizeText.setVisibility(View.VISIBLE);
		}
		// 领奖信息只需提交一次
		uploadView.setVisibility(shake.prize != null && !shake.prize.submitted ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload:
			Bundle bundle = new Bundle();
			// The upload view is visible only when prize is non-null, so winId can be read here.
			bundle.putInt("id", shake.prize.winId);
			Intent intent = new Intent(this, InfoUploadActivity.class);
			intent.putExtra("bundle", bundle);
			startActivityForResult(intent, REQUEST_UPLOAD);
			break;
		case R.id.err_text:
			getDetail();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Fetches again so the submitted flag updates and the upload link disappears.
		if (requestCode == REQUEST_UPLOAD && resultCode == RESULT_OK) {
			getDetail();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished fetch before the activity is torn down.
		if (shakeDetailTask != null) {
			shakeDetailTask.cancel(true);
		}
		super.onDestroy();
	}
}
