/*
 * Tests the settings screen button by button, in Robolectric. Files placed in the app's folder set
 * up each scenario. Downloads are captured by registering an output stream on the content
 * resolver, and file picking is simulated by answering the document request. Actions that need
 * Selrezo to restart are checked through the command sent to the service, the RIAVVIA string, and
 * by the activity finishing. Refused or unconfirmed actions must leave no request file and send no
 * command.
 */
package it.selrezo.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImpostazioniActivityTest {

    /**
     * The text Prove.azioneDelServizio gives for a ServizioSelrezo start with the RIAVVIA action.
     */
    private static final String RIAVVIA = ".ServizioSelrezo it.selrezo.tablet.RIAVVIA";

    private static ImpostazioniActivity apri() {
        return Robolectric.buildActivity(ImpostazioniActivity.class).setup().get();
    }

    /** Quello che l'attivita' scrive nel primo file di Download. */
    private static ByteArrayOutputStream download(Activity attivita) {
        ByteArrayOutputStream scritto = new ByteArrayOutputStream();
        // Whatever the activity writes to the first item under MediaStore Downloads ends up in the
        // returned buffer, so the test can read the saved bytes.
        shadowOf(attivita.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), scritto);
        return scritto;
    }

    @Test
    public void mostraProfiloLicenzaESottofondo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Prove.scrivi(app, "PROFILO", "demo");
        Prove.scrivi(app, "RILASCIO", "2026.1");
        // A licence stored as "valida" is expected on screen as "Stato: attiva", with the modules
        // joined by ", ".
        Prove.scrivi(app, "stato_licenza.json",
                "{\"stato\":\"valida\",\"cliente\":\"Bar Sport\",\"moduli\":[\"cassa\",\"magazzino\"]}");
        ImpostazioniActivity attivita = apri();
        String testi = Prove.testi(attivita);
        assertTrue(testi, testi.contains("Profilo: demo\nSorgenti Selrezo: 2026.1\nApp: 1.0"));
        assertTrue(testi, testi.contains("Stato: attiva\nCliente: Bar Sport\nModuli: cassa, magazzino"));
        // The warning is shown while the app is still under battery optimisation; the button then
        // opens the system request to be exempted.
        assertTrue(testi, testi.contains("ATTENZIONE: Android può fermare Selrezo"));
        Prove.bottone(attivita, "Consenti a Selrezo di restare acceso").performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(attivita).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(Prove.testi(apri()).contains("Selrezo resta acceso anche quando"));
    }

    @Test
    public void salvaUnBackupInDownload() throws Exception {
        // Only the backup test starts Selrezo, and the finally block stops it even on failure.
        Prove.avviaSelrezo();
        try {
            ImpostazioniActivity attivita = apri();
            ByteArrayOutputStream scritto = download(attivita);
            Prove.bottone(attivita, "Salva un backup in Download").performClick();
            Prove.aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .startsWith("Salvato in Download: backup_"));
            boolean profilo = false;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(scritto.toByteArray()))) {
                // Scans every entry in the saved zip; the backup counts only if it contains
                // PROFILO.
                for (ZipEntry voce; (voce = zip.getNextEntry()) != null; ) {
                    profilo |= voce.getName().equals("PROFILO");
                }
            }
            assertTrue(profilo);
            // The backup folder is expected to be empty afterwards, so no copy remains inside the
            // app.
            assertEquals(0, new File(Comandi.cartella(attivita), "backup").list().length);
        } finally {
            Prove.spegniSelrezo();
        }
    }

    @Test
    public void ripristinaSoloUnBackupDiSelrezo() throws Exception {
        ImpostazioniActivity attivita = apri();
        File ripristino = new File(Comandi.cartella(attivita), "RIPRISTINO.zip");
        // A zip without PROFILO is refused with a toast, leaves no RIPRISTINO.zip and sends the
        // service no command.
        scegli(attivita, zip(attivita, "altro.txt"));
        assertEquals("Il file scelto non e' un backup di Selrezo", ShadowToast.getTextOfLatestToast());
        assertFalse(ripristino.exists());
        assertNull(Prove.azioneDelServizio());

        File backup = zip(attivita, "PROFILO");
        scegli(attivita, backup);
        // An accepted backup is copied byte for byte to RIPRISTINO.zip. RICHIESTA_RIPRISTINO is
        // set to "1", the service gets RIAVVIA and the screen closes.
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(ripristino.toPath()));
        assertEquals("1", Comandi.leggi(attivita, "RICHIESTA_RIPRISTINO"));
        assertEquals(RIAVVIA, Prove.azioneDelServizio());
        assertTrue(attivita.isFinishing());
    }

    private static File zip(Context contesto, String voce) throws Exception {
        // Builds a temporary zip in the cache with one entry named voce whose content is "demo";
        // the entry name alone decides whether it passes as a backup.
        File file = File.createTempFile("scelto", ".zip", contesto.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(voce));
            zip.write("demo".getBytes());
        }
        return file;
    }

    private static void scegli(ImpostazioniActivity attivita, File file) {
        Prove.bottone(attivita, "Ripristina un backup").performClick();
        // The restore has to be confirmed with "ripristina" before the document picker opens.
        Prove.conferma("ripristina");
        Intent scelta = shadowOf(attivita).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, scelta.getAction());
        // Answers the picker with RESULT_OK and a file Uri, as if the user had chosen that file.
        shadowOf(attivita).receiveResult(scelta, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void applicaISorgentiScaricati() throws Exception {
        // A package state of "scaricato" is what the apply button expects; confirming its dialog
        // restarts Selrezo.
        Prove.scrivi(RuntimeEnvironment.getApplication(),
                "stato_pacchetti.json", "{\"esito\":\"scaricato\",\"ultimo\":\"2026.2\"}");
        ImpostazioniActivity attivita = apri();
        Prove.bottone(attivita, "Applica l'aggiornamento di Selrezo").performClick();
        Prove.premi(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RIAVVIA, Prove.azioneDelServizio());
        assertTrue(attivita.isFinishing());
    }

    @Test
    public void nuovaInstallazioneSoloConAzzera() {
        ImpostazioniActivity attivita = apri();
        Prove.bottone(attivita, "Nuova installazione: database vuoto").performClick();
        Prove.conferma("azzero");
        // Any word other than "AZZERA" is refused: the request file stays empty, because
        // Comandi.leggi gives "" for a missing file.
        assertEquals("Non confermato", ShadowToast.getTextOfLatestToast());
        assertEquals("", Comandi.leggi(attivita, "RICHIESTA_AZZERA"));

        Prove.bottone(attivita, "Nuova installazione: database vuoto").performClick();
        Prove.conferma("AZZERA");
        // The confirmed reset writes "nuovo" to RICHIESTA_AZZERA and restarts Selrezo, which is
        // expected to read that request.
        assertEquals("nuovo", Comandi.leggi(attivita, "RICHIESTA_AZZERA"));
        assertEquals(RIAVVIA, Prove.azioneDelServizio());
    }

    @Test
    public void riavviaESalvaIlLog() throws Exception {
        ImpostazioniActivity attivita = apri();
        Prove.bottone(attivita, "Salva il log in Download").performClick();
        // Without sublimalog.txt nothing is saved, and a toast says so.
        assertEquals("Il log non c'e' ancora", ShadowToast.getTextOfLatestToast());

        Prove.scrivi(attivita, "sublimalog.txt", "riga del log");
        ByteArrayOutputStream scritto = download(attivita);
        Prove.bottone(attivita, "Salva il log in Download").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Log salvato in Download: sublimalog_"));
        // The saved log holds exactly the contents of sublimalog.txt.
        assertEquals("riga del log", scritto.toString());

        // Restart sends RIAVVIA to the service and closes the settings screen.
        Prove.bottone(attivita, "Riavvia Selrezo").performClick();
        assertEquals(RIAVVIA, Prove.azioneDelServizio());
        assertTrue(attivita.isFinishing());
    }
}
