/*
 * Checks that the boot receiver starts ServizioSelrezo when it gets ACTION_BOOT_COMPLETED, and
 * ignores other broadcasts.
 */
package it.selrezo.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvvioAllAccensioneTest {

    @Test
    public void allAccensioneParteIlServizio() {
        Application app = RuntimeEnvironment.getApplication();
        // Sent as a real broadcast, so the receiver is reached through its declared filter; idling
        // the main looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServizioSelrezo.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Calls the receiver directly with a different action, and no service may start.
        new AvvioAllAccensione().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
