/*
 * Common base activity, built on ActionBarSherlock's fragment activity.
 */
package com.torsazo.talktvgame.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BaseActivity extends SherlockFragmentActivity {
}
