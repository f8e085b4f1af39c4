/*
 * Builds MainActivity under Robolectric and checks that its left menu list holds ten rows, the
 * first named by the menu_video string.
 */
package com.torsazo.talktvgame.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.widget.menu.LeftMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheMenu() {
		// setup() runs create, start and resume, so the menu adapter is filled before the test
		// reads it.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) a.findViewById(R.id.left_menu);
		assertEquals(10, menu.getAdapter().getCount());
		assertEquals(a.getString(R.string.menu_video),
				((LeftMenuItem) menu.getAdapter().getItem(0)).getName());
	}
}
