/*
 * Lets fragments in this package extend the shared base fragment class.
 */
package com.torsazo.offlinecache.fragment;

public abstract class BaseFragment extends
		com.torsazo.talktvgame.fragment.BaseFragment {
}
