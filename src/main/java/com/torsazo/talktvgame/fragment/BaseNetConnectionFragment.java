/*
 * A fragment base that must also handle the network callbacks sent by tasks.
 */
package com.torsazo.talktvgame.fragment;

import com.torsazo.talktvgame.net.NetConnectionListener;

public abstract class BaseNetConnectionFragment extends BaseFragment implements
		NetConnectionListener {
}
