package com.torsazo.talktvgame.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private StandInServer server;

	@After
	public void tearDown() {
		// server is null when the test has already stopped it, as the last test does.
		if (server != null) {
			server.stop();
		}
		// Results live on the UserInfo current user, which outlives the activity, so they are
		// cleared to keep one test's results out of the next.
		UserInfo.getCurretnUser().searchProgramList = null;
		UserInfo.getCurretnUser().searchSubList = null;
	}

	/** SearchActivity as MainActivity's search item opens it. */
	private static SearchActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_search);
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// the keyword field has the focus while one types
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.ps_search_edit));
		return a;
	}

	/** Types {@code key}, searches from the keyboard and waits for the answer. */
	private static void search(SearchActivity a, String key) throws Exception {
		TextView input = (TextView) a.findViewById(R.id.ps_search_edit);
		input.setText(key);
		// IME_ACTION_SEARCH goes down the same path as the keyboard's search key.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A search counts as done once progressBarLayout hides, which also happens when the search
		// fails, as the last test relies on.
		waitShown(a.findViewById(R.id.progressBarLayout), View.GONE);
	}

	private static void waitShown(final View v, final int visibility) throws Exception {
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return v.getVisibility() == visibility;
			}
		});
	}

	/** The texts of the views with {@code id} under {@code v}, in order. */
	private static List<String> texts(View v, int id, List<String> found) {
		// Walks the tree depth first, so texts come in layout order. Only visible views count, and
		// every matching view must be a TextView.
		if (v.getId() == id && v.getVisibility() == View.VISIBLE) {
			found.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), id, found);
		}
		return found;
	}

	private static List<String> names(SearchActivity a) throws Exception {
		// Lets pending list updates land before the names are read.
		StandIn.settle(100);
		return texts(a.findViewById(R.id.listView), R.id.name, new ArrayList<String>());
	}

	private static int rows(ListView list) {
		// getCount includes header and footer views, such as the pull-to-refresh header, so they
		// are subtracted to leave the data rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void hotWordsShowAndTwoKeywordsGiveDifferentResults() throws Exception {
		server = StandIn.start();
		SearchActivity a = open();
		final GridView hot = (GridView) a.findViewById(R.id.ps_hot_key_grid);
		// Hot words load in the background; the grid becomes visible once they arrive.
		waitShown(hot, View.VISIBLE);
		StandIn.settle(100);
		assertEquals("[刀塔, 教学, 联赛, 幻影刺客]",
				texts(hot, R.id.name, new ArrayList<String>()).toString());
		// a hot word searches at once
		hot.performItemClick(hot.getChildAt(1), 1, 1);
		waitShown(a.findViewById(R.id.progressBarLayout), View.GONE);
		assertEquals("[英雄教学, 英雄教学 幻影刺客, 英雄教学 水晶室女]", names(a).toString());
		assertEquals(View.GONE, a.findViewById(R.id.ps_hot_key).getVisibility());
		search(a, "联赛");
		assertEquals("[职业联赛回顾, 联赛回顾 决赛]", names(a).toString());
	}

	@Test
	public void aResultOpensItsProgramAndMorePages() throws Exception {
		server = StandIn.start();
		SearchActivity a = open();
		search(a, "刀塔");
		StickyListHeadersListView list = (StickyListHeadersListView) a.findViewById(R.id.listView);
		// 刀塔 gives 13 adapter rows: ten programs, then videos, as the click at position 10 shows.
		assertEquals(13, list.getAdapter().getCount());
		// Clicks go through the wrapped ListView with a null view; position 0 is program 101,
		// 刀塔时刻.
		list.getWrappedList().performItemClick(null, 0, 0);
		Intent program = shadowOf(a).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), program.getComponent().getClassName());
		assertEquals(101, program.getBundleExtra("bundle").getLong("programId"));
		assertEquals("刀塔时刻", program.getBundleExtra("bundle").getString("programName"));
		// rows after the ten programs are videos, played at once
		list.getWrappedList().performItemClick(null, 10, 10);
		assertEquals(VideoViewPlayingActivity.class.getName(), shadowOf(a)
				.getNextStartedActivity().getComponent().getClassName());

		// ten programs fill the first page, so their header offers more
		View more = a.findViewById(R.id.search_row_title_more);
		assertEquals("[节目]", texts((View) more.getParent(), R.id.search_row_title_type,
				new ArrayList<String>()).toString());
		assertEquals(View.VISIBLE, more.getVisibility());
		((View) more.getParent()).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals("刀塔", open.getStringExtra("key"));
		assertEquals(SearchActivity.TYPE_PROGRAM, open.getIntExtra("type", 0));

		MoreResultActivity moreResults = Robolectric.buildActivity(MoreResultActivity.class, open)
				.setup().get();
		final PullToRefreshListView ptr = (PullToRefreshListView) moreResults
				.findViewById(R.id.ptrListView);
		final ListView inner = ptr.getRefreshableView();
		// MoreResultActivity loads its own first page of ten rows.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(inner) == 10;
			}
		});
		// a pull up at the end of the list
		moreResults.onRefresh(ptr);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(inner) == 11;
			}
		});
		assertEquals(Mode.DISABLED, ptr.getMode());
		// a row opens its program (row 0 is the list's header)
		inner.performItemClick(null, 1, 1);
		Intent program2 = shadowOf(moreResults).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), program2.getComponent().getClassName());
		assertEquals(101, program2.getBundleExtra("bundle").getLong("programId"));

		// the videos' more results: a row plays its video
		open.putExtra("type", SearchActivity.TYPE_SUB);
		moreResults = Robolectric.buildActivity(MoreResultActivity.class, open).setup().get();
		final ListView videos = ((PullToRefreshListView) moreResults.findViewById(R.id.ptrListView))
				.getRefreshableView();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(videos) == 3;
			}
		});
		videos.performItemClick(null, 1, 1);
		assertEquals(VideoViewPlayingActivity.class.getName(), shadowOf(moreResults)
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyKeywordToastsAndNoMatchShowsTheEmptyText() throws Exception {
		server = StandIn.start();
		SearchActivity a = open();
		// action_commit with an empty field toasts input_keyword without searching.
		shadowOf(a).clickMenuItem(R.id.action_commit);
		assertEquals(a.getString(R.string.input_keyword), ShadowToast.getTextOfLatestToast());
		search(a, "没有这个节目");
		assertEquals(a.getString(R.string.empty_search), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_empty).getVisibility());
		// With the server stopped, the request fails, the progress bar still hides, and
		// search_failed is toasted; server is nulled so tearDown does not stop it again.
		server.stop();
		server = null;
		search(a, "刀塔");
		assertEquals(a.getString(R.string.search_failed), ShadowToast.getTextOfLatestToast());
	}
}
