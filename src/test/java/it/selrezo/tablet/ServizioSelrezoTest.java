/*
 * Runs ServizioSelrezo end to end with its real server thread. It checks the foreground
 * notification and its Settings action, the packages copied under files/pacchetti, the HTTP answer
 * and the held wake lock. It then stops the server with /_android/spegni and restarts it in the
 * same process. Finally it uses a simulated new process to check that packages are not copied
 * again and that both kinds of restart kill the process.
 */
package it.selrezo.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ServizioSelrezoTest {

    @Test
    public void notificaPacchettiServerEFermato() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the service as Android would and returns only once the server's port accepts
        // connections.
        ServizioSelrezo servizio = Prove.avviaSelrezo();
        Notification notifica = shadowOf(servizio).getLastForegroundNotification();
        assertEquals("Impostazioni", notifica.actions[0].title);
        assertEquals("it.selrezo.tablet.APRI_IMPOSTAZIONI",
                shadowOf(notifica.actions[0].actionIntent).getSavedIntent().getAction());
        File pacchetti = new File(app.getFilesDir(), "pacchetti");
        assertTrue(new File(pacchetti, "selrezo_sorgenti.zip").isFile());
        assertTrue(new File(pacchetti, "dati_iniziali.zip").isFile());
        // The app version written at the first start; the later restart relies on it to skip
        // copying the packages again.
        assertEquals("1", Comandi.leggi(app, "VERSIONE_APP"));
        assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:55224/")
                .openConnection()).getResponseCode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // FERMATO rilascia i lock e ferma il servizio; nello stesso processo un nuovo avvio del
        // servizio rialza il server.
        Comandi.get(app, "/_android/spegni");
        Prove.aspetta(() -> !Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("selrezo-server")));
        assertTrue(shadowOf(servizio).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Prove.avviaSelrezo();
        Prove.spegniSelrezo();

        // Un nuovo processo della stessa versione dell'app non copia di nuovo i pacchetti;
        // RIAVVIA, dal server o dall'app, termina il processo.
        new File(pacchetti, "dati_iniziali.zip").delete();
        servizio = Prove.avviaSelrezo();
        // The restart request is expected to kill this process rather than stop the service.
        Prove.fermaSelrezo("/_android/riavvia");
        assertFalse(new File(pacchetti, "dati_iniziali.zip").exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(shadowOf(servizio).isStoppedBySelf());
        // Clearing the kill record means the next assertion proves that the AZIONE_RIAVVIA intent
        // on its own kills the process.
        ShadowProcess.clearKilledProcesses();
        servizio.onStartCommand(new Intent(ServizioSelrezo.AZIONE_RIAVVIA), 0, 2);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
