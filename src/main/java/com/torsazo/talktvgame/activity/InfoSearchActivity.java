/*
 * Search screen that switches between two result kinds with two tab-like text views and runs one
 * FindTeamOrPlayerTask at a time for the typed key. The type set by the tabs and the trimmed key
 * from the edit box go into search, which makes a fresh StageInfo and hands it to the task. The
 * task reports back through onNetEnd, which either shows the error layout or calls updateUI to
 * build an InfoSearchAdapter over the filled StageInfo. findTask is non-null from search until
 * onNetEnd clears it, so requests made in between are dropped.
 */
package com.torsazo.talktvgame.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.InfoSearchAdapter;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.StageInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.FindTeamOrPlayerTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

public class InfoSearchActivity extends BaseActivity implements OnClickListener, NetConnectionListener{
	
	/**
	 * Read by search and updateUI and passed to the adapter. It comes from the "type" intent extra
	 * (default 1) and is then set by each tab click.
	 */
	int type = 1; // 0 -- team; 1 -- player

	TextView switchReceive;
	TextView switchSend;
	EditText edit;
	ImageView searchImg;
	
	StickyListHeadersListView list;
	InfoSearchAdapter adapter;
	
	/**
	 * search replaces this before each request and the task fills it; updateUI reads whatever the
	 * last completed request put here.
	 */
	StageInfo info = new StageInfo();
	
	FindTeamOrPlayerTask findTask;
	
	String key;
	/**
	 * Not changed anywhere in this class, so every request passes -1.
	 */
	int stageId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enroll_info_search);
		setTitle("信息系统");
		// Read before initViews, which uses it to pick the hint.
		type = getIntent().getIntExtra("type", 1);
		initViews();
		// The programmatic click runs onClick, which styles the tabs, sets type and starts the
		// first search with the box's current text.
		if (type==0) {
			switchReceive.performClick();
		}else {
			switchSend.performClick();
		}
	}
	
	private ImageLoaderHelper imageLoader = new ImageLoaderHelper();
	private TextView errText;
	private RelativeLayout loadingLayout;
	private LinearLayout progressBar;

	public void initViews(){
		switchReceive = (TextView)findViewById(R.id.myteam_zhanji);
		switchReceive.setText(R.string.enroll_team);
		switchSend = (TextView)findViewById(R.id.myteam_player);
		switchSend.setText(R.string.enroll_player);
		edit = (EditText)findViewById(R.id.enroll_search_edit);
		if (type == 0) {
			edit.setHint("战队");
		}else {
			edit.setHint("玩家");
		}
		searchImg = (ImageView)findViewById(R.id.enroll_search_img);
		searchImg.setOnClickListener(this);
		list = (StickyListHeadersListView)findViewById(R.id.enroll_info_list);
		View v = findViewById(R.id.search_empty);
		list.setEmptyView(v);
		
		switchReceive.setOnClickListener(this);
		switchSend.setOnClickListener(this);
		
		edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                // Covers both the keyboard's search action and a hardware Enter key. Returning
                // true consumes the event so the editor does not act on it further.
                if(actionId == EditorInfo.IME_ACTION_SEARCH ||  
                   (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                	
                	key = edit.getText().toString().trim();
            		search(key == null ? "" : key);
            			
                    return true;   
                }
				return false;
			}
		});
		
		loadingLayout = (RelativeLayout) findViewById(R.id.errLayout);
		errText = (TextView) findViewById(R.id.err_text);
		progressBar = (LinearLayout) findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) findViewById(R.id.loading_img);
		// The placeholder image resource is looked up by name; the meaning of the third argument
		// is defined in ResData.
		imageLoader.loadImage(loadingImg, null, ResData.getInstance().getResourceId(this, "progress_loading", 2));
	}

	@Override
	public void onClick(View v){
		key = edit.getText().toString().trim();
		switch(v.getId()){
		case R.id.myteam_player: //球员
			switchSend.setBackgroundColor(getResources().getColor(R.color.c_enroll_switch_white));
			switchReceive.setBackgroundColor(getResources().getColor(R.color.c_enroll_switch_white_dark));
			switchSend.setTextColor(getResources().getColor(R.color.c_enroll_switch_text_selected));
			switchReceive.setTextColor(Color.BLACK);
			type = 1;
			edit.setHint("玩家");
			break;
		case R.id.myteam_zhanji:
			switchReceive.setBackgroundColor(getResources().getColor(R.color.c_enroll_switch_white));
			switchSend.setBackgroundColor(getResources().getColor(R.color.c_enroll_switch_white_dark));
			switchReceive.setTextColor(getResources().getColor(R.color.c_enroll_switch_text_selected));
			switchSend.setTextColor(Color.BLACK);
			type = 0;
			edit.setHint("战队");
			break;
		}
		search(key);
	}

	private void updateUI(){
		// Rows in either list rebuild the adapter. Otherwise the loading layout is reused to show
		// a no-data message with the progress hidden.
		if (info.players.size() > 0 || info.teams.size() > 0) {
			adapter = new InfoSearchAdapter(this, info, type, key,false);
			list.setAdapter(adapter);
		}else {
			loadingLayout.setVisibility(View.VISIBLE);//无数据
			progressBar.setVisibility(View.GONE);
			errText.setText("暂无数据");
			errText.setVisibility(View.VISIBLE);
		}
	}

	public void search(String key){
		// While a request is in flight the call only hides the keyboard. The new key or type is
		// not queued, so a tab switch during loading brings no new search.
		if (findTask == null) {
			findTask = new FindTeamOrPlayerTask(this, "findTeamOrPlayer");
			info = new StageInfo();
			findTask.execute1(this, info, key, type, stageId);
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		// Codes 0, 1, 3 and 4 count as failures and 2 as success. Other codes change no views but
		// still clear the task.
		switch (code) {
		case 0:
		case 1:
		case 3:
		case 4:
			loadingLayout.setVisibility(View.VISIBLE);//error状态
			errText.setText(R.string.loading_err_text);
			errText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			break;
		case 2:// 成功
			loadingLayout.setVisibility(View.GONE);//成功，隐藏
			updateUI();
			break;
		}
		
		// Cleared for every code, so the next search can start.
		findTask = null;
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
		
	}
	
}
