package com.torsazo.talktvgame.match;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.StandIn;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Opens screens and reads their lists, for the match and team tests. */
class Screens {

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The adapter behind a list, without the list's own header and footer rows. */
	static ListAdapter rows(View list) {
		ListAdapter a = list instanceof StickyListHeadersListView ? ((StickyListHeadersListView) list)
				.getAdapter() : ((ListView) list).getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/**
	 * Waits until the list shows {@code count} rows. Tasks fill the lists before they end, so
	 * the looper runs a little longer for the task's end to reach the screen.
	 */
	static void waitForRows(final View list, final int count) throws Exception {
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) != null && rows(list).getCount() == count;
			}
		});
		StandIn.settle(100);
	}

	/**
	 * Waits for the load-more task in {@code taskField} to finish in the background, and checks
	 * that the list still shows {@code count} rows until the UI thread takes the page.
	 */
	static void assertPageWaitsForTheUiThread(Object fragment, String taskField, View list,
			int count) throws Exception {
		((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(fragment, taskField)).get(10,
				TimeUnit.SECONDS);
		assertEquals(count, rows(list).getCount());
	}

	static View row(View list, int position) {
		ListView parent = list instanceof ListView ? (ListView) list
				: ((StickyListHeadersListView) list).getWrappedList();
		return rows(list).getView(position, null, parent);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
