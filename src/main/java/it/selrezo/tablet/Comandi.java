package it.selrezo.tablet;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comandi verso il servizio Selrezo locale e utilita' per file e impostazioni.
 */
final class Comandi {

    /** Nome della richiesta di azzeramento. */
    static final String RICHIESTA_AZZERA = "RICHIESTA_AZZERA";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Comandi() {}

    /**
     * Returns filesDir/selrezo, creating it on first use; the mkdirs result is not checked, so a
     * failed creation shows up later as an exception in the caller's read or write.
     */
    static File cartella(Context contesto) {
        File cartella = new File(contesto.getFilesDir(), "selrezo");
        if (!cartella.isDirectory()) {
            cartella.mkdirs();
        }
        return cartella;
    }

    /**
     * startForegroundService is used so the start is allowed from the background on Android O and
     * later; the service decides what AZIONE_RIAVVIA does.
     */
    static void riavvia(Context contesto) {
        contesto.startForegroundService(new Intent(contesto, ServizioSelrezo.class)
                .setAction(ServizioSelrezo.AZIONE_RIAVVIA));
    }

    /**
     * Looks in filesDir/pacchetti, not in the selrezo folder used by the other helpers.
     */
    static boolean ciSonoDatiDemo(Context contesto) {
        return new File(new File(contesto.getFilesDir(), "pacchetti"),
                "dati_iniziali.zip").isFile();
    }

    /**
     * Files.write with no options creates the file or truncates it, so the new value replaces any
     * earlier content; I/O errors reach the caller.
     */
    static void scriviRichiesta(Context contesto, String nome, String valore)
            throws Exception {
        Files.write(new File(cartella(contesto), nome).toPath(),
                valore.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any failure, including a missing file, gives an empty string, so callers cannot tell a
     * missing file from an empty one; the content is trimmed, dropping trailing newlines.
     */
    static String leggi(Context contesto, String nome) {
        try {
            return new String(Files.readAllBytes(
                    new File(cartella(contesto), nome).toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception errore) {
            return "";
        }
    }

    /** Copia il log nella cartella Download. */
    static String salvaLog(Context contesto) {
        File log = new File(cartella(contesto), "sublimalog.txt");
        // Checked first, so a missing log reports that state even on Android versions below Q.
        if (!log.exists()) {
            return "Il log non c'e' ancora";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "Su questa versione di Android il log si legge con Android Studio";
        }
        // The current time in milliseconds keeps repeated saves from clashing on the same display
        // name.
        String nome = "sublimalog_" + System.currentTimeMillis() + ".txt";
        try {
            ContentValues valori = new ContentValues();
            valori.put(MediaStore.MediaColumns.DISPLAY_NAME, nome);
            valori.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            ContentResolver risolutore = contesto.getContentResolver();
            Uri destinazione = risolutore.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, valori);
            try (FileInputStream sorgente = new FileInputStream(log);
                 OutputStream uscita = risolutore.openOutputStream(destinazione)) {
                byte[] buffer = new byte[65536];
                int letti;
                // Copies in 64 KiB chunks until read signals end of stream.
                while ((letti = sorgente.read(buffer)) > 0) {
                    uscita.write(buffer, 0, letti);
                }
            }
            return "Log salvato in Download: " + nome;
        } catch (Exception eccezione) {
            // Every failure becomes a message for the user instead of an exception.
            return "Log non salvato: " + eccezione.getMessage();
        }
    }

    /** Chiama il servizio e riduce la risposta a un messaggio da mostrare. */
    static String chiedi(Context contesto, String percorso) {
        try {
            // Message wins when present; otherwise Result decides, so {"Result":"OK"} gives
            // "Fatto" and {"Result":"KO"} gives "Non riuscito".
            JSONObject esito = new JSONObject(get(contesto, percorso));
            return esito.optString("Message", "OK".equals(esito.optString("Result"))
                    ? "Fatto" : "Non riuscito");
        } catch (Exception eccezione) {
            // Reached on connection errors, on HTTP error statuses (getInputStream throws for
            // them), and on bodies that are not JSON.
            return "Non riuscito (Selrezo e' acceso?): " + eccezione.getMessage();
        }
    }

    /* ---------------------------------------------------------------------
       Il PIN amministratore: il controllo lo fa il servizio locale.
       --------------------------------------------------------------------- */

    /** L'esito di un tentativo, con il messaggio da mostrare. */
    static final class EsitoPin {
        /**
         * Result kinds: OK carries an empty message, the others carry the text to show.
         */
        static final int NESSUN_PIN = 1;
        static final int NON_CONTROLLA = 2;
        static final int OK = 0;
        static final int RIFIUTATO = 3;
        final int tipo;
        final String messaggio;
        EsitoPin(int tipo, String messaggio) {
            this.tipo = tipo;
            this.messaggio = messaggio;
        }
    }

    /** Manda il PIN al servizio locale, che fa il confronto. */
    static EsitoPin verificaPinAmministratore(String pin) {
        HttpURLConnection connessione = null;
        try {
            // Form-encoding the PIN keeps characters such as & or = from breaking the pin field.
            byte[] corpo = ("pin=" + URLEncoder.encode(pin, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            URL indirizzo = new URL(
                    "http://127.0.0.1:" + ServizioSelrezo.PORTA
                    + "/verifica_pin_amministratore");
            connessione = (HttpURLConnection) indirizzo.openConnection();
            connessione.setRequestMethod("POST");
            // Short timeouts, unlike get, so a silent service gives a quick NON_CONTROLLA.
            connessione.setConnectTimeout(3000);
            connessione.setReadTimeout(10000);
            connessione.setDoOutput(true);
            connessione.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // Closing the output stream completes the request body before getResponseCode sends it
            // and waits for the answer.
            try (OutputStream uscita = connessione.getOutputStream()) {
                uscita.write(corpo);
            }
            int codice = connessione.getResponseCode();
            // A 404 is read as a service without this endpoint, so the PIN is reported as not
            // checkable rather than rejected.
            if (codice == HttpURLConnection.HTTP_NOT_FOUND) {
                return new EsitoPin(EsitoPin.NON_CONTROLLA,
                        "Questo Selrezo non sa ancora controllare il PIN.");
            }
            // Every other non-2xx status counts as a rejection and shows the code, for example
            // "Selrezo ha risposto 500: riprova."
            if (codice < 200 || codice >= 300) {
                return new EsitoPin(EsitoPin.RIFIUTATO, "Selrezo ha risposto "
                        + codice + ": riprova.");
            }
            String testo;
            try (InputStream flusso = connessione.getInputStream()) {
                ByteArrayOutputStream deposito = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int letti;
                while ((letti = flusso.read(buffer)) > 0) {
                    deposito.write(buffer, 0, letti);
                }
                testo = new String(deposito.toByteArray(),
                        StandardCharsets.UTF_8);
            }
            JSONObject risposta = new JSONObject(testo);
            String esito = risposta.optString("Result");
            // Without a Message field a refusal falls back to "PIN non valido."; NESSUN_PIN keeps
            // the service's text.
            String messaggio = risposta.optString("Message", "PIN non valido.");
            if ("OK".equals(esito)) {
                return new EsitoPin(EsitoPin.OK, "");
            }
            if ("NESSUN_PIN".equals(esito)) {
                return new EsitoPin(EsitoPin.NESSUN_PIN, messaggio);
            }
            return new EsitoPin(EsitoPin.RIFIUTATO, messaggio);
        } catch (JSONException erroreJson) {
            return new EsitoPin(EsitoPin.RIFIUTATO,
                    "Risposta di Selrezo non leggibile: riprova.");
        } catch (Exception errore) {
            return new EsitoPin(EsitoPin.NON_CONTROLLA,
                    "Selrezo non risponde.");
        } finally {
            // Runs on every return path, releasing the connection even after an early 404 or error
            // status.
            if (connessione != null) {
                connessione.disconnect();
            }
        }
    }

    /** GET al servizio locale, con la chiave interna nell'intestazione. */
    static String get(Context contesto, String percorso) throws Exception {
        // percorso is appended as it is, so it must start with "/", as in "/_android/backup".
        HttpURLConnection connessione = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + ServizioSelrezo.PORTA + percorso).openConnection();
        // The header value comes from the CHIAVE_INTERNA file and is empty when that file is
        // missing.
        connessione.setRequestProperty("X-Selrezo-Android",
                leggi(contesto, "CHIAVE_INTERNA"));
        connessione.setConnectTimeout(5000);
        /* Lettura lunga: il backup puo' richiedere diversi minuti. */
        connessione.setReadTimeout(900000);
        try (InputStream flusso = connessione.getInputStream()) {
            ByteArrayOutputStream deposito = new ByteArrayOutputStream();
            // The whole body is buffered in memory and decoded as UTF-8 only at the end, so
            // multi-byte characters split across reads stay intact.
            byte[] buffer = new byte[8192];
            int letti;
            while ((letti = flusso.read(buffer)) > 0) {
                deposito.write(buffer, 0, letti);
            }
            return new String(deposito.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Chiede il backup al servizio, lo copia in Download e, se la copia
     * riesce, cancella l'originale.
     */
    static String salvaBackup(Context contesto) {
        // Checked before the request, so no backup is produced on a device that could not copy it
        // to Download.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "Su questa versione di Android il backup si copia con Android Studio";
        }
        File pronto;
        try {
            JSONObject esito = new JSONObject(
                    get(contesto, "/_android/backup"));
            if (!"OK".equals(esito.optString("Result"))) {
                return "Backup non riuscito: " + esito.optString("Message");
            }
            // getString throws when "file" is missing, which the catch turns into a failure
            // message.
            pronto = new File(esito.getString("file"));
        } catch (Exception eccezione) {
            return "Backup non riuscito (Selrezo e' acceso?): "
                    + eccezione.getMessage();
        }
        String messaggio = copiaInDownload(contesto, pronto, pronto.getName(),
                "application/zip");
        // Tied to the success text of copiaInDownload: the backup is deleted only after a
        // successful copy, and changing that prefix there would stop the deletion.
        if (messaggio.startsWith("Salvato in Download")) {
            pronto.delete();
        }
        return messaggio;
    }

    /** Copia un file nella cartella Download col nome e il tipo dati. */
    static String copiaInDownload(Context contesto, File sorgenteFile,
            String nome, String tipo) {
        // Callers must check for Android Q themselves, since MediaStore.Downloads is not there
        // before it.
        try {
            ContentValues valori = new ContentValues();
            valori.put(MediaStore.MediaColumns.DISPLAY_NAME, nome);
            valori.put(MediaStore.MediaColumns.MIME_TYPE, tipo);
            ContentResolver risolutore = contesto.getContentResolver();
            Uri destinazione = risolutore.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, valori);
            try (FileInputStream sorgente = new FileInputStream(sorgenteFile);
                 OutputStream uscita = risolutore.openOutputStream(destinazione)) {
                byte[] buffer = new byte[65536];
                int letti;
                while ((letti = sorgente.read(buffer)) > 0) {
                    uscita.write(buffer, 0, letti);
                }
            }
            return "Salvato in Download: " + nome;
        } catch (Exception eccezione) {
            return "Non salvato: " + eccezione.getMessage();
        }
    }

    /** L'app e' esclusa dall'ottimizzazione della batteria? */
    static boolean esclusaDalRisparmio(Context contesto) {
        PowerManager potenza = (PowerManager)
                contesto.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not excluded.
        return potenza != null
                && potenza.isIgnoringBatteryOptimizations(contesto.getPackageName());
    }

    /** Android ha limitato l'app in background (background restricted, dal P in su)? */
    static boolean limitataInBackground(Context contesto) {
        // isBackgroundRestricted exists only from Android P, so older versions report no
        // restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        ActivityManager gestore = (ActivityManager)
                contesto.getSystemService(Context.ACTIVITY_SERVICE);
        return gestore != null && gestore.isBackgroundRestricted();
    }

    /**
     * Apre le impostazioni per escludere l'app dal risparmio energia,
     * provando le schermate in ordine finche' una si apre.
     */
    static void apriEsclusioneRisparmio(Context contesto, boolean soloDettagli) {
        Intent[] tentativi;
        if (soloDettagli) {
            /* Solo la pagina dei dettagli dell'app. */
            tentativi = new Intent[] { new Intent(
                    android.provider.Settings
                            .ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:"
                            + contesto.getPackageName())) };
        } else {
            // Tried in order: the direct request dialog for this package, then the general list of
            // exclusions, then the app's details page.
            tentativi = new Intent[] {
                new Intent(android.provider
                        .Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:"
                                + contesto.getPackageName())),
                new Intent(android.provider.Settings
                        .ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                new Intent(android.provider.Settings
                        .ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                        .parse("package:" + contesto.getPackageName()))
            };
        }
        for (Intent tentativo : tentativi) {
            try {
                // The first screen that opens ends the method; if every attempt throws, nothing
                // opens and the caller is not told.
                contesto.startActivity(tentativo);
                return;
            } catch (Exception nonRiuscito) {
                /* al prossimo */
            }
        }
    }

    /** Il primo indirizzo IPv4 della rete locale del tablet, o vuoto. */
    static String indirizzoRete() {
        try {
            for (NetworkInterface rete : Collections.list(
                    NetworkInterface.getNetworkInterfaces())) {
                if (!rete.isUp() || rete.isLoopback()) {
                    continue;
                }
                for (InetAddress indirizzo : Collections.list(
                        rete.getInetAddresses())) {
                    // Only private IPv4 ranges (10/8, 172.16/12, 192.168/16) qualify; the result
                    // is the first match in the order the system lists interfaces.
                    if (indirizzo instanceof Inet4Address
                            && indirizzo.isSiteLocalAddress()) {
                        return indirizzo.getHostAddress();
                    }
                }
            }
        } catch (Exception errore) {
            /* nessuna rete */
        }
        return "";
    }

    /** Lo stato dei pacchetti da stato_pacchetti.json, o null. */
    static JSONObject statoPacchetti(Context contesto) {
        try {
            // leggi gives an empty string for a missing file and new JSONObject("") throws, so
            // both a missing file and invalid JSON yield null.
            return new JSONObject(leggi(contesto, "stato_pacchetti.json"));
        } catch (Exception eccezione) {
            return null;
        }
    }

    /** Lo stato della licenza da stato_licenza.json, o null. */
    static JSONObject statoLicenza(Context contesto) {
        try {
            // Same path as statoPacchetti: a missing or invalid stato_licenza.json yields null.
            return new JSONObject(leggi(contesto, "stato_licenza.json"));
        } catch (Exception eccezione) {
            return null;
        }
    }
}
