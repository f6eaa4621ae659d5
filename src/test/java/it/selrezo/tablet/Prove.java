package it.selrezo.tablet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chaquo.python.Python;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Aiuti comuni alle prove. */
final class Prove {

    private Prove() {}

    /** Fa girare il thread principale finche' la condizione non e' vera, al massimo 20 s. */
    static void aspetta(BooleanSupplier condizione) throws InterruptedException {
        for (int i = 0; i < 400 && !condizione.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("tempo scaduto", condizione.getAsBoolean());
    }

    /** Avvia ServizioSelrezo, come fa Android, e aspetta che il server risponda. */
    static ServizioSelrezo avviaSelrezo() throws Exception {
        ServizioSelrezo servizio = Robolectric.buildService(ServizioSelrezo.class).create()
                .startCommand(0, 1).get();
        aspetta(Prove::risponde);
        return servizio;
    }

    /** Il server Selrezo accetta connessioni su 127.0.0.1. */
    static boolean risponde() {
        try (Socket prova = new Socket()) {
            prova.connect(new InetSocketAddress("127.0.0.1", ServizioSelrezo.PORTA), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void spegniSelrezo() throws Exception {
        fermaSelrezo("/_android/spegni");
    }

    /** Ferma il server con la richiesta data, poi un nuovo processo. */
    static void fermaSelrezo(String richiesta) throws Exception {
        Comandi.get(RuntimeEnvironment.getApplication(), richiesta);
        nuovoProcesso();
    }

    /** Quello che fa Android con un nuovo processo, finito il thread del server: i valori
     *  statici del servizio e dell'interprete ripartono da capo. */
    static void nuovoProcesso() throws Exception {
        Field thread = ServizioSelrezo.class.getDeclaredField("thread");
        thread.setAccessible(true);
        Thread server = (Thread) thread.get(null);
        if (server != null) {
            server.join(20000);
        }
        thread.set(null, null);
        Field python = Python.class.getDeclaredField("istanza");
        python.setAccessible(true);
        python.set(null, null);
    }

    static void scrivi(Context contesto, String nome, String testo) throws Exception {
        Files.write(new File(Comandi.cartella(contesto), nome).toPath(),
                testo.getBytes(StandardCharsets.UTF_8));
    }

    /** La vista e tutte quelle che contiene. */
    static List<View> viste(View vista) {
        List<View> tutte = new ArrayList<>(List.of(vista));
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            tutte.addAll(viste(((ViewGroup) vista).getChildAt(i)));
        }
        return tutte;
    }

    static <T extends View> T trova(View radice, Class<T> tipo) {
        return tipo.cast(viste(radice).stream().filter(tipo::isInstance).findFirst().orElseThrow());
    }

    static <T extends View> T trova(Activity attivita, Class<T> tipo) {
        return trova(attivita.getWindow().getDecorView(), tipo);
    }

    /** I testi di tutte le viste, uno per riga. */
    static String testi(Activity attivita) {
        return viste(attivita.getWindow().getDecorView()).stream().filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText()).collect(Collectors.joining("\n"));
    }

    /** Il bottone con quel testo. */
    static View bottone(Activity attivita, String testo) {
        return viste(attivita.getWindow().getDecorView()).stream().filter(v -> v instanceof TextView
                && testo.equals(((TextView) v).getText().toString())).findFirst().orElseThrow();
    }

    /** Scrive la parola nella finestra di conferma aperta e preme il pulsante di conferma. */
    static void conferma(String parola) {
        AlertDialog finestra = ShadowAlertDialog.getLatestAlertDialog();
        trova(shadowOf(finestra).getView(), EditText.class).setText(parola);
        premi(finestra);
    }

    /** Preme il pulsante positivo; il clic arriva dal thread principale. */
    static void premi(AlertDialog finestra) {
        finestra.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Il servizio avviato per ultimo, e con quale azione. */
    static String azioneDelServizio() {
        Intent avvio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return avvio == null ? null : avvio.getComponent().getShortClassName() + " " + avvio.getAction();
    }
}
