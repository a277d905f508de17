/*
 * Shows the splash layout while a background thread waits about two seconds. The thread then posts
 * an empty message to a handler on the main thread, which starts MainActivity. The thread itself
 * calls finish, so the splash screen leaves the back stack.
 */
package is.dorrezo.savage.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SplashActivity extends Activity {

	/** Called when the activity is first created. */
	
	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.splash);
	        
	        SplashActionThread t = new SplashActionThread(handler);
			t.start();
	    }

	   final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		        startActivity(intent);
		    }
		};
		
	   private class SplashActionThread extends Thread {
		    
		    private Handler mHandler;
		    
		    SplashActionThread( Handler handler ) {
		        mHandler = handler;
		    }
		    
		    public void run() {
		        try {
		            // If the sleep is interrupted, the exception is ignored and the message is
		            // still sent early.
		            Thread.sleep(2000);
		        } catch( Exception e ) {
		        }
		        mHandler.sendEmptyMessage(0);
		        finish();
		    }
		}
}
