/*
 * Checks MainActivity's home page and the list screens it leads to, against the StandIn server
 * started inside each test; tests that never start it cover the failure paths, and tearDown stops
 * it only if it was set. The helpers wait on visible state rather than fixed delays: home() waits
 * for the recommend layout or the error text, and loaded() waits for the progress layout to be
 * gone. Navigation is checked through intents taken with shadowOf(...).getNextStartedActivity(),
 * which are then passed to Robolectric.buildActivity to build the next screen. Several tests
 * detach and reattach a fragment to check that a load finishing while it is detached is run again
 * on attach.
 */
package com.torsazo.talktvgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.activity.ColumnActivity;
import com.torsazo.talktvgame.activity.LeagueActivity;
import com.torsazo.talktvgame.activity.MainActivity;
import com.torsazo.talktvgame.activity.NewsZoneActivity;
import com.torsazo.talktvgame.activity.ProgramActivity;
import com.torsazo.talktvgame.activity.RecommendAppActivity;
import com.torsazo.talktvgame.activity.TeamDetailActivity;
import com.torsazo.talktvgame.activity.WebBrowserActivity;
import com.torsazo.talktvgame.temp.FocusGallery;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private StandInServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** MainActivity opens on the home page; waits until it has loaded. */
	private MainActivity home() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait, so the same helper serves both the loaded case and
				// the no-server error case.
				return main.findViewById(R.id.recommend_layout).getVisibility() == View.VISIBLE
						|| main.findViewById(R.id.err_text).getVisibility() == View.VISIBLE;
			}
		});
		return main;
	}

	/** The list page has loaded; returns its list. */
	private ListView loaded(final Activity a) throws Exception {
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.progressBarLayout).getVisibility() == View.GONE;
			}
		});
		return (ListView) a.findViewById(R.id.listView);
	}

	private static String text(ListView list, int position, int id) {
		// Builds a fresh row from the adapter with no convertView, so the text can be read without
		// laying the list out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent withBundle(Class<?> cls, Bundle bundle) {
		// Arguments travel in the Bundle extra named "bundle", the same key the assertions read
		// from started intents.
		return new Intent().setClassName("com.torsazo.talktvgame", cls.getName()).putExtra(
				"bundle", bundle);
	}

	@Test
	public void homeShowsTheBannerAndColumns() throws Exception {
		server = StandIn.start();
		MainActivity main = home();
		// Expects 5 banner items, the banner title text, and 2 column blocks in contentlayout, the
		// first titled 热门节目.
		assertEquals(5, ((FocusGallery) main.findViewById(R.id.pic_view)).getAdapter().getCount());
		assertEquals("刀塔时刻 第3期",
				((TextView) main.findViewById(R.id.pic_title)).getText().toString());
		ViewGroup columns = (ViewGroup) main.findViewById(R.id.contentlayout);
		assertEquals(2, columns.getChildCount());
		assertEquals("热门节目", ((TextView) columns.getChildAt(0).findViewById(R.id.column_title))
				.getText().toString());
	}

	@Test
	public void bannerTitleAndItemsOpenTheirScreens() throws Exception {
		server = StandIn.start();
		MainActivity main = home();
		FocusGallery gallery = (FocusGallery) main.findViewById(R.id.pic_view);
		// Banner positions 0, 1, 3 and 4 must open program 101, the web browser, zone 7 and the
		// league screen; position 2 is not checked. Each getNextStartedActivity call consumes one
		// intent, so the checks must follow the click order.
		gallery.performItemClick(null, 0, 0);
		Intent program = shadowOf(main).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), program.getComponent().getClassName());
		assertEquals(101, program.getBundleExtra("bundle").getLong("programId"));
		gallery.performItemClick(null, 1, 1);
		assertEquals(WebBrowserActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		gallery.performItemClick(null, 3, 3);
		Intent zone = shadowOf(main).getNextStartedActivity();
		assertEquals(7, zone.getBundleExtra("bundle").getInt("zoneId"));
		gallery.performItemClick(null, 4, 4);
		assertEquals(LeagueActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ViewGroup column = (ViewGroup) ((ViewGroup) main.findViewById(R.id.contentlayout)).getChildAt(1);
		// In the second column block, child 0 must open ColumnActivity with columnId 2, and the
		// item's imageView2 must open program 101.
		column.getChildAt(0).performClick();
		Intent columnIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(ColumnActivity.class.getName(), columnIntent.getComponent().getClassName());
		assertEquals(2, columnIntent.getBundleExtra("bundle").getLong("columnId"));
		column.findViewById(R.id.imageView2).performClick();
		Intent item = shadowOf(main).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(101, item.getBundleExtra("bundle").getLong("programId"));
	}

	@Test
	public void aPullThatStartsOnTheBannerRefreshes() throws Exception {
		server = StandIn.start();
		MainActivity main = home();
		PullToRefreshScrollView ptr = (PullToRefreshScrollView) main.findViewById(R.id.ptrScollView);
		long t = SystemClock.uptimeMillis();
		// A simulated pull: down at y = 10, moves in 50-pixel steps from 60 to 410, then up at
		// 410, a 400-pixel drag in all, after which the view must be refreshing.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 410; y += 50) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
		assertTrue(ptr.isRefreshing());
	}

	@Test
	public void aFailedLoadShowsTheErrorAndATapRetries() throws Exception {
		// No server is running yet, so the first load fails: the error text must be visible and
		// the net_err_tip1 toast shown.
		MainActivity main = home();
		TextView err = (TextView) main.findViewById(R.id.err_text);
		assertEquals(View.VISIBLE, err.getVisibility());
		assertEquals(main.getString(R.string.net_err_tip1), ShadowToast.getTextOfLatestToast());
		server = StandIn.start();
		// The tap on the error text is the retry, now with the server up; afterwards this
		// activity's recommend layout must be visible.
		err.performClick();
		home();
		assertEquals(View.VISIBLE, main.findViewById(R.id.recommend_layout).getVisibility());
	}

	@Test
	public void aPageThatLoadedWhileDetachedLoadsAgainOnAttach() throws Exception {
		server = StandIn.start();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FragmentManager fm = main.getSupportFragmentManager();
		final BaseFragment f = (BaseFragment) fm.findFragmentById(R.id.content_frame);
		// Detaching right after setup lets the first load end with no view; the wait on
		// needLoadData shows the fragment recorded that, and reattaching must then load the page.
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return f.needLoadData;
			}
		});
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.recommend_layout).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void anAppColumnOffersItsSecureDownloadAddressAsIs() throws Exception {
		// Runs without the server: actionOpenApp is called directly with a package that is not
		// installed, and the positive button of the latest dialog is clicked; the started intent
		// must carry the https address unchanged.
		MainActivity main = home();
		RecommendFragment f = (RecommendFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		f.actionOpenApp("com.example.notinstalled", "https://127.0.0.1/files/app/helper.apk", "助手");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Idling runs whatever the button click posted to the main looper before the started
		// intent is read.
		ShadowLooper.idleMainLooper();
		assertEquals("https://127.0.0.1/files/app/helper.apk",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void aHomeItemThatIsAColumnOpensItsPrograms() throws Exception {
		server = StandIn.start();
		MainActivity main = home();
		// 热门节目: one wide item, then rows of two; the last item is a column (pcount > 0)
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.contentlayout))
				.getChildAt(0)).getChildAt(2);
		// rows is the third child of the first column block; its child 1 must open columnId 3, and
		// ColumnActivity built from that intent must list 3 programs.
		rows.getChildAt(1).findViewById(R.id.imageView2).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(3, open.getBundleExtra("bundle").getLong("columnId"));
		ListView list = loaded(Robolectric.buildActivity(ColumnActivity.class, open).setup().get());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("刀塔趣味集锦", text(list, 0, R.id.name));
	}

	@Test
	public void webBrowserLoadsTheUrl() {
		// Needs no server: only the URL handed to the WebView is checked, through its shadow's
		// last loaded URL.
		Intent intent = new Intent().putExtra("url", "http://127.0.0.1/page").putExtra("title", "t");
		WebBrowserActivity a = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1/page",
				shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void newsZoneListsItsNewsAndOpensOne() throws Exception {
		server = StandIn.start();
		Bundle bundle = new Bundle();
		bundle.putInt("zoneId", 7);
		bundle.putString("title", "资讯");
		NewsZoneActivity a = Robolectric.buildActivity(NewsZoneActivity.class,
				withBundle(NewsZoneActivity.class, bundle)).setup().get();
		ListView list = loaded(a);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking position 1 must start a page whose url extra ends in news.html.
		list.performItemClick(null, 1, 1);
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("url").endsWith("news.html"));
	}

	@Test
	public void recommendAppsAreListed() throws Exception {
		server = StandIn.start();
		ListView list = loaded(Robolectric.buildActivity(RecommendAppActivity.class).setup().get());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("刀塔助手", text(list, 0, R.id.name));
	}

	@Test
	public void leagueShowsItsTeamsAndATeamItsDetail() throws Exception {
		server = StandIn.start();
		final LeagueActivity a = Robolectric.buildActivity(LeagueActivity.class).setup().get();
		ListView list = loaded(a);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking league position 1 must bring up a team list under android.R.id.list;
		// teamsShown, reused below, waits until it has more than one row.
		list.performItemClick(null, 1, 1);
		Callable<Boolean> teamsShown = new Callable<Boolean>() {
			public Boolean call() {
				ListView teams = (ListView) a.findViewById(android.R.id.list);
				return teams != null && teams.getAdapter() != null && teams.getAdapter().getCount() > 1;
			}
		};
		StandIn.waitUntil(teamsShown);
		// a load that ends while the list is detached runs again once it is back
		FragmentManager fm = a.getSupportFragmentManager();
		TeamListFragment f = (TeamListFragment) fm.findFragmentByTag("teams");
		// Starts a refresh and takes its private teamListTask before detaching. task.get then
		// blocks for up to 10 s, so the load ends while the fragment is detached, and the 100 ms
		// settle lets its completion run before the fragment is reattached.
		f.onPullDownToRefresh(null);
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(f, "teamListTask");
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		task.get(10, TimeUnit.SECONDS);
		StandIn.settle(100);
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		StandIn.waitUntil(teamsShown);
		ListView teams = (ListView) a.findViewById(android.R.id.list);
		// three teams between the pull-to-refresh list's header and footer rows
		assertEquals(5, teams.getAdapter().getCount());
		// Position 1 is the first team after the header row; its detail screen must show 高校战队1
		// with a follow count of 10.
		teams.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(TeamDetailActivity.class.getName(), detail.getComponent().getClassName());
		ListView shown = loaded(Robolectric.buildActivity(TeamDetailActivity.class, detail).setup().get());
		assertEquals("高校战队1", text(shown, 0, R.id.name));
		assertEquals("10", text(shown, 0, R.id.follow));
	}
}
