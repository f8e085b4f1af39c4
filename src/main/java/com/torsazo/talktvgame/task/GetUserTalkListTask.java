/*
 * Runs the userTalkList request on a background thread. A JSONRequest makes the request text,
 * NetUtil sends it, and a JSONParser turns the reply into the String result. The listener is told
 * of the start, the end or a cancel under the fixed method name. As with any AsyncTask, a
 * cancelled task reports onCancel instead of onNetEnd.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.os.AsyncTask;

import com.torsazo.talktvgame.net.NetUtil;
import com.torsazo.talktvgame.temp.JSONParser;
import com.torsazo.talktvgame.temp.JSONRequest;
import com.torsazo.talktvgame.temp.NetConnectionListener;

/*
 * 获取说说列表
 */
public class GetUserTalkListTask extends AsyncTask<Object, Void, String>{

	

	private final NetConnectionListener listener;
	private final String method = "userTalkList";
	public GetUserTalkListTask(NetConnectionListener listener){
		super();
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		listener.onNetBegin(method);
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String ret = null;
		Context context = (Context)params[0];
		// params must be Context, JSONRequest, then JSONParser. A null reply leaves the result
		// null without calling the parser.
		JSONRequest request = (JSONRequest)params[1];
		JSONParser parser = (JSONParser)params[2];
		String data = request.make();
        data =  NetUtil.execute(context, data, null);

        if(data!=null)
        	ret = parser.parse(data);
		return ret;
	}

	@Override
	protected void onCancelled() {
		listener.onCancel(method);
		super.onCancelled();
	}

	
	
	@Override
	protected void onPostExecute(String result) {
		try{
			// A NullPointerException from the listener is printed and swallowed, so
			// super.onPostExecute still runs.
			listener.onNetEnd(result,method);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	
}
