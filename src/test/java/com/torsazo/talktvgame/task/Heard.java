package com.torsazo.talktvgame.task;

import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.concurrent.Callable;

/** A listener that records what a task reported, and runs a task to its end. */
public class Heard implements NetConnectionListener {
	public String began;
	public Integer code;
	public String msg;

	public void onNetBegin(String method, boolean isLoadMore) {
		began = method;
	}

	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		this.code = code;
		this.msg = msg;
	}

	public void onCancel(String method, boolean isLoadMore) {
	}

	/** Starts the task as the screens do and returns the code onNetEnd got. */
	public int run(BaseTask<?> task, Object... params) throws Exception {
		code = null;
		task.execute1(params);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return code != null;
			}
		});
		return code;
	}
}
