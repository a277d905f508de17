/*
 * Sends name, other and msisdn as GET parameters to the URL held in the configurl string resource.
 * It adds the stored PersonId and key only when the id parses as an int. Whatever happens, it
 * posts a Bundle with the caller's action id and the response text to the given handler. The
 * response is null if the request threw.
 */
package is.dorrezo.savage.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import is.dorrezo.savage.android.R;
import is.dorrezo.savage.android.utils.RequestMethod;
import is.dorrezo.savage.android.utils.RestClient;

public class SendConfigThread extends Thread {
		
		private Handler handler;
		private int action;
		private Context context;
		private ConfigObject config;

		public SendConfigThread(Handler handler, int action, Context context, ConfigObject config) {
			this.handler = handler;
			this.action = action;
			this.context = context;
			this.config = config;
		}

		public void run() {
			sendConfig();
		}

		private void sendConfig() {
			// Send the configuration to the restful backend

			RestClient restClient = new RestClient(context.getString(R.string.configurl));
			restClient.addParam("name", config.getName());
			restClient.addParam("other", config.getOther());
			restClient.addParam("msisdn", config.getMsisdn());
			
			SharedPreferences settings = context.getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
		    String personId = settings.getString("PersonId", "");
		    String personKey = settings.getString("PersonKey", "");
		      
		    // Only send the stored id and key when the id is numeric
		    try {
		    	// For example, "42" adds both parameters, while "" or "abc" throws
		    	// NumberFormatException and skips both. A first registration therefore sends only
		    	// the three form fields.
		    	Integer.parseInt(personId);
			      
			    restClient.addParam("PersonId", personId );
			    restClient.addParam("key", personKey );
		    } catch( Exception e ) {
		    }

			// The response stays null when execute or getResponse throws, and ConfigActivity's
			// handler treats null as a failure.
			String response = null;
			try {
				restClient.execute(RequestMethod.GET);
				response = restClient.getResponse();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("action", action );
			b.putString("response", response);
			msg.setData(b);
			handler.sendMessage(msg);
		}

}
