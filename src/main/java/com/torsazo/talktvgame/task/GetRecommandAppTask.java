/*
 * Runs the recommendAppList request on a background thread. RecommendAppRequest makes the request
 * text, NetUtil sends it, and RecommendAppParser turns the reply into the String result. The
 * listener is told of the start, the end or a cancel under the fixed method name. As with any
 * AsyncTask, a cancelled task reports onCancel instead of onNetEnd.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.os.AsyncTask;

import com.torsazo.talktvgame.net.NetUtil;
import com.torsazo.talktvgame.temp.NetConnectionListener;
import com.torsazo.talktvgame.temp.RecommendAppParser;
import com.torsazo.talktvgame.temp.RecommendAppRequest;

//推荐应用
	public class GetRecommandAppTask extends AsyncTask<Object, Void, String> {

		private final NetConnectionListener listener;
		private final String method = "recommendAppList";
		public GetRecommandAppTask(NetConnectionListener listener){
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
			// params must be Context, RecommendAppRequest, then RecommendAppParser. A wrong type
			// throws ClassCastException on the background thread.
			RecommendAppRequest request = (RecommendAppRequest)params[1];
			RecommendAppParser parser = (RecommendAppParser)params[2];
			
			//发送消息
			String data = request.make();
	        data =  NetUtil.execute(context, data, null);

	        // A null reply skips the parser, so the listener's onNetEnd gets null.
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
