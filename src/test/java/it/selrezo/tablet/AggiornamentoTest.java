/*
 * Tests the tablet app's update flow from start to finish, plus the rule that decides whether a
 * check result counts as available. The first test points the app at a local CartellaRilasci,
 * clicks through check, proposal and install, then sends the install outcomes that Android would
 * send: the confirmation waits while the app is in the background and opens when MainActivity
 * resumes, and a package replacement restarts the service. The second feeds hand-written check
 * results to Aggiornamento.disponibile.
 */
package it.selrezo.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.Process;

import it.selrezo.comune.CartellaRilasci;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AggiornamentoTest {

    @Test
    public void cercaScaricaInstallaConfermaERiparte() throws Exception {
        try (CartellaRilasci rilasci = new CartellaRilasci()) {
            rilasci.pubblica(2, "selrezo-2.apk");
            // The release source and key are passed through system properties; the finally block
            // clears them, so later tests do not see this folder.
            System.setProperty("selrezo.rilasci.sede", rilasci.indirizzo());
            System.setProperty("selrezo.rilasci.chiave", rilasci.chiavePubblica());
            Prove.avviaSelrezo();
            ImpostazioniActivity attivita = Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
            Application app = attivita.getApplication();
            // Without permission to request installs the flow would not reach the installation
            // step.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            Prove.bottone(attivita, "Cerca aggiornamenti").performClick();
            // Waits for the proposal dialog instead of expecting it right after the click.
            Prove.aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog proposta = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(proposta).getMessage().toString().startsWith("Disponibile la versione 2.0"));

            // Aggiorna ora: l'APK passa dal server a una sessione d'installazione, che al commit
            // manda l'esito ad Aggiornamento.Esito.
            Prove.premi(proposta);
            // Once the session is committed, a broadcast addressed to Aggiornamento.Esito is
            // recorded; only its target class is checked here.
            Prove.aspetta(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                    i -> Aggiornamento.Esito.class.getName().equals(i.getComponent().getClassName())));

            // Con l'app dietro la conferma chiesta da Android resta in attesa fino al rientro.
            ActivityManager.RunningAppProcessInfo dietro = new ActivityManager.RunningAppProcessInfo();
            dietro.pid = Process.myPid();
            // Marks this process as cached, so the app counts as being in the background when the
            // outcome arrives.
            dietro.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(dietro));
            app.sendBroadcast(new Intent(app, Aggiornamento.Esito.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
            shadowOf(Looper.getMainLooper()).idle();
            // In the background the confirmation is not started; it is kept until the app comes
            // back.
            assertNull(shadowOf(app).getNextStartedActivity());
            // Opening MainActivity runs onResume, which calls Aggiornamento.riproponiConferma, and
            // that starts the confirmation that was kept.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                    shadowOf(app).getNextStartedActivity().getAction());

            // After the package is replaced, the service is expected to start again with no
            // action.
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(".ServizioSelrezo null", Prove.azioneDelServizio());
        } finally {
            System.clearProperty("selrezo.rilasci.sede");
            System.clearProperty("selrezo.rilasci.chiave");
            // Runs even when an assertion fails, so the Selrezo started by this test does not leak
            // into others.
            Prove.spegniSelrezo();
        }
    }

    @Test
    public void disponibileSoloUnaVersionePiuNuova() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A missing result, or one whose outcome is not "disponibile", is never available, even
        // with a high versionCode. With "disponibile", versionCode 1 is rejected and 2 accepted,
        // so the installed app is version 1.
        assertFalse(Aggiornamento.disponibile(null, app));
        assertFalse(Aggiornamento.disponibile(new JSONObject("{\"esito\":\"aggiornata\",\"versionCode\":5}"), app));
        assertFalse(Aggiornamento.disponibile(new JSONObject("{\"esito\":\"disponibile\",\"versionCode\":1}"), app));
        assertTrue(Aggiornamento.disponibile(new JSONObject("{\"esito\":\"disponibile\",\"versionCode\":2}"), app));
    }
}
