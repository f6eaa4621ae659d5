/*
 * Tests AggiornamentoApk.controlla and AggiornamentoApk.scarica against a CartellaRilasci served
 * on loopback, with a fresh folder and key in each test. Each case publishes a signed index, runs
 * a check or a download, and asserts the outcome word, the stored message or the error text.
 * Together the cases show that the signature, the APK name, the fingerprint and the announced
 * version each decide whether an update goes through.
 */
package it.selrezo.comune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AggiornamentoApkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs a check against the folder with that folder's own key and keeps only the outcome word;
     * the full state can be read back later through AggiornamentoApk.stato.
     */
    private String esito(CartellaRilasci rilasci) {
        return AggiornamentoApk.controlla(app, rilasci.indirizzo(), rilasci.chiavePubblica()).esito;
    }

    @Test
    public void controllaEScaricaUnIndiceFirmato() throws Exception {
        try (CartellaRilasci rilasci = new CartellaRilasci()) {
            rilasci.pubblica(2, "selrezo-2.apk");
            assertEquals("disponibile", esito(rilasci));
            assertTrue(AggiornamentoApk.disponibile(app));
            File apk = AggiornamentoApk.scarica(app, rilasci.indirizzo(), rilasci.chiavePubblica());
            // The download counts only if its SHA-256 equals that of the APK that was published.
            assertEquals(AggiornamentoApk.sha256(CartellaRilasci.APK), AggiornamentoApk.sha256(apk));
        }
    }

    @Test
    public void esitiDelControllo() throws Exception {
        try (CartellaRilasci rilasci = new CartellaRilasci(); CartellaRilasci altra = new CartellaRilasci()) {
            // Nothing is published yet, so the server answers 404 for the index, and that is
            // reported as "nessuno", not as an error.
            assertEquals("nessuno", esito(rilasci));
            rilasci.pubblica(1, "selrezo-2.apk");
            // versionCode 1 is not newer than the installed app, so the check reports
            // "aggiornata".
            assertEquals("aggiornata", esito(rilasci));
            // A validly signed index is still refused when the APK name contains ".." or a slash.
            rilasci.pubblica(2, "..selrezo-2.apk");
            assertEquals("errore", esito(rilasci));
            rilasci.pubblica(2, "cartella/selrezo-2.apk");
            assertEquals("errore", esito(rilasci));
            assertEquals("Controllo non riuscito: il file non e' un aggiornamento valido",
                    AggiornamentoApk.stato(app).messaggio);
            altra.pubblica(2, "selrezo-2.apk");
            // Puts in the index signed by the other folder's key: the text is well formed, but its
            // signature fails against this folder's key.
            rilasci.file.put(Rilasci.FILE_ULTIMA, altra.file.get(Rilasci.FILE_ULTIMA));
            assertEquals("errore", esito(rilasci));
            // After a failed check the app does not report an update as available.
            assertFalse(AggiornamentoApk.disponibile(app));
        }
    }

    @Test
    public void scaricaRifiutaUnFileCheNonTorna() throws Exception {
        try (CartellaRilasci rilasci = new CartellaRilasci()) {
            rilasci.pubblica(2, "selrezo-2.apk");
            // Changes the APK bytes after the index was signed, so the download no longer matches
            // the announced sha256.
            rilasci.file.put("selrezo-2.apk", "un altro file".getBytes());
            Exception errore = assertThrows(IllegalStateException.class,
                    () -> AggiornamentoApk.scarica(app, rilasci.indirizzo(), rilasci.chiavePubblica()));
            assertEquals("il file scaricato non corrisponde (impronta diversa): riprova", errore.getMessage());

            // pubblica puts the real APK bytes back but announces versionCode 3, while the file is
            // version 2, so only the version check can reject it.
            rilasci.pubblica(3, "selrezo-2.apk");
            errore = assertThrows(IllegalStateException.class,
                    () -> AggiornamentoApk.scarica(app, rilasci.indirizzo(), rilasci.chiavePubblica()));
            assertEquals("il file scaricato non e' questa app nella versione annunciata", errore.getMessage());
            // A rejected download leaves no APK behind in files/aggiornamenti.
            assertFalse(new File(new File(app.getFilesDir(), "aggiornamenti"), "selrezo-2.apk").exists());
        }
    }
}
