/*
 * Checks MainActivity's permission flow under Robolectric. Each case sets the permission state on
 * the shadow application or package manager before setup. It then reads back the requests and
 * started activities recorded on the shadow activity. The cases are granted, not granted,
 * rationale wanted, and denied followed by resumes.
 */
package is.dorrezo.savage.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void grantedEnablesButtonThatOpensConfig() {
		// Granted before setup, so the button is enabled on the first resume without any request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Button button = activity.findViewById(R.id.btn_config);
		assertTrue(button.isEnabled());
		button.performClick();
		assertEquals(ConfigActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notGrantedRequestsWithHelpersCode() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Without the grant, a request goes out at once with MainActivity's code and the button
		// stays disabled.
		assertFalse(activity.findViewById(R.id.btn_config).isEnabled());
		assertEquals(MainActivity.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void rationaleDialogButtonRequests() {
		// When a rationale is wanted, nothing is requested until the rationale dialog's OK.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.setShouldShowRequestPermissionRationale(Manifest.permission.INTERNET, true);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		clickOk(activity, R.string.permission_rationale);
		assertEquals(MainActivity.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void denialOpensSettingsAndAsksAgainOnlyAfterPause() {
		// setup runs through resume, which sends the first request; the controller then lets the
		// test pause and resume by hand.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

		// The system dialog pauses the activity, answers, then resumes it.
		controller.pause();
		// Denied while paused, as the system dialog would answer.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] { PackageManager.PERMISSION_DENIED });
		controller.resume();
		// The resume right after the answer must not ask again: the last request is still the
		// first.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());

		// Clears earlier intents so the next one read is the settings intent.
		shadowOf(activity).clearNextStartedActivities();
		clickOk(activity, R.string.permission_denied);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings page is opened for this app through a package URI.
		assertEquals("package:is.dorrezo.savage.android", settings.getDataString());

		// A later full pause and resume, as on return from the settings, sends a new request.
		controller.pause().resume();
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	private void clickOk(MainActivity activity, int message) {
		// Takes the latest dialog, checks its message, presses OK and idles the main looper so the
		// click's posted work runs.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
