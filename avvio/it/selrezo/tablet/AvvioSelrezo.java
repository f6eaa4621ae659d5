package it.selrezo.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * L'avvio dell'app nel suo ospite Android, che qui e' Robolectric (comando di avvio del
 * README). Fa la parte di Android e nient'altro: apre MainActivity, avvia il servizio che
 * l'app chiede e lo riavvia quando il processo termina (RIAVVIA), stampa il log dell'app e
 * resta acceso finche' il server Selrezo risponde su 127.0.0.1:55224 o finche' lo si
 * interrompe (Ctrl-C).
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioSelrezo {

    @Test
    public void avvia() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent servizio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("Pagina di MainActivity: "
                + shadowOf(Prove.trova(attivita, WebView.class)).getLastLoadedUrl());
        while (true) {
            Robolectric.buildService(ServizioSelrezo.class, servizio).create().startCommand(0, 1);
            boolean acceso = false;
            for (int secondi = 0; acceso ? Prove.risponde() : secondi < 120; secondi++) {
                if (!acceso && Prove.risponde()) {
                    acceso = true;
                    System.out.println("Selrezo risponde su http://127.0.0.1:" + ServizioSelrezo.PORTA
                            + "/ (Ctrl-C per fermare)");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(1000);
            }
            if (!acceso) {
                System.out.println("Selrezo non ha risposto entro due minuti.");
                return;
            }
            Prove.nuovoProcesso();
            if (!ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("Selrezo si e' fermato.");
                return;
            }
            System.out.println("Il processo di Selrezo e' terminato: Android riavvia il servizio.");
            ShadowProcess.clearKilledProcesses();
        }
    }
}
