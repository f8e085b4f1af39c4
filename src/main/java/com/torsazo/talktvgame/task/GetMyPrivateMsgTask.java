/*
 * Runs the mailUserList request on a background thread. The request object makes the request text,
 * NetUtil sends it, and the parser turns the reply into the String passed to the listener. The
 * listener hears of the start, the end or a cancel under the fixed method name. As with any
 * AsyncTask, a cancelled task calls onCancel on the listener instead of onNetEnd.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.os.AsyncTask;

import com.torsazo.talktvgame.net.NetUtil;
import com.torsazo.talktvgame.temp.MailBoxParser;
import com.torsazo.talktvgame.temp.MailBoxRequest;
import com.torsazo.talktvgame.temp.NetConnectionListener;

public class GetMyPrivateMsgTask extends AsyncTask<Object, Void, String> {

		private final NetConnectionListener listener;
		private final String method="mailUserList";
		public GetMyPrivateMsgTask(NetConnectionListener listener){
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
			MailBoxRequest request = (MailBoxRequest)params[1];
			MailBoxParser parser = (MailBoxParser)params[2];
			// params must be Context, MailBoxRequest, then MailBoxParser. A null reply skips the
			// parser, and the listener gets a null result.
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
				// A NullPointerException thrown by the listener is printed and not rethrown, so
				// super.onPostExecute still runs.
				listener.onNetEnd(result,method);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		
	
}
