/*
 * Paged search limited to one stage, opened with type, stageId, key and stage extras, in a list
 * that supports refresh and load-more. For a new search or refresh, search sets up a fresh info
 * holding one SearchInfo for the stage. For load-more it sets up a separate more object. Either
 * way it starts FindByStageTask with the offset of rows already shown. onNetEnd passes the
 * load-more flag to updateUI, which either appends the page's rows to the stage entry of info or
 * rebuilds the adapter, then shows no-data if that entry has no rows. findTask is non-null from
 * search until onNetEnd, so refresh, load-more and key presses during a request are dropped.
 */
package com.torsazo.talktvgame.activity;

import android.content.Context;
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

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.InfoSearchAdapter;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.SearchInfo;
import com.torsazo.talktvgame.entity.StageInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.FindByStageTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;
import com.torsazo.talktvgame.widget.StickyHeadersRefreshListView;
import com.torsazo.talktvgame.widget.StickyHeadersRefreshListView.OnRefreshListener;

public class InfoSearchMoreActivity extends BaseActivity implements OnClickListener, NetConnectionListener, OnRefreshListener{
	
	int type = 1; // 0 -- team; 1 -- player

	EditText edit;
	ImageView searchImg;
	
	StickyHeadersRefreshListView list;
	InfoSearchAdapter adapter;
	
	StageInfo info = new StageInfo();
	/**
	 * Holds only the latest load-more page until updateUI copies its rows into info.
	 */
	StageInfo more;
	/**
	 * The single stage entry at index 0 of players or teams. updateUI reads index 0, so info must
	 * hold this entry before a response is applied.
	 */
	SearchInfo searchInfo = new SearchInfo();
	
	FindByStageTask findTask;
	
	String key;
	/**
	 * Set from the "stageId" extra, stored as the entry's id and sent with every request.
	 */
	int stageId = -1; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enroll_info_search_more);
		setTitle("信息系统");
		type = getIntent().getIntExtra("type", 1);
		stageId = getIntent().getIntExtra("stageId", -1);
		key = getIntent().getStringExtra("key");
		initViews();
		// Type 1 stores the entry under players and any other type under teams, matching the list
		// updateUI reads.
		if (type==1) {
			info.players.clear();
			info.players.add(searchInfo);
		}else {
			info.teams.clear();
			info.teams.add(searchInfo);
		}
		searchInfo.id = stageId;
		searchInfo.value = getIntent().getStringExtra("stage");
		// A missing key extra becomes an empty string.
		search(key==null ? "" : key, false);
	}
	
	private ImageLoaderHelper imageLoader = new ImageLoaderHelper();
	private TextView errText;
	private RelativeLayout loadingLayout;
	private LinearLayout progressBar;

	public void initViews(){
		edit = (EditText)findViewById(R.id.enroll_search_edit);
		if (type == 0) {
			edit.setHint("战队");
		}else {
			edit.setHint("玩家");
		}
		searchImg = (ImageView)findViewById(R.id.enroll_search_img);
		searchImg.setOnClickListener(this);
		list = (StickyHeadersRefreshListView)findViewById(R.id.enroll_info_list);
		list.setOnRefreshListener(this);
		View v = findViewById(R.id.search_empty);
		list.setEmptyView(v);
		
		edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH ||  
                   (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                	key = edit.getText().toString().trim();
            		search(key == null ? "" : key, false);
            			
                    return true;   
                }
				return false;
			}
		});

		
		loadingLayout = (RelativeLayout) findViewById(R.id.errLayout);
		errText = (TextView) findViewById(R.id.err_text);
		progressBar = (LinearLayout) findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) findViewById(R.id.loading_img);
		imageLoader.loadImage(loadingImg, null, ResData.getInstance().getResourceId(this, "progress_loading", 2));
	}

	@Override
	public void onClick(View v){
		key = edit.getText().toString().trim();
		// Only the search image is registered with this listener here.
		switch(v.getId()){
		case R.id.enroll_search_img:
			search(key, false);
			break;
		}
		
	}

	private void updateUI(boolean isLoadMore){
		// Load-more adds the page to the info object shown, so notifying is enough. A new search
		// replaces info and needs a new adapter.
		if (isLoadMore) {
			if (type == 1) {
				// Index 0 exists in both lists because search seeds more with one SearchInfo in
				// each, whichever type is active.
				info.players.get(0).playerList.addAll(more.players.get(0).playerList);
			} else {
				info.teams.get(0).teamList.addAll(more.teams.get(0).teamList);
			}
			 if (adapter != null) {
				 adapter.notifyDataSetChanged();
			}
		}else {
			adapter = new InfoSearchAdapter(this, info, type, key, true);
			list.setAdapter(adapter);
		}
		
		// The empty check runs after the adapter is set, so the "no data" text can show over an
		// empty list. The stage entry is always there, so its rows are counted.
		if (type == 1 ? info.players.get(0).playerList.isEmpty() : info.teams.get(0).teamList.isEmpty()) {
			loadingLayout.setVisibility(View.VISIBLE);//无数据
			progressBar.setVisibility(View.GONE);
			errText.setText("暂无数据");
			errText.setVisibility(View.VISIBLE);
		}
	}

	public void search(String key, boolean isLoadingMore){
		if (findTask == null) {
			// Offset sent with the request. It is 0 for a new search and the adapter's count for
			// load-more: with 20 rows shown, the next page starts at 20. If no adapter exists yet,
			// load-more also asks from 0.
			int first = 0;
			if (isLoadingMore && adapter != null) {
				first = adapter.getCount();
			}
			// Rebuilding the stage entry from the extras drops the old rows and guarantees
			// updateUI finds index 0 in the list for the current type.
			if (!isLoadingMore) {
				info = new StageInfo();
				searchInfo = new SearchInfo();
				searchInfo.id = stageId;
				searchInfo.value = getIntent().getStringExtra("stage");
				if (type==1) {
					info.players.clear();
					info.players.add(searchInfo);
				}else {
					info.teams.clear();
					info.teams.add(searchInfo);
				}
			}
			// isLoadingMore is handed to the task and comes back as isLoadMore in onNetEnd, which
			// picks notify or rebuild.
			// A page loaded for more rows goes into a fresh object: the rows shown may change on
			// the UI thread only.
			StageInfo target = info;
			if (isLoadingMore) {
				target = more = new StageInfo();
				more.teams.add(new SearchInfo());
				more.players.add(new SearchInfo());
			}
			findTask = new FindByStageTask(this, "findByStage", isLoadingMore);
			findTask.execute1(this, target, key, type, stageId, first);
		}
		// The keyboard is hidden even when the request is dropped.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		// On a failure updateUI is not called, so after a failed load-more the rows already in
		// info stay as they were.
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
			updateUI(isLoadMore);
			break;
		}
		
		findTask = null;
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
		
	}

	@Override
	public void onRefresh() {
		// Refresh reruns the last key from the first row. That key was last set by onClick, the
		// editor action or the intent extra.
		search(key, false);
	}

	@Override
	public void onLoadingMore() {
		// Asks for the next page with the same key and type; ignored while a request is running.
		search(key, true);
	}
	
}
