/*
 * Form that sends a name and contact for one prize win, identified by winId, through
 * InfoUploadTask. The win id comes from the "bundle" intent extra and is carried across recreation
 * in the saved state. The commit menu action checks that both fields are non-empty, hides the
 * keyboard and starts the task. onNetBegin shows an overlay that cancels the task when tapped, and
 * onNetEnd hides it again. It then toasts a failure, or on success toasts and finishes with
 * RESULT_OK. infoUploadTask is non-null while a request is in flight, so repeated commits start no
 * second request.
 */
package com.torsazo.talktvgame.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.Prize;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.InfoUploadTask;
import com.torsazo.talktvgame.utils.DialogUtil;

public class InfoUploadActivity extends BaseActivity implements
		NetConnectionListener {

	private RelativeLayout connectBg;
	private EditText nameText, contactText;

	/**
	 * Only winId is used here; it is read as 0 when the bundle or saved state lacks the "id" key.
	 */
	Prize prize = new Prize();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtra runs first and a saved id then overrides it, so a recreated screen keeps the id
		// it had.
		getExtra();	
		if (savedInstanceState != null) {
			prize.winId = savedInstanceState.getInt("id", 0);
		}
		setContentView(R.layout.info_upload);
		setTitle(getResources().getString(R.string.prize_detail_edit));
		initView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("id", prize.winId);
	}

	private void getExtra() {
		Bundle bundle = getIntent().getBundleExtra("bundle");
		if (bundle != null) {
			prize.winId = bundle.getInt("id", 0);
		}
	}

	private void initView() {
		connectBg = (RelativeLayout) findViewById(R.id.communication_bg);
		// Tapping the overlay cancels the running upload with interruption allowed. It also clears
		// the field so a new commit can start.
		connectBg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hidepb();
				if (infoUploadTask != null) {
					infoUploadTask.cancel(true);
					infoUploadTask = null;
				}
			}
		});
		nameText = (EditText) findViewById(R.id.name);
		contactText = (EditText) findViewById(R.id.contacnt);
	}

	private void hidepb() {
		connectBg.setVisibility(View.GONE);
	}

	private void showpb() {
		connectBg.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.action_commit) {
			commit();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void commit() {
		String name = nameText.getText().toString();
		String connect = contactText.getText().toString();
		// Name is checked before contact, so each attempt warns about and shakes only one field.
		// Text is compared untrimmed, so a field of spaces counts as filled.
		if (name.equals("")) {
			DialogUtil.alertToast(getApplicationContext(), getResources()
					.getString(R.string.tip_edit_name));
			nameText.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.leftright));
		} else if (connect.equals("")) {
			DialogUtil.alertToast(getApplicationContext(), getResources()
					.getString(R.string.tip_edit_contact));
			contactText.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.leftright));
		} else {
			hideSoftPad();
			sendInfo(prize.winId, name, connect);
		}
	}

	private void hideSoftPad() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private InfoUploadTask infoUploadTask;

	private void sendInfo(int winId, String name, String contactNum) {
		// A commit made while a request is running is dropped, not queued.
		if (infoUploadTask == null) {
			infoUploadTask = new InfoUploadTask(this, "inputWinInfo");
			infoUploadTask.execute1(this, name, contactNum, winId);
		}
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		// Callbacks are matched by method name, so only this task's callbacks toggle the overlay.
		if ("inputWinInfo".equals(method)) {
			showpb();
		}
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		if ("inputWinInfo".equals(method)) {
			hidepb();
			// Codes 0, 1, 3 and 4 are failures. RESULT_OK is set only on code 2, which lets the
			// caller tell a successful upload from a plain back press.
			switch (code) {
			case 0:
			case 1:
			case 3:
			case 4:
				DialogUtil.alertToast(getApplicationContext(), getResources()
						.getString(R.string.submit_failed));
				break;
			case 2:// 成功
				DialogUtil.alertToast(getApplicationContext(), getResources()
						.getString(R.string.info_upload_success_tip));
				setResult(RESULT_OK);
				finish();
				break;
			}
			// Cleared after any code so the form can be sent again after a failure.
			infoUploadTask = null;
		}
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	protected void onDestroy() {
		// A request still running when the screen is destroyed is cancelled with interruption
		// allowed.
		if (infoUploadTask != null) {
			infoUploadTask.cancel(true);
		}

		super.onDestroy();
	}

}
