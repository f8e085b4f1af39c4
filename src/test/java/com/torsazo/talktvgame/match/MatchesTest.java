/*
 * Drives the match screens end to end under Robolectric against the server returned by
 * StandIn.start(), checking the rows, toasts, dialogs, alarms, notifications and started intents
 * each screen produces. Each test starts its own server, except the error test, which opens a
 * screen with no server first; tearDown stops whichever server is left and resets the shared
 * current user. Lists fill asynchronously, so every check that depends on data first waits through
 * the Screens helpers or StandIn.waitUntil. Some tests stop and restart the server mid-test to
 * exercise the failure paths of loading, refreshing and paging.
 */
package com.torsazo.talktvgame.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torsazo.talktvgame.match.Screens.assertPageWaitsForTheUiThread;
import static com.torsazo.talktvgame.match.Screens.open;
import static com.torsazo.talktvgame.match.Screens.row;
import static com.torsazo.talktvgame.match.Screens.rows;
import static com.torsazo.talktvgame.match.Screens.text;
import static com.torsazo.talktvgame.match.Screens.waitForRows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.activity.EnrollMainActivity;
import com.torsazo.talktvgame.activity.InfoSearchActivity;
import com.torsazo.talktvgame.activity.InfoSearchMoreActivity;
import com.torsazo.talktvgame.activity.JoinedMatchActivity;
import com.torsazo.talktvgame.activity.MainActivity;
import com.torsazo.talktvgame.activity.MatchVideosActivity;
import com.torsazo.talktvgame.activity.PersonInfoActivity;
import com.torsazo.talktvgame.activity.TeamInfoActivity;
import com.torsazo.talktvgame.activity.VideoViewPlayingActivity;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.fragment.RecentMatchFragment;
import com.torsazo.talktvgame.fragment.TeamShowFragmentRefresh;
import com.torsazo.talktvgame.widget.menu.LeftMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest {

	/**
	 * The Robolectric application context, used for intents, system services, resources and the
	 * data directory.
	 */
	private Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Stays null until a test starts a server, and errorAndEmptyLayouts deliberately runs its
	 * first load without one; hence the null check in tearDown.
	 */
	private StandInServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		// The current user is a shared singleton, so a user id set by one test would otherwise
		// carry into the next.
		UserInfo.getCurretnUser().userId = 0;
	}

	/**
	 * The index extra chooses the starting tab of the matches screen: 0 for the showcase, 1 for
	 * live and 2 for recent results, as the tests below use them.
	 */
	private Intent enroll(int index) {
		return new Intent(ctx, EnrollMainActivity.class).putExtra("index", index);
	}

	/**
	 * Selecting the second-to-last position of the wrapped list brings the end of the list into
	 * view, which triggers loading of the next page. For example, a wrapped count of 22 selects
	 * position 20. The settle lets the scroll and any load it starts get under way.
	 */
	private static void scrollToEnd(StickyListHeadersListView list) throws Exception {
		list.getWrappedList().setSelection(list.getWrappedList().getCount() - 2);
		StandIn.settle(100);
	}

	/**
	 * Compares one middle pixel rather than whole bitmaps, so images of different sizes can still
	 * match. An 8x8 bitmap is read at (4, 4).
	 */
	private static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Checks that the player screen was started with a bundle extra named "bundle" holding the
	 * play type and a video path. The path is given as the assertion message, so a failure shows
	 * the actual value.
	 */
	private static void assertPlays(Intent intent, int playType, String path) {
		assertEquals(VideoViewPlayingActivity.class.getName(), intent.getComponent().getClassName());
		Bundle bundle = intent.getBundleExtra("bundle");
		assertEquals(playType, bundle.getInt("playType"));
		assertTrue(bundle.getString("videoPathN"), bundle.getString("videoPathN").endsWith(path));
	}

	/**
	 * Whether the row shows all four stages depends on the menu tap opening the matches screen and
	 * that screen loading its stage lists.
	 */
	@Test
	public void matchesOpenFromTheMenuWithStagesRulesAndOptions() throws Exception {
		server = StandIn.start();
		MainActivity main = open(MainActivity.class, null);
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// Scans the whole menu for the item whose icon is the enroll drawable and clicks it at its
		// own position.
		for (int i = 0; i < menu.getCount(); i++) {
			if (((LeftMenuItem) menu.getItemAtPosition(i)).getRes() == R.drawable.menu_enroll) {
				menu.performItemClick(null, i, i);
			}
		}
		EnrollMainActivity a = open(EnrollMainActivity.class, shadowOf(main).getNextStartedActivity());
		waitForRows(a.findViewById(R.id.enroll_team_show_list), 20);
		// The stage names and ids are static lists filled by the screen. Index 0 is the
		// placeholder prompt with id 0, so the real stages have ids 1 to 3.
		assertEquals("[请选择赛段, 海选赛, 晋级赛, 总决赛]", EnrollMainActivity.stageValues.toString());
		assertEquals("[0, 1, 2, 3]", EnrollMainActivity.stageIds.toString());

		shadowOf(a).clickMenuItem(R.id.action_rules);
		// The rules dialog appears asynchronously, so the test polls for it before reading its
		// message.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("每名选手只能加入一支战队\n"));
		shadowOf(a).clickMenuItem(R.id.action_info_search);
		assertEquals(InfoSearchActivity.class.getName(), shadowOf(a).getNextStartedActivity()
				.getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_joined);
		assertEquals(JoinedMatchActivity.class.getName(), shadowOf(a).getNextStartedActivity()
				.getComponent().getClassName());
	}

	@Test
	public void showcaseLoadsMoreRefreshesAndSearches() throws Exception {
		server = StandIn.start();
		final EnrollMainActivity a = open(EnrollMainActivity.class, enroll(0));
		StickyListHeadersListView list = (StickyListHeadersListView) a
				.findViewById(R.id.enroll_team_show_list);
		waitForRows(list, 20);
		TeamShowFragmentRefresh fragment = (TeamShowFragmentRefresh) a.getSupportFragmentManager()
				.findFragmentById(R.id.enroll_content);
		// a page that fails ends the loading of more
		server.stop();
		// The server is already stopped, so the page requested by this scroll fails.
		scrollToEnd(list);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.errLayout).getVisibility() == View.VISIBLE;
			}
		});
		// The footer is a private field of the list, read by reflection; it must be hidden once a
		// page has failed.
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(list, "footer")).getVisibility());
		server = StandIn.start();
		// Loading more is called directly, because the failed page has hidden the footer that
		// scrolling would otherwise use.
		fragment.onLoadingMore();
		// The background task finishes while the list still holds 20 rows. After the UI thread
		// takes the page there are 23, so this page added 3.
		assertPageWaitsForTheUiThread(fragment, "styleTask", list, 20);
		waitForRows(list, 23);

		// back at the top, pull down past the header's height
		list.getWrappedList().setSelection(1);
		StandIn.settle(100);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		// The pull refreshes the list, which drops back from 23 rows to the first page of 20.
		waitForRows(list, 20);

		// the hardware Enter key searches teams and players by name
		EditText edit = (EditText) a.findViewById(R.id.enroll_search_edit);
		// The search text matches one team and one player, so two rows are expected below.
		edit.setText("01");
		// Sends IME_NULL with an Enter key-down event, the path a hardware keyboard takes rather
		// than the soft keyboard's action button.
		shadowOf(edit).getOnEditorActionListener().onEditorAction(edit, EditorInfo.IME_NULL,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitForRows(list, 2);
		assertEquals("海选战队01", ((TextView) row(list, 0).findViewById(R.id.enroll_info_text))
				.getText());
		assertEquals("海选选手01", ((TextView) row(list, 1).findViewById(R.id.enroll_info_text))
				.getText());
	}

	@Test
	public void liveTabPlaysBooksRemindersAndTheReminderOpensIt() throws Exception {
		server = StandIn.start();
		EnrollMainActivity a = open(EnrollMainActivity.class, enroll(1));
		StickyListHeadersListView list = (StickyListHeadersListView) a
				.findViewById(R.id.enroll_live_stickList);
		waitForRows(list, 3);
		// The header of the first section is built directly from the sticky-header adapter to read
		// its title.
		assertEquals("正在直播", ((TextView) ((StickyListHeadersListView) list).getAdapter()
				.getHeaderView(0, null, list).findViewById(R.id.search_row_title_type)).getText());
		// The first row is playing now; tapping it starts playback with play type 1 on the live
		// stream path.
		row(list, 0).performClick();
		assertPlays(shadowOf(a).getNextStartedActivity(), 1, "/files/video/live.m3u8");

		// Rows 1 and 2 are upcoming; each tap books that match, and each booking schedules one
		// alarm, giving the two checked below.
		row(list, 1).findViewById(R.id.pend_subscription).performClick();
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		row(list, 2).findViewById(R.id.pend_subscription).performClick();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The formatter uses the default time zone, as does the app's scheduling. The earliest
		// alarm belongs to the first booking and fires three minutes before the start time shown
		// later in the notification title.
		assertEquals(f.parse("2030-01-01 19:57").getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);

		// the alarm fires, its notification opens the live tab
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Firing the alarm only delivers its broadcast; the settle lets the receiver post the
		// notification.
		StandIn.settle(100);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("2030-01-01 20:00:00预约时间到了", shadowOf(n).getContentTitle());
		// The notification's content intent is inspected through its saved intent rather than
		// being sent.
		Intent opened = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(EnrollMainActivity.class.getName(), opened.getComponent().getClassName());
		EnrollMainActivity b = open(EnrollMainActivity.class, opened);
		// Navigation index 1 means the reopened screen landed on the live tab.
		assertEquals(1, b.getSupportActionBar().getSelectedNavigationIndex());
		StickyListHeadersListView reopened = (StickyListHeadersListView) b
				.findViewById(R.id.enroll_live_stickList);
		waitForRows(reopened, 3);

		// cancelling the first booking on the reopened tab leaves the second alarm
		row(reopened, 1).findViewById(R.id.pend_subscription).performClick();
		assertEquals("取消预约成功", ShadowToast.getTextOfLatestToast());
		// Only the alarm of the cancelled booking is removed, so the remaining one is the second
		// booking's, which fires a day later.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(f.parse("2030-01-02 19:57").getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
		// the prefs file on disk keeps only the second booking
		String prefs = new String(Files.readAllBytes(new File(ctx.getDataDir(),
				"shared_prefs/player_0.xml").toPath()), "UTF-8");
		// Reads the raw XML of the player_0 preferences to check that value 12 is still stored and
		// value 11 has been removed.
		assertTrue(prefs, prefs.contains(">12<") && !prefs.contains(">11<"));
	}

	@Test
	public void recentResultsPageSearchAndOpenAMatchsVideos() throws Exception {
		server = StandIn.start();
		EnrollMainActivity a = open(EnrollMainActivity.class, enroll(2));
		final PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.recent_list);
		ListView list = ptr.getRefreshableView();
		RecentMatchFragment fragment = (RecentMatchFragment) a.getSupportFragmentManager()
				.findFragmentById(R.id.enroll_content);
		waitForRows(list, 20);
		assertEquals("TalkTV刀塔杯", text(a, R.id.header_match_name));
		// Pull-up is invoked on the fragment directly rather than through a gesture.
		fragment.onPullUpToRefresh(ptr);
		assertPageWaitsForTheUiThread(fragment, "recentTask", list, 20);
		// 20 rows became 22, so the second page held 2 matches.
		waitForRows(list, 22);
		// a page that brings nothing new turns pulling up off
		fragment.onPullUpToRefresh(ptr);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ptr.getMode() == PullToRefreshBase.Mode.PULL_FROM_START;
			}
		});
		// A pull-down reloads the first page of 20 and turns pulling up back on, restoring mode
		// BOTH.
		fragment.onPullDownToRefresh(ptr);
		waitForRows(list, 20);
		assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());

		((EditText) a.findViewById(R.id.enroll_search_edit)).setText("远古");
		a.findViewById(R.id.enroll_search_img).performClick();
		waitForRows(list, 2);
		// Item-click positions include the list's header views, so the header count is added to
		// reach data rows.
		int headers = list.getHeaderViewsCount();
		// The second result has no videos, which shows a toast instead of opening a screen.
		list.performItemClick(null, headers + 1, 1);
		assertEquals("暂无视频", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, headers, 0);
		Intent videos = shadowOf(a).getNextStartedActivity();
		// The first result opens the video screen with its match id 1.
		assertEquals(1, videos.getIntExtra("id", 0));

		MatchVideosActivity v = open(MatchVideosActivity.class, videos);
		StickyListHeadersListView videoList = (StickyListHeadersListView) v
				.findViewById(R.id.match_video_list);
		waitForRows(videoList, 1);
		assertEquals("00:40:00", ((TextView) row(videoList, 0).findViewById(R.id.match_video_time))
				.getText());
		row(videoList, 0).performClick();
		// A recorded video plays with play type 2, unlike the live play type 1 above.
		assertPlays(shadowOf(v).getNextStartedActivity(), 2, "/files/video/e3001.mp4");
	}

	@Test
	public void teamsAndPlayersByKeywordAndByStageWithMore() throws Exception {
		server = StandIn.start();
		InfoSearchActivity a = open(InfoSearchActivity.class, new Intent(ctx, InfoSearchActivity.class));
		StickyListHeadersListView list = (StickyListHeadersListView) a.findViewById(R.id.enroll_info_list);
		// players: 20 of stage 1's 22, and stage 2's three
		waitForRows(list, 23);
		// Switches the results from players to teams; 22 rows are 20 teams of the first stage plus
		// 2 of the second, whose header sits at position 20.
		a.findViewById(R.id.myteam_zhanji).performClick();
		waitForRows(list, 22);
		assertEquals("晋级赛", ((TextView) list.getAdapter().getHeaderView(20, null, list)
				.findViewById(R.id.search_row_title_type)).getText());
		row(list, 0).performClick();
		// Tapping a team row opens its page with the team id.
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("teamId", 0));

		// The more link in the first section's header opens the full list for that stage, passed
		// by name.
		list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.search_row_title_more)
				.performClick();
		Intent more = shadowOf(a).getNextStartedActivity();
		assertEquals("海选赛", more.getStringExtra("stage"));
		InfoSearchMoreActivity m = open(InfoSearchMoreActivity.class, more);
		StickyListHeadersListView moreList = (StickyListHeadersListView) m
				.findViewById(R.id.enroll_info_list);
		waitForRows(moreList, 20);
		// Scrolling to the end loads one more team, and its text is checked at position 20.
		scrollToEnd(moreList);
		waitForRows(moreList, 21);
		assertEquals("海选战队20    缺4人", ((TextView) row(moreList, 20).findViewById(R.id.enroll_info_text))
				.getText());

		// a team without a logo shows the team placeholder
		((EditText) a.findViewById(R.id.enroll_search_edit)).setText("无名");
		a.findViewById(R.id.enroll_search_img).performClick();
		waitForRows(list, 1);
		View team = row(list, 0);
		assertEquals("无名战队    缺4人", ((TextView) team.findViewById(R.id.enroll_info_text)).getText());
		// The placeholder is identified by comparing the centre pixel of the shown bitmap with the
		// centre pixel of the decoded default team drawable.
		assertEquals(centre(BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.enroll_team_default)), centre(((BitmapDrawable) ((ImageView) team
				.findViewById(R.id.enroll_info_header_img)).getDrawable()).getBitmap()));
	}

	@Test
	public void joinedMatchesAndTheTeamAndPlayerPages() throws Exception {
		server = StandIn.start();
		// The joined list is fetched for the current user, so the id has to be set before the
		// screen opens.
		UserInfo.getCurretnUser().userId = 101;
		JoinedMatchActivity j = open(JoinedMatchActivity.class, new Intent(ctx, JoinedMatchActivity.class));
		ListView joined = ((PullToRefreshListView) j.findViewById(R.id.ptrListView)).getRefreshableView();
		waitForRows(joined, 1);
		// The tap target inside the row is the selector view; it opens the player's card.
		row(joined, 0).findViewById(R.id.selectorView).performClick();
		Intent person = shadowOf(j).getNextStartedActivity();
		assertEquals(1, person.getIntExtra("playerId", 0));

		PersonInfoActivity p = open(PersonInfoActivity.class, person);
		// The player's page fills its players list too, so waiting for its 2 rows ensures the page
		// data has arrived.
		waitForRows(p.findViewById(R.id.info_players), 2);
		assertEquals("风行者", text(p, R.id.info_name));
		assertEquals(2, rows(p.findViewById(R.id.info_records)).getCount());

		TeamInfoActivity t = open(TeamInfoActivity.class, new Intent(ctx, TeamInfoActivity.class)
				.putExtra("teamId", 1));
		ListView players = (ListView) t.findViewById(R.id.info_players);
		waitForRows(players, 2);
		assertEquals("远古遗迹", text(t, R.id.info_name));
		// A player row shows the nickname followed by the positions joined with commas.
		assertEquals("风行者  1号位,2号位", ((TextView) row(players, 0).findViewById(R.id.player_item_text))
				.getText());
		ListView records = (ListView) t.findViewById(R.id.info_records);
		assertEquals(2, rows(records).getCount());
		// A record row opens the videos of its match, id 1.
		row(records, 0).performClick();
		assertEquals(1, shadowOf(t).getNextStartedActivity().getIntExtra("id", 0));
	}

	@Test
	public void errorAndEmptyLayouts() throws Exception {
		// No server has been started yet, so the team page's first load fails.
		final TeamInfoActivity t = open(TeamInfoActivity.class, new Intent(ctx,
				TeamInfoActivity.class).putExtra("teamId", 1));
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return t.findViewById(R.id.err_text).getVisibility() == View.VISIBLE;
			}
		});
		// The error view shows the app's standard loading-error string.
		assertEquals(ctx.getString(R.string.loading_err_text), text(t, R.id.err_text));

		server = StandIn.start();
		// Tapping the error text retries the load, which now succeeds against the new server.
		t.findViewById(R.id.err_text).performClick();
		waitForRows(t.findViewById(R.id.info_players), 2);
		final EnrollMainActivity a = open(EnrollMainActivity.class, enroll(2));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.recent_list);
		ListView list = ptr.getRefreshableView();
		RecentMatchFragment fragment = (RecentMatchFragment) a.getSupportFragmentManager()
				.findFragmentById(R.id.enroll_content);
		waitForRows(list, 20);
		// Checked several times below, so it is built once.
		Callable<Boolean> errShown = new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.errLayout).getVisibility() == View.VISIBLE;
			}
		};
		// a refresh that fails keeps the rows: they open, and the next page joins them
		server.stop();
		fragment.onPullDownToRefresh(ptr);
		StandIn.waitUntil(errShown);
		// The first data row still opens match 1 after the refresh failed.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));
		server = StandIn.start();
		// The next page appends to the kept 20 rows, giving 22.
		fragment.onPullUpToRefresh(ptr);
		waitForRows(list, 22);

		((EditText) a.findViewById(R.id.enroll_search_edit)).setText("不存在");
		a.findViewById(R.id.enroll_search_img).performClick();
		// A search with no results shows the error layout with the no-data text.
		StandIn.waitUntil(errShown);
		assertEquals("暂无数据", text(a, R.id.err_text));
		// a row left under the text still opens its videos
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));
	}
}
