/*
 * Drives ConfigActivity under Robolectric and checks its effects on the shared preferences file
 * and its exchanges with a backend. Fields load from and save to that file, and a language choice
 * swaps the shown strings and stores a code. A submit runs behind a progress dialog until an
 * answer dialog appears, and that dialog's OK finishes the activity. The backend is either
 * ConfigServer started as a separate java process, nothing at all, or an in-process HttpServer.
 * Every backend uses port 8765, so the sending tests must not run in parallel.
 */
package is.dorrezo.savage.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

	/**
	 * The file name and the keys Fullname, Other, Msisdn, language, PersonId and PersonKey must
	 * match those ConfigActivity uses, or these tests read an empty store.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
			.getSharedPreferences("is.dorrezo.savage.android.prefs", Context.MODE_PRIVATE);
	}

	private String text(Activity activity, int id) {
		return ((EditText)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void fieldsLoadFromPrefs() {
		// Stored before the activity is created so it finds them; the non-ASCII names check that
		// text comes back unchanged.
		prefs().edit().putString("Fullname", "Jón").putString("Other", "Guðrún").putString("Msisdn", "5551234").commit();
		ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
		assertEquals("Jón", text(activity, R.id.txt_fullname));
		assertEquals("Guðrún", text(activity, R.id.txt_relative));
		assertEquals("5551234", text(activity, R.id.txt_msisdn));
	}

	@Test
	public void closeButtonCancels() {
		ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
		// Closing must set RESULT_CANCELED as well as finish.
		activity.findViewById(R.id.btn_close).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void languageSwitchShowsItsStringsAndStoresItsCode() {
		ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
		// Position 1 stores is and shows the hint Fullt nafn; position 0 goes back to en and Full
		// name.
		selectLanguage(activity, 1);
		assertEquals("is", prefs().getString("language", null));
		assertEquals("Fullt nafn", ((EditText)activity.findViewById(R.id.txt_fullname)).getHint().toString());
		assertEquals(1, ((Spinner)activity.findViewById(R.id.spin_flag)).getSelectedItemPosition());

		selectLanguage(activity, 0);
		assertEquals("en", prefs().getString("language", null));
		assertEquals("Full name", ((EditText)activity.findViewById(R.id.txt_fullname)).getHint().toString());
		assertEquals(0, ((Spinner)activity.findViewById(R.id.spin_flag)).getSelectedItemPosition());
	}

	private void selectLanguage(ConfigActivity activity, int pos) {
		((Spinner)activity.findViewById(R.id.spin_flag)).setSelection(pos);
		// The selection listener runs from the main looper, so the language is stored only once
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendStoresIdThenUpdatesSamePersonAndWrongKeyFails() throws Exception {
		// Runs the backend in its own JVM as a single-file source program; the relative path means
		// the test must start in the project root.
		Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConfigServer.java")
			.redirectErrorStream(true).start();
		try {
			BufferedReader records = new BufferedReader(new InputStreamReader(backend.getInputStream(), "UTF-8"));
			// Waiting for this first line keeps the sends from racing the server start; each later
			// line records one accepted request.
			assertTrue(records.readLine().startsWith("Listening"));

			// The first send has no PersonId, so the server assigns id 1 and a new key, which the
			// activity must keep as PersonKey.
			ConfigActivity activity = send("Jón Þórsson", "Guðrún", "5551234");
			okCloses(activity, awaitAnswer(), R.string.information_stored);
			assertEquals("1: name=Jón Þórsson, other=Guðrún, msisdn=5551234", records.readLine());
			String key = prefs().getString("PersonKey", null);

			// The second send must reuse the stored id and key: the record is again id 1 with the
			// new name, not a person 2, and the key is unchanged.
			okCloses(send("Jón", "Guðrún", "5551234"), awaitAnswer(), R.string.information_stored);
			assertEquals("1: name=Jón, other=Guðrún, msisdn=5551234", records.readLine());
			assertEquals("1", prefs().getString("PersonId", null));
			assertEquals(key, prefs().getString("PersonKey", null));

			// The server holds no such key, answers 403, and the activity must show the failure
			// message.
			prefs().edit().putString("PersonKey", "wrong").commit();
			okCloses(send("Jón", "Guðrún", "5551234"), awaitAnswer(), R.string.information_failed);
		} finally {
			// destroy then waitFor frees port 8765 before the next test binds it.
			backend.destroy();
			backend.waitFor();
		}
	}

	@Test
	public void sendWithoutBackendShowsErrorAndKeepsFields() throws Exception {
		// Nothing listens on 8765, so the connection fails; the typed fields must still be saved,
		// but no PersonId.
		okCloses(send("Jón", "Guðrún", "5551234"), awaitAnswer(), R.string.information_failed);
		assertNull(prefs().getString("PersonId", null));
		assertEquals("Jón", prefs().getString("Fullname", null));
		assertEquals("Guðrún", prefs().getString("Other", null));
		assertEquals("5551234", prefs().getString("Msisdn", null));
	}

	@Test
	public void answerWithoutIdAndKeyShowsError() throws Exception {
		// Answers 200 with no body, to check that a success status without id and key still counts
		// as failure.
		HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		backend.createContext("/config", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		backend.start();
		try {
			okCloses(send("Jón", "Guðrún", "5551234"), awaitAnswer(), R.string.information_failed);
			assertNull(prefs().getString("PersonId", null));
		} finally {
			backend.stop(0);
		}
	}

	/**
	 * A fresh activity each time, so every send starts from the preferences the previous send
	 * left.
	 */
	private ConfigActivity send(String name, String other, String msisdn) {
		ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
		((EditText)activity.findViewById(R.id.txt_fullname)).setText(name);
		((EditText)activity.findViewById(R.id.txt_relative)).setText(other);
		((EditText)activity.findViewById(R.id.txt_msisdn)).setText(msisdn);
		activity.findViewById(R.id.btn_submit).performClick();
		return activity;
	}

	/** Waits for the dialog that follows the progress dialog. */
	private AlertDialog awaitAnswer() throws Exception {
		// Polls for about 10 seconds: 100 rounds of idling the main looper, which runs posted
		// results, then sleeping 100 ms while the send works. The progress dialog is itself an
		// AlertDialog, so polling goes on until another dialog becomes the latest.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (!(dialog instanceof ProgressDialog)) {
				return dialog;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no answer from SendConfigThread");
	}

	private void okCloses(ConfigActivity activity, AlertDialog dialog, int message) {
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
		// OK must finish the activity whether the send worked or failed; the idle runs the click's
		// posted work first.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
