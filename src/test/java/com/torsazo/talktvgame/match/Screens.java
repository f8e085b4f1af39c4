package com.torsazo.talktvgame.match;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.StandIn;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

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

	static View row(View list, int position) {
		ListView parent = list instanceof ListView ? (ListView) list
				: ((StickyListHeadersListView) list).getWrappedList();
		return rows(list).getView(position, null, parent);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
