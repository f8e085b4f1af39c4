/*
 * Seeds the play history through AccessProgram.save with two plays, opens MainActivity, taps row 2
 * of the left menu and checks the history list placed in the content frame. Tests cover ordering
 * and opening a program, playing a cached download through LocalServerService, the empty state
 * turning into a list after a save, and deleting in edit mode. tearDown clears the static
 * AccessDownload instance, so the next test's getInstance builds a new one.
 */
package com.torsazo.talktvgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.lighthttpserver.service.LocalServerService;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.activity.MainActivity;
import com.torsazo.talktvgame.activity.ProgramActivity;
import com.torsazo.talktvgame.dao.AccessProgram;
import com.torsazo.talktvgame.entity.HistoryProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryFragmentTest {

	/**
	 * Built on the application context; the same object saves rows, reads them back and runs the
	 * transaction in the empty-history test.
	 */
	private AccessProgram access = new AccessProgram(RuntimeEnvironment.getApplication());
	private MainActivity main;
	private ListView list;

	/** two plays as the player saves them, then the history row of the start menu */
	@Before
	public void setUp() {
		save(101, 1002, "刀塔时刻", "刀塔时刻 第2期", "e1002.mp4", 5);
		save(102, 2001, "英雄教学", "英雄教学 幻影刺客", "e2001.mp4", 7);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// Idling lets the work posted by the menu click run before listView is looked up.
		shadowOf(menu).performItemClick(2);
		ShadowLooper.idleMainLooper();
		list = (ListView) main.findViewById(R.id.listView);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(AccessDownload.class, "instance", null);
	}

	/**
	 * Ids are stored as strings, and videoPathN points at the named file under StandIn.video.
	 */
	private void save(int id, int psId, String name, String intro, String file, int position) {
		HistoryProgram p = new HistoryProgram();
		p.id = String.valueOf(id);
		p.psId = String.valueOf(psId);
		p.programName = name;
		p.programIntro = intro;
		p.videoPathN = StandIn.video(file);
		p.dbPosition = position;
		access.save(p);
	}

	private String rowText(int row, int id) {
		// Measuring and laying out in a 320x400 frame makes the list create its child rows, so
		// getChildAt(row) returns a real row.
		list.measure(0, 0);
		list.layout(0, 0, 320, 400);
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheNewestFirstAndOpensTheProgram() {
		// Program 102, saved second, must come first: row 0 shows its name, row 1 shows program
		// 101's intro, and clicking row 1 opens program 101.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("英雄教学", rowText(0, R.id.name));
		assertEquals("刀塔时刻 第2期", rowText(1, R.id.intro));
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(101L, opened.getBundleExtra("bundle").getLong("programId"));
		assertEquals("刀塔时刻", opened.getBundleExtra("bundle").getString("programName"));
	}

	@Test
	public void aCachedRowPlaysItsFileThroughTheLocalServer() {
		DownloadInfo cached = new DownloadInfo();
		cached.programId = 101;
		cached.subProgramId = 1002;
		// A download record for program 101, episode 1002, the same pair as history row 1, with
		// state 2 and a localhost fileLocation.
		cached.state = 2;
		cached.fileLocation = "http://localhost:38348/TVFan/cache/101_1002/game.flv";
		AccessDownload.getInstance(main).save(cached);
		// Called only for its layout, so row 1 exists before its play button is clicked.
		rowText(1, R.id.name);
		list.getChildAt(1).findViewById(R.id.play).performClick();
		// Expects LocalServerService to be started, then a player intent carrying the localhost
		// fileLocation unchanged as videoPathN, with playType 3.
		assertEquals(LocalServerService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		Intent played = shadowOf(main).getNextStartedActivity();
		assertEquals(cached.fileLocation, played.getBundleExtra("bundle").getString("videoPathN"));
		assertEquals(3, played.getBundleExtra("bundle").getInt("playType"));
	}

	@Test
	public void aPlayAfterAnEmptyHistoryShowsOnReturn() {
		// A second MainActivity built on an emptied table opens its history page with
		// nohistorytext visible.
		access.deleteAll();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf((ListView) c.get().findViewById(R.id.left_menu)).performItemClick(2);
		ShadowLooper.idleMainLooper();
		View empty = c.get().findViewById(R.id.nohistorytext);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// a play saved inside a transaction is kept when it ends
		access.beginTransaction();
		save(101, 1002, "刀塔时刻", "刀塔时刻 第2期", "e1002.mp4", 5);
		access.setTransactionSuccessful();
		access.endTransaction();
		// Pause then resume is what must reload the page: one row appears and the empty text is
		// hidden.
		c.pause().resume();
		assertEquals(1, ((ListView) c.get().findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void editModeDeletesTheCheckedRowsAndClearsAll() {
		// the action bar shows 编辑 as soon as the history does
		assertNotNull(main.getWindow().getDecorView().findViewById(R.id.history_edit));
		shadowOf(main).clickMenuItem(R.id.history_edit);
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_layout).getVisibility());
		Button all = (Button) main.findViewById(R.id.viewPager_bottom_menu_all);
		View delete = main.findViewById(R.id.viewPager_bottom_menu_delete);

		// Delete with nothing checked only shows history_delete_hint. With row 0 checked (program
		// 102) it must leave only the 刀塔时刻 row, both in the list and in the table.
		delete.performClick();
		assertEquals(main.getString(R.string.history_delete_hint), ShadowToast.getTextOfLatestToast());
		shadowOf(list).performItemClick(0);
		delete.performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, access.findAll().size());
		assertEquals("刀塔时刻", access.findAll().get(0).name);

		// The all button must relabel itself cancel_all1; delete then empties the table and brings
		// back nohistorytext.
		all.performClick();
		assertEquals(main.getString(R.string.cancel_all1), all.getText().toString());
		delete.performClick();
		assertEquals(0, access.findAll().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.nohistorytext).getVisibility());
	}
}
