/*
 * Shows a program's name, picture and episode list, and plays an episode when it is tapped. The id
 * and name come from the "bundle" extra. GetVideoListTask fills programData in place, and onNetEnd
 * copies the first video group's episodes into episodes and their names into the adapter in the
 * same order, so a list position indexes episodes directly. The cache button hands the program to
 * ProgramCacheActivity; the error text retries the load.
 */
package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.NetPlayData;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.ProgramEpisode;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.GetVideoListTask;
import com.torsazo.talktvgame.task.PlayVideoTask;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

/**
 * 节目页：节目名、图片和剧集列表，点剧集播放，缓存按钮选剧集缓存。extra "bundle" {programId, programName}
 */
public class ProgramActivity extends BaseActivity implements NetConnectionListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * The task writes the fetched name, picture, type and video groups into this object.
	 */
	private ProgramData programData = new ProgramData();
	/**
	 * Kept parallel to adapter: entry i here is the episode shown at row i.
	 */
	private ArrayList<ProgramEpisode> episodes = new ArrayList<ProgramEpisode>();
	private ArrayAdapter<String> adapter;
	private TextView nameText;
	private ImageView picView;
	private View progressLayout;
	private View errText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program);
		Bundle bundle = getIntent().getBundleExtra("bundle");
		programData.programId = bundle.getLong("programId");
		programData.name = bundle.getString("programName");
		setTitle(programData.name);
		nameText = (TextView) findViewById(R.id.program_name);
		nameText.setText(programData.name);
		picView = (ImageView) findViewById(R.id.program_pic);
		ListView list = (ListView) findViewById(R.id.episode_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		progressLayout = findViewById(R.id.progressBarLayout);
		((ImageView) findViewById(R.id.loading_img)).setImageResource(R.drawable.progress_loading);
		errText = findViewById(R.id.err_text);
		errText.setOnClickListener(this);
		findViewById(R.id.program_cache).setOnClickListener(this);
		loadData();
	}

	private void loadData() {
		// Each call starts a new task; nothing here blocks a second load while one is running.
		new GetVideoListTask(this, "programVideoList", false).execute1(this, programData,
				programData.programId, 0L, 0, 0);
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		progressLayout.setVisibility(View.VISIBLE);
		errText.setVisibility(View.GONE);
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		progressLayout.setVisibility(View.GONE);
		// On failure the list keeps whatever it showed before, and the error text becomes tappable
		// to retry.
		if (code != 2) {
			errText.setVisibility(View.VISIBLE);
			return;
		}
		// The name is set again because the task may replace it with the server's value.
		nameText.setText(programData.name);
		new ImageLoaderHelper().loadImage(picView, programData.pic, R.drawable.list_item_default);
		// Both are cleared together so positions stay aligned after a reload.
		episodes.clear();
		adapter.clear();
		// With no video data the list stays empty. Otherwise only the first group's episodes are
		// used.
		if (programData.videoData != null) {
			episodes.addAll(programData.videoData.get(0).jishus);
		}
		for (ProgramEpisode episode : episodes) {
			adapter.add(episode.name);
		}
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The other click source is the error text, so the else branch is the retry.
		if (v.getId() == R.id.program_cache) {
			Bundle bundle = new Bundle();
			// The program is sent whole and also as separate id, type, picture and name fields.
			bundle.putSerializable("program", programData);
			bundle.putLong("programId", programData.programId);
			bundle.putInt("pType", programData.pType);
			bundle.putString("programPic", programData.pic);
			bundle.putString("programName", programData.name);
			startActivity(new Intent(this, ProgramCacheActivity.class).putExtra("bundle", bundle));
		} else {
			// 重试
			loadData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProgramEpisode episode = episodes.get(position);
		// An episode with no play data does nothing on tap.
		if (episode.netPlayDatas == null) {
			return;
		}
		NetPlayData play = episode.netPlayDatas.get(0);
		// The id is narrowed to int for both PlayVideoTask and the player intent.
		int programId = (int) programData.programId;
		new PlayVideoTask().execute(this, programId);
		startActivity(CommonUtils.getPlayerIntent(this, play.url, play.videoPathN, play.videoPathH,
				play.videoPathS, play.playType, programId, episode.id, programData.name,
				episode.name, programData.pic));
	}
}
