/*
 * Covers the shake list, the shake detail with its prize contact upload, the info upload form, the
 * equipment shop and the hero list task, mostly against the StandIn server; tests that leave it
 * unstarted exercise failures. open() taps the left menu row whose LeftMenuItem name equals a
 * string resource. rows() and shown() build Callables for StandIn.waitUntil that poll the data row
 * count or a visibility. The last test calls Heard.run with GetDotaShopListTask directly and puts
 * its own HttpServer on StandIn.port() for a while to answer an error.
 */
package com.torsazo.talktvgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.activity.EquipDetailActivity;
import com.torsazo.talktvgame.activity.InfoUploadActivity;
import com.torsazo.talktvgame.activity.MainActivity;
import com.torsazo.talktvgame.activity.ShakeDetailActivity;
import com.torsazo.talktvgame.entity.HerosAttributeData;
import com.torsazo.talktvgame.task.GetDotaShopListTask;
import com.torsazo.talktvgame.task.Heard;
import com.torsazo.talktvgame.widget.menu.LeftMenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShakeAndEquipTest {

	private Context ctx = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** MainActivity with the menu row named {@code name} tapped; its fragment is in the content frame. */
	private static MainActivity open(int name) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// Every item whose name equals the resource text is clicked; with no match, the content
		// frame keeps what MainActivity showed first.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (main.getString(name).equals(((LeftMenuItem) menu.getAdapter().getItem(i)).getName())) {
				menu.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static View content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	private static Callable<Boolean> rows(final ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Counts data rows only: header and footer views are subtracted from getCount().
				return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
			}
		};
	}

	private static Callable<Boolean> shown(final View v, final int visibility) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return v.getVisibility() == visibility;
			}
		};
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void shakeListLoadsRefreshesAndLoadsMore() throws Exception {
		server = StandIn.start();
		MainActivity main = open(R.string.menu_shake);
		ShakeListFragment f = (ShakeListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		PullToRefreshListView ptr = (PullToRefreshListView) f.getView().findViewById(R.id.ptrListView);
		// The first page must hold 20 rows with Mode.BOTH. A pull up must add 5 for 25 and switch
		// to PULL_FROM_START, and a pull down must reload 20 and restore BOTH.
		StandIn.waitUntil(rows(ptr.getRefreshableView(), 20));
		assertEquals(Mode.BOTH, ptr.getMode());
		f.onPullUpToRefresh(ptr);
		StandIn.waitUntil(rows(ptr.getRefreshableView(), 25));
		// a short page ends the list
		assertEquals(Mode.PULL_FROM_START, ptr.getMode());
		f.onPullDownToRefresh(ptr);
		StandIn.waitUntil(rows(ptr.getRefreshableView(), 20));
		assertEquals(Mode.BOTH, ptr.getMode());

		// a load that ends while the list is detached runs again once it is back
		f.onPullDownToRefresh(ptr);
		// The private shakeListTask is read right after the refresh starts; task.get blocks until
		// it ends while detached, and the 100 ms settle lets its completion run before
		// reattaching.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(f, "shakeListTask");
		main.getSupportFragmentManager().beginTransaction().detach(f).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		task.get(10, TimeUnit.SECONDS);
		StandIn.settle(100);
		main.getSupportFragmentManager().beginTransaction().attach(f).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// Looked up again because reattaching a detached fragment creates its view anew.
		ptr = (PullToRefreshListView) f.getView().findViewById(R.id.ptrListView);
		StandIn.waitUntil(rows(ptr.getRefreshableView(), 20));
	}

	@Test
	public void openAShakeAndUploadThePrizeContact() throws Exception {
		server = StandIn.start();
		MainActivity main = open(R.string.menu_shake);
		ListView list = ((PullToRefreshListView) content(main).findViewById(R.id.ptrListView))
				.getRefreshableView();
		StandIn.waitUntil(rows(list, 20));
		// row 0 is the pull header
		list.performItemClick(null, 1, 0);
		ShakeDetailActivity detail = Robolectric.buildActivity(ShakeDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		View upload = detail.findViewById(R.id.upload);
		// The upload button becoming visible marks the end of the detail load, after which title,
		// intro and prize are checked.
		StandIn.waitUntil(shown(upload, View.VISIBLE));
		assertEquals("摇一摇第1期", detail.getTitle());
		assertEquals("摇一摇赢取第1期奖品", text(detail, R.id.intro));
		assertEquals(detail.getString(R.string.shake_prize, "刀塔T恤"), text(detail, R.id.prize));

		upload.performClick();
		// The upload starts the form for a result, and its intent is used to build
		// InfoUploadActivity on its own.
		ShadowActivity.IntentForResult form = shadowOf(detail).getNextStartedActivityForResult();
		InfoUploadActivity info = Robolectric.buildActivity(InfoUploadActivity.class, form.intent)
				.setup().get();
		((TextView) info.findViewById(R.id.name)).setText("张三");
		((TextView) info.findViewById(R.id.contacnt)).setText("13800000000");
		shadowOf(info).setCurrentFocus(info.findViewById(R.id.contacnt));
		shadowOf(info).clickMenuItem(R.id.action_commit);
		// Waits for any toast, then requires the success tip, a finishing form and RESULT_OK.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(info.getString(R.string.info_upload_success_tip),
				ShadowToast.getTextOfLatestToast());
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

		// The form was built separately, so its result is passed to the detail by hand; then the
		// upload button must hide and the prize text switch to shake_prize_submitted.
		shadowOf(detail).receiveResult(form.intent, Activity.RESULT_OK, null);
		StandIn.waitUntil(shown(upload, View.GONE));
		assertEquals(detail.getString(R.string.shake_prize_submitted, "刀塔T恤"),
				text(detail, R.id.prize));
	}

	@Test
	public void infoUploadNeedsBothFieldsAndKeepsThemOnFailureOrCancel() throws Exception {
		// Runs without a server at first; commit must ask for the name first, then for the
		// contact.
		Bundle bundle = new Bundle();
		bundle.putInt("id", 2);
		ActivityController<InfoUploadActivity> c = Robolectric.buildActivity(
				InfoUploadActivity.class, new Intent(ctx, InfoUploadActivity.class)
						.putExtra("bundle", bundle)).setup();
		InfoUploadActivity info = c.get();
		shadowOf(info).clickMenuItem(R.id.action_commit);
		assertEquals(info.getString(R.string.tip_edit_name), ShadowToast.getTextOfLatestToast());
		((TextView) info.findViewById(R.id.name)).setText("张三");
		// the typed name survives a rotation
		info = c.recreate().get();
		assertEquals("张三", text(info, R.id.name));
		shadowOf(info).clickMenuItem(R.id.action_commit);
		assertEquals(info.getString(R.string.tip_edit_contact), ShadowToast.getTextOfLatestToast());

		// the stand-in is down: the send fails and the form stays
		((TextView) info.findViewById(R.id.contacnt)).setText("13800000000");
		shadowOf(info).setCurrentFocus(info.findViewById(R.id.contacnt));
		shadowOf(info).clickMenuItem(R.id.action_commit);
		View overlay = info.findViewById(R.id.communication_bg);
		// The communication_bg overlay hides once the failed send ends; the submit_failed toast
		// and an unfinished activity show the form stayed.
		StandIn.waitUntil(shown(overlay, View.GONE));
		assertEquals(info.getString(R.string.submit_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());

		// tapping the overlay cancels a send that would succeed
		server = StandIn.start();
		shadowOf(info).clickMenuItem(R.id.action_commit);
		// Right after commit the overlay must be visible, and a click must hide it at once; 500 ms
		// later the latest toast must be submit_failed and the form still open.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		StandIn.settle(500);
		assertEquals(info.getString(R.string.submit_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
	}

	@Test
	public void shopListsItsGroupsAndItemsAndAnItemOpensItsDetail() throws Exception {
		server = StandIn.start();
		MainActivity main = open(R.string.menu_equip);
		final ExpandableListView list = (ExpandableListView) content(main).findViewById(R.id.listView);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter() != null;
			}
		});
		// Two groups are expected, and after a 100 ms settle both must be expanded.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		StandIn.settle(100);
		assertTrue(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));
		// group 0 holds 3 items in one row of 4 cells, the last cell a blank filler
		ViewGroup row = (ViewGroup) list.getChildAt(1);
		assertEquals(4, row.getChildCount());
		assertEquals(View.INVISIBLE, row.getChildAt(3).getVisibility());
		// Cell 1 of that row must open the detail of item id 12.
		row.getChildAt(1).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(12, open.getIntExtra("id", 0));

		final EquipDetailActivity detail = Robolectric.buildActivity(EquipDetailActivity.class, open)
				.setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(detail, R.id.intro).length() > 0;
			}
		});
		assertEquals("力量手套", detail.getTitle());
		assertEquals("+3 力量", text(detail, R.id.intro));
		// The price text must equal equip_price formatted with 150.
		assertEquals(detail.getString(R.string.equip_price, 150), text(detail, R.id.price));
	}

	@Test
	public void heroListComesFromTheStandInThenFromTheDiskCache() throws Exception {
		server = StandIn.start();
		Heard heard = new Heard();
		ArrayList<HerosAttributeData> heroes = new ArrayList<HerosAttributeData>();
		// With the server up, run must return 2 and fill heroes, whose first group starts with 斧王.
		assertEquals(2, heard.run(new GetDotaShopListTask(heard, "getDotaShopList"), ctx, 1, heroes));
		assertEquals("斧王", heroes.get(0).heros.get(0).name);
		server.stop();
		server = null;
		// a server answering an error leaves the good copy in the cache
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", StandIn.port()), 0);
		busy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = "{\"code\":1,\"msg\":\"busy\"}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		busy.start();
		try {
			assertEquals(4, heard.run(new GetDotaShopListTask(heard, "getDotaShopList"), ctx, 1, heroes));
		} finally {
			// Stopped with no delay inside finally, so the port is released even when the
			// assertion fails.
			busy.stop(0);
		}
		// No server is running now: run on a new list must still return 2 and fill two groups, the
		// second starting with 幻影刺客.
		heroes = new ArrayList<HerosAttributeData>();
		assertEquals(2, heard.run(new GetDotaShopListTask(heard, "getDotaShopList"), ctx, 1, heroes));
		assertEquals(2, heroes.size());
		assertEquals("幻影刺客", heroes.get(1).heros.get(0).name);
		// a column never fetched has nothing cached
		assertEquals(3, heard.run(new GetDotaShopListTask(heard, "getDotaShopList"), ctx, 2,
				new ArrayList<HerosAttributeData>()));
	}
}
