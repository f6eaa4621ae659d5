package it.selrezo.comune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Esempio (comando nel README): un'app che si aggiorna da sola con AggiornamentoApk, in
 * Robolectric. Pubblica su 127.0.0.1 una cartella dei rilasci con l'APK della versione 2 e
 * l'indice firmato da una chiave nuova, controlla, propone, preme "Aggiorna ora" e passa ad
 * AggiornamentoApk.Esito l'esito della sessione d'installazione, come farebbe Android.
 */
@RunWith(RobolectricTestRunner.class)
public class EsempioAggiornamentoApk {

    @Test
    public void esempio() throws Exception {
        try (CartellaRilasci rilasci = new CartellaRilasci()) {
            rilasci.pubblica(2, "selrezo-2.apk");
            String da = rilasci.indirizzo();
            String chiave = rilasci.chiavePubblica();
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();

            AggiornamentoApk.Stato stato = AggiornamentoApk.controlla(app, da, chiave);
            System.out.println("controlla: " + stato.esito + ", " + stato.messaggio);

            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            AggiornamentoApk.proponi(app, "Esempio", "I dati restano.", da, chiave);
            AlertDialog finestra = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("proponi: " + shadowOf(finestra).getMessage());
            finestra.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // Il thread scarica e verifica l'APK e lo passa a una sessione d'installazione:
            // al commit Android manda l'esito ad AggiornamentoApk.Esito.
            List<Intent> inviati = shadowOf(app.getApplication()).getBroadcastIntents();
            for (int i = 0; i < 200 && inviati.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("aggiorna: APK scaricato e verificato, sessione d'installazione inviata; l'esito va a "
                    + inviati.get(0).getComponent().getClassName());

            // Android chiede la conferma dell'utente: con l'app in primo piano Esito la apre
            // subito, altrimenti la tiene per AggiornamentoApk.riproponiConferma.
            new AggiornamentoApk.Esito().onReceive(app, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
            System.out.println("Esito: conferma aperta " + shadowOf(app).getNextStartedActivity());
        }
    }
}
