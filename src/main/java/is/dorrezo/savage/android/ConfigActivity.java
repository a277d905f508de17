/*
 * Shows a form with three text fields and a language spinner, pre-filled from the private
 * preferences file. On submit it saves the fields, shows a progress dialog and starts a
 * SendConfigThread. The thread's result comes back through the handler, which closes the dialog.
 * On a usable response it stores PersonId and PersonKey, then shows a success or error alert whose
 * OK button finishes the activity. Picking another language stores it, switches the default locale
 * and resource configuration, and rebuilds the whole screen with loadView.
 */
package is.dorrezo.savage.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import is.dorrezo.savage.android.config.ConfigObject;
import is.dorrezo.savage.android.config.SendConfigThread;

import java.util.Locale;

public class ConfigActivity extends Activity {
	public static final int DIALOG_PROGRESS = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        loadView();
    }

	/**
	 * Builds the full screen and is called from onCreate and again after each language change, so
	 * the layout is inflated again under the new locale. Every listener and every field reference
	 * is set up afresh on each call.
	 */
	private void loadView()
	{
        setContentView(R.layout.config);

        // This runs on every call, so a language reload also plays the slide animation.
        overridePendingTransition(R.anim.slide_up, R.anim.out_to_top);

        
        final ImageButton backBtn = findViewById(R.id.btn_close);
        
        backBtn.setOnClickListener(
			new ImageButton.OnClickListener() {
				public void onClick(View myBtn) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		);
        
        
        Spinner spinner = findViewById(R.id.spin_flag);	    
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.language_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The language defaults to "en" when nothing is stored yet.
        SharedPreferences settings = getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
        String language = settings.getString("language", "en");
        
        int langPos = getLanguagePos(language);
        
        // The selection is set before the listener is attached, and the listener also returns
        // early when the position already matches the stored language. Without that check, the new
        // spinner's initial selection after a reload could trigger loadView once more.
        spinner.setSelection(langPos);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        
        final ImageButton nextBtn = findViewById(R.id.btn_submit);
        
        nextBtn.setOnClickListener(
			new ImageButton.OnClickListener() {
				public void onClick(View myBtn) {
					
					// The text fields are read only when the button is clicked, and by then
					// loadView has already assigned them further down.
					ConfigObject config = new ConfigObject();
					
					config.setMsisdn(txtMsisdn.getText().toString());
					config.setName(txtFullname.getText().toString());
					config.setOther(txtRelative.getText().toString());

					SharedPreferences settings = getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        // Values are saved before the request is sent, so reopening the screen
			        // restores them even if the send fails.
			        editor.putString("Fullname", config.getName());
			        editor.putString("Other", config.getOther());
			        editor.putString("Msisdn", config.getMsisdn());
			        editor.commit();
					
					// The dialog id is shown here and passed to the thread as the action, so the
					// handler can dismiss the same dialog when the response arrives.
					showDialog(DIALOG_PROGRESS);
			        
					SendConfigThread t = new SendConfigThread(handler, DIALOG_PROGRESS, ConfigActivity.this, config);
					t.start();
				}
			}
		);
        
        txtFullname = findViewById(R.id.txt_fullname);
        txtFullname.setInputType(InputType.TYPE_CLASS_TEXT);

        
        txtRelative = findViewById(R.id.txt_relative);
        txtRelative.setInputType(InputType.TYPE_CLASS_TEXT);
        
        txtMsisdn = findViewById(R.id.txt_msisdn);
        txtMsisdn.setInputType(InputType.TYPE_CLASS_TEXT);
        
        // This must come after the three findViewById calls, because it writes into those fields.
        loadData();
        
        // Tapping the background container hides the soft keyboard.
        findViewById(R.id.id_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	hideKeyboard();
            }
          });

	}
	
	/**
	 * Maps a stored code to a spinner position. For example, "en" gives 0, "is" gives 1, and any
	 * other code such as "fr" falls back to 0. Any string ending in "is" also gives 1.
	 */
	private int getLanguagePos(String language)
	{
		if( language.equals("en") ) {
			return 0;
		}
		else if ( language.endsWith("is") ) {
			return 1;
		}
		else {
			return 0;
		}
		
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	 
	 
	 public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		    	
		    	SharedPreferences settings = getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
		        String language = settings.getString("language", "en");
		        
		        int langPos = getLanguagePos(language);
		        
		    	if ( pos == langPos ) 
		    		return;
		    	else {
		    		String defLanguage = "en";
		    		// This is the reverse of getLanguagePos: position 0 stores "en" and every
		    		// other position stores "is".
		    		if ( pos == 0 ) {
		    			defLanguage = "en";
		    		} else {
		    			defLanguage = "is";
		    		}
		    		settings = getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
		            settings.edit().putString("language", defLanguage).commit();
		            
		            // Changing the default locale and the base resources' configuration makes the
		            // layout inflated by loadView pick up strings in the new language.
		            Locale locale = new Locale(defLanguage); 
		            Locale.setDefault(locale); 
		            Configuration config = new Configuration(); 
		            config.locale = locale; 
		            getBaseContext().getResources().updateConfiguration(config, null);
		            
		            loadView();
		    	}
		    }

		    public void onNothingSelected(AdapterView parent) {

		    }
	}

	 /**
	  * These are reassigned on every loadView, so they always point at the views currently on
	  * screen.
	  */
	 private EditText txtFullname;
	 private EditText txtRelative;
	 private EditText txtMsisdn;
	 
	 
	 /**
	  * Missing keys give empty strings, so a first run shows blank fields.
	  */
	 private void loadData()
	 {
		 SharedPreferences settings = getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
		 
		 String fullname = settings.getString("Fullname", "");
		 String other = settings.getString("Other", "");
		 String msisdn = settings.getString("Msisdn", "");
		 
		 txtFullname.setText(fullname);
		 txtRelative.setText(other);
		 txtMsisdn.setText(msisdn);
		 
	 }

	/**
	 * Only DIALOG_PROGRESS produces a dialog, and any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DIALOG_PROGRESS: {
			return ProgressDialog.show(ConfigActivity.this, "", getResources().getString(R.string.dialog_progress));
		}
		default:
			return null;
		}

	}

	
	/**
	 * A Handler created with no arguments binds to the looper of the thread that creates it.
	 * Because this field is built with the activity on the main thread, the worker's message is
	 * handled on the UI thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( msg.getData() == null )
				return;
			// getInt returns 0 when the key is absent, and 0 equals DIALOG_PROGRESS, so a bundle
			// without "action" is still treated as the progress result.
			int action = msg.getData().getInt("action");

			if( action == DIALOG_PROGRESS )
			{
				dismissDialog(DIALOG_PROGRESS);
			
				// A null response means the request threw, and one without "id key" separated by
				// a space fails too. Newlines are stripped first. Example: "42 abc\n" stores
				// PersonId "42" and PersonKey "abc".
				String extra = msg.getData().getString("response");
				
				if( extra != null && extra.replace("\n", "").split(" ").length > 1 ) {
					// Good data
					extra = extra.replace("\n", "");
												
					SharedPreferences settings = getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        
			        // Only the first two space-separated tokens are kept. For example, "7 k x"
			        // stores PersonId "7" and PersonKey "k".
			        String data[] = extra.split(" ");
			        
			        // SendConfigThread reads these keys back on the next submit.
			        editor.putString("PersonId", data[0] );
			        editor.putString("PersonKey", data[1] );
			        editor.commit();	
			        
			        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
			        builder.setMessage( getResources().getString(R.string.information_stored) )
						   .setCancelable(false)
						   .setTitle( getResources().getString(R.string.success) )
						   .setIcon(R.drawable.icon)
						   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						                // On both success and error, OK finishes the activity.
						                finish();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
			        
				}
				else {
					// Display an error
					AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
			        builder.setMessage( getResources().getString(R.string.information_failed) )
						   .setCancelable(false)
						   .setTitle( getResources().getString(R.string.error) )
						   .setIcon(R.drawable.icon)
						   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						                finish();
						           }
						       });
				       AlertDialog alert = builder.create();
				       alert.show();
				}
			}
		}
	};
	

	 /**
	  * Calls hideSoftInputFromWindow with each field's window token, covering whichever field
	  * holds focus.
	  */
	 private void hideKeyboard()
	 {
		 InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		   imm.hideSoftInputFromWindow(txtFullname.getWindowToken(), 0);
		   imm.hideSoftInputFromWindow(txtRelative.getWindowToken(), 0);
		   imm.hideSoftInputFromWindow(txtMsisdn.getWindowToken(), 0);
	 }
}
