/*
 * Shows all programs in one column. load starts ColumnProgramTask, which fills programs and
 * reports back through the NetConnectionListener methods. onNetEnd rebuilds the inherited rows
 * from programs, one picture, name and update-name triple per program, and passes whether the code
 * was 2 to showResult. Tapping a row opens ProgramActivity with that program's id and name.
 */
package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.ColumnProgramTask;

import java.util.ArrayList;

/**
 * 栏目的全部节目，bundle: columnId, columnName
 */
public class ColumnActivity extends HomeListActivity implements
		NetConnectionListener {

	private ArrayList<ProgramData> programs = new ArrayList<ProgramData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The "bundle" extra must be present; getBundleExtra returns null without it, and this
		// line throws.
		setTitle(getIntent().getBundleExtra("bundle").getString("columnName"));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void load() {
		new ColumnProgramTask(this, "columnProgramList").execute1(this, programs,
				getIntent().getBundleExtra("bundle").getLong("columnId"));
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		showLoading();
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		// rows is rebuilt from the whole list each time, so repeated loads do not duplicate
		// entries.
		rows.clear();
		for (ProgramData program : programs) {
			rows.add(new String[] { program.pic, program.name, program.updateName });
		}
		showResult(code == 2);
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		// The position indexes programs directly, which holds because onNetEnd builds rows in the
		// same order.
		bundle.putLong("programId", programs.get(position).programId);
		bundle.putString("programName", programs.get(position).name);
		startActivity(new Intent(this, ProgramActivity.class).putExtra("bundle", bundle));
	}
}
