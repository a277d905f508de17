/*
 * Shows the main screen, whose config button opens ConfigActivity, and enables that button only
 * once the INTERNET permission is granted. The permission is tracked through
 * ActivityRequiredPermissionHelper. The helper is built in onCreate with three callbacks. The
 * first, for granted, enables the button. The second, for when a rationale is wanted, shows a
 * dialog whose OK makes the request. The third, for denied, shows a dialog whose OK opens the app
 * settings. onResume, onPause and the permission result are all handed to the helper, so it can
 * check or ask again as the screen returns.
 */
package is.dorrezo.savage.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import is.dorrezo.savage.android.permission.ActivityRequiredPermissionHelper;

/**
 * Main screen. Hosts the permission helper and opens ConfigActivity once the permissions are
 * granted.
 */
public class MainActivity extends Activity {
	/**
	 * Request code given to the helper; MainActivityTest expects the system permission request to
	 * carry it.
	 */
	public static final int PERMISSION_REQUEST = 1;

	/**
	 * The dialog listeners below read this field when clicked, not at construction, because they
	 * are created inside the very call that assigns it.
	 */
	private ActivityRequiredPermissionHelper permissionHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Final so the granted callback can capture it.
		final Button configBtn = findViewById(R.id.btn_config);

		configBtn.setOnClickListener(
			new Button.OnClickListener() {
				public void onClick(View myBtn) {
					startActivity(new Intent(MainActivity.this, ConfigActivity.class));
				}
			}
		);

		// SendConfigThread calls the backend.
		permissionHelper = new ActivityRequiredPermissionHelper(this,
			new String[] { Manifest.permission.INTERNET },
			PERMISSION_REQUEST,
			new Runnable() {
				// Granted callback; until it runs the button stays disabled, as MainActivityTest
				// checks.
				public void run() {
					configBtn.setEnabled(true);
				}
			},
			new Runnable() {
				public void run() {
					// Rationale callback: the request is made only after OK, so nothing is pending
					// while the dialog shows.
					showPermissionDialog(R.string.permission_rationale, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							permissionHelper.requestSdkPermissions();
						}
					});
				}
			},
			new Runnable() {
				public void run() {
					// Denied callback: OK opens this app's page in the system settings.
					showPermissionDialog(R.string.permission_denied, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							permissionHelper.openAppSettings();
						}
					});
				}
			});
	}

	/**
	 * setCancelable(false) means the dialog cannot be dismissed with back, so the user leaves only
	 * through onOk.
	 */
	private void showPermissionDialog(int message, DialogInterface.OnClickListener onOk)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage( getResources().getString(message) )
			   .setCancelable(false)
			   .setIcon(R.drawable.icon)
			   .setPositiveButton("OK", onOk);
		builder.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The helper checks again on every return to the front, for example back from the settings
		// page.
		permissionHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The helper also sees pauses; per MainActivityTest, the resume right after a denial does
		// not ask again, while a later pause and resume does.
		permissionHelper.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every result, whatever its request code, goes to the helper without a super call.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
