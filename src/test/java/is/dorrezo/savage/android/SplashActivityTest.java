/*
 * Checks that SplashActivity finishes by itself and starts MainActivity.
 */
package is.dorrezo.savage.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void opensMainActivityAndFinishes() throws Exception {
		SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
		// Waits up to about 5 seconds, in 100 ms steps, for the splash to finish.
		for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(activity.isFinishing());
		// Runs work posted to the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
