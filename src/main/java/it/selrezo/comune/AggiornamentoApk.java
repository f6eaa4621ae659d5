package it.selrezo.comune;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Aggiornamento dell'app fuori dal Play Store.
 *
 * Accanto all'APK si pubblica un indice firmato che dice l'ultima versione e
 * l'impronta SHA-256 del file. L'APK scaricato deve avere quell'impronta, il nome
 * di pacchetto di questa app e il versionCode annunciato dall'indice.
 *
 * L'indirizzo della cartella dei rilasci e la chiave pubblica li passa ogni app.
 */
public final class AggiornamentoApk {

    /** File delle preferenze condiviso tra controllo, installazione ed Esito. */
    private static final String PREFERENZE = "aggiornamento_apk";

    /** Dove finiscono gli APK scaricati. */
    private static final String CARTELLA = "aggiornamenti";

    private AggiornamentoApk() { /* classe di utilita' */ }

    /**
     * Lo stato di aggiornamento piu' recente, per scriverlo nella finestra delle
     * informazioni. Conserva l'ultimo esito anche fra una riapertura e l'altra.
     */
    public static final class Stato {
        /** "disponibile", "aggiornata", "errore" o "nessuno" (anche se mai controllato). */
        public final String esito;
        /** Il testo da mostrare. */
        public final String messaggio;
        /** Le novita' pubblicate insieme all'aggiornamento. */
        public final String note;

        public final String versione;
        public final long versionCode;

        /** Quando e' stato fatto l'ultimo controllo, in italiano. */
        public final String controllatoIl;

        Stato(SharedPreferences p) {
            esito = p.getString("esito", "nessuno");
            messaggio = p.getString("messaggio", "Mai controllato");
            versione = p.getString("versione", "");
            versionCode = p.getLong("versionCode", 0);
            note = p.getString("note", "");
            controllatoIl = p.getString("controllato_il", "");
        }
    }

    /** Lo stato dell'ultimo controllo, letto dalla finestra delle informazioni. */
    public static Stato stato(Context c) {
        return new Stato(c.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE));
    }

    /**
     * Se lo stato salvato dice che c'e' un aggiornamento.
     *
     * Controlla anche di persona che sia piu' nuovo di quello installato: dopo
     * l'installazione quello che lo stato ricorda puo' non essere piu' vero.
     */
    public static boolean disponibile(Context c) {
        Stato s = stato(c);
        return "disponibile".equals(s.esito)
                && s.versionCode > installata(c);
    }

    /** Codice di versione dell'app installata, per sapere se l'indice e' piu' nuovo. */
    public static long installata(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(
                    c.getPackageName(), 0);
            // From API 28 the long version code is used; below that the int field is used, and the
            // published value is compared against it.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ignorata) {
            // Returning 0 makes any published versionCode above 0 count as newer.
            return 0;
        }
    }

    /**
     * Controlla se l'indice pubblica una versione piu' nuova, e si ferma li',
     * usando la chiave pubblica predefinita.
     *
     * Non scarica l'APK. Salva l'esito per la finestra delle informazioni.
     *
     * @param urlIndice indirizzo della cartella dei rilasci
     */
    public static Stato controlla(Context c, String urlIndice) {
        return controlla(c, urlIndice, Rilasci.CHIAVE_PUBBLICA);
    }

    /**
     * Come sopra, con la chiave pubblica indicata.
     *
     * @param chiavePubblica chiave di firma dell'indice, in formato PEM
     */
    public static Stato controlla(Context c, String urlIndice,
            String chiavePubblica) {
        SharedPreferences.Editor ed = c
                .getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
        ed.putString("controllato_il", new SimpleDateFormat(
                "dd/MM/yyyy HH:mm", Locale.ITALY).format(new Date()));
        try {
            // The index and the APK names are appended directly to urlIndice, so urlIndice is
            // expected to end with a slash.
            String indice = scaricaTesto(urlIndice + Rilasci.FILE_ULTIMA);
            if (indice == null) {
                ed.putString("esito", "nessuno")
                        .putString("messaggio", "Nessuna versione pubblicata");
            } else {
                // The JSON is parsed only from what Firmato.leggi returns for this index and key.
                // Any exception here ends in the "errore" branch, and nothing announced by the
                // index is saved.
                JSONObject info = new JSONObject(Firmato.leggi(indice,
                        chiavePubblica));
                String nomeApk = info.getString("apk");
                // The APK name is later appended to both the folder and the URL. Refusing "/" and
                // ".." keeps it a single file name inside the updates folder.
                if (!"aggiornamento".equals(info.optString("tipo"))
                        || nomeApk.contains("/") || nomeApk.contains("..")) {
                    throw new IllegalStateException("il file non e' un aggiornamento valido");
                }
                long versionCodePubblicato = info.getLong("versionCode");
                ed.putString("versione", info.getString("versione"))
                        .putLong("versionCode", versionCodePubblicato)
                        .putString("apk", nomeApk)
                        .putString("sha256", info.getString("sha256"))
                        .putLong("dimensione", info.optLong("dimensione"))
                        .putString("note", info.optString("note"))
                        .putString("da", urlIndice);
                // The announced data is saved even when it is not newer, so the information window
                // can still show the latest published version.
                if (versionCodePubblicato > installata(c)) {
                    // The size is shown in decimal megabytes with an Italian decimal comma:
                    // 12345678 bytes gives "12,3 MB". If dimensione is missing, optLong gives 0
                    // and the text reads "0,0 MB".
                    ed.putString("esito", "disponibile").putString("messaggio",
                            String.format(Locale.ITALY,
                            "Disponibile la versione %s (%.1f MB)",
                            info.getString("versione"),
                            info.optLong("dimensione") / 1e6));
                } else {
                    ed.putString("esito", "aggiornata").putString("messaggio",
                            "Aggiornata (ultima pubblicata: "
                            + info.getString("versione") + ")");
                }
            }
        } catch (Exception e) {
            ed.putString("esito", "errore")
                    .putString("messaggio", "Controllo non riuscito: " + e.getMessage());
        }
        // This is a synchronous commit rather than apply, because scarica reads these values back
        // straight after calling controlla.
        ed.commit();
        return stato(c);
    }

    /**
     * Scarica l'APK dell'ultimo aggiornamento annunciato dall'indice firmato.
     *
     * Se qualcosa non torna lancia un'eccezione con un messaggio da mostrare
     * all'utente, tipo "il file scaricato non corrisponde".
     *
     * @return il file dell'APK pronto da installare
     */
    public static File scarica(Context c, String urlIndice,
            String chiavePubblica) throws Exception {
        SharedPreferences p = c
                .getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);

        // Fresco, cosi' di quello che si scarica c'e' sempre la firma appena
        // verificata e lo stato si riallinea da solo.
        controlla(c, urlIndice, chiavePubblica);
        // disponibile also re-checks versionCode against the installed one, so a version that is
        // already installed is never downloaded again.
        if (!disponibile(c)) {
            throw new IllegalStateException(stato(c).messaggio);
        }

        // These values come from the controlla call just above. Their defaults are never used,
        // because disponibile returned true.
        String nomeApk = p.getString("apk", "");
        String sha = p.getString("sha256", "");
        long versionCodePubblicato = p.getLong("versionCode", 0);

        // Cartella privata dell'app (filesDir): non servono permessi.
        File dir = new File(c.getFilesDir(), CARTELLA);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cartella degli aggiornamenti non creata");
        }

        // Toglie tutto tranne l'APK annunciato: download interrotti e versioni
        // superate.
        File[] sparsi = dir.listFiles();
        if (sparsi != null) {
            for (File f : sparsi) {
                // Only the exact announced name survives. A leftover ".part" file or an older APK
                // is removed on every call.
                boolean valido = f.getName().equals(nomeApk);
                if (!valido && !f.delete()) {
                    // If the file cannot be deleted now, it is retried when the process exits.
                    f.deleteOnExit();
                }
            }
        }

        File apk = new File(dir, nomeApk);

        // Si scarica solo se il file manca o se la sua impronta non torna.
        if (!apk.isFile() || !sha.equalsIgnoreCase(sha256(apk))) {
            // The download goes to a ".part" file first. The announced name therefore only ever
            // holds a file whose hash matched when it was renamed.
            File parziale = new File(dir, nomeApk + ".part");
            scaricaFile(urlIndice + nomeApk, parziale);
            String remoto = sha256(parziale);
            // L'APK deve essere davvero quello annunciato dall'indice firmato:
            // senza, basterebbe sostituire il file sul server.
            if (!sha.equalsIgnoreCase(remoto)) {
                // The partial file is removed so the next attempt starts from scratch.
                parziale.delete();
                throw new IllegalStateException("il file scaricato non corrisponde (impronta diversa): riprova");
            }
            if (!parziale.renameTo(apk)) {
                throw new IllegalStateException("file scaricato non salvato");
            }
        }

        // L'APK deve essere questa app (stesso pacchetto) e avere il versionCode
        // annunciato.
        PackageInfo archivio = c.getPackageManager()
                .getPackageArchiveInfo(apk.getPath(), 0);
        // -1 stands for an archive that cannot be read. Such a file is rejected by the null check
        // below anyway.
        long versionCodeArchivio = archivio == null ? -1
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? archivio.getLongVersionCode() : archivio.versionCode;
        if (archivio == null || !c.getPackageName().equals(archivio.packageName)
                || versionCodeArchivio != versionCodePubblicato) {
            // The file is removed so it is not reused by the hash check on the next call.
            apk.delete();
            throw new IllegalStateException("il file scaricato non e' questa app nella versione annunciata");
        }
        return apk;
    }

    /**
     * Chiede conferma e, se l'utente dice si', scarica e installa.
     *
     * @param avviso testo aggiunto in fondo al messaggio della finestra
     */
    public static void proponi(final Activity attivita, final String nomeApp,
            String avviso, final String da, final String chiavePubblica) {
        Stato s = stato(attivita);
        new AlertDialog.Builder(attivita)
                .setTitle("Aggiornamento di " + nomeApp)
                .setMessage(s.messaggio
                        + (s.note.isEmpty() ? "" : "\n\nNovità:\n" + s.note)
                        + "\n\n" + avviso)
                .setPositiveButton("Aggiorna ora", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        aggiorna(attivita, nomeApp, da, chiavePubblica);
                    }
                })
                .setNegativeButton("Dopo", null)
                .show();
    }

    /**
     * Scarica e installa l'ultimo aggiornamento, in un thread a parte.
     *
     * Se manca il permesso di installare, manda l'utente alla pagina per darlo
     * e si ferma: si riprova dopo averlo dato.
     */
    public static void aggiorna(final Activity attivita,
            final String nomeApp, final String da,
            final String chiavePubblica) {
        // Without the install permission nothing is downloaded. The user is sent to the settings
        // page and has to press again afterwards.
        if (!attivita.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(attivita)
                    .setTitle("Permesso per aggiornare")
                    .setMessage("Android chiede di consentire a " + nomeApp
                            + " di installare i propri aggiornamenti.\n\n"
                            + "Nella pagina che si apre attiva «Consenti da questa fonte», "
                            + "poi torna indietro e premi di nuovo «Aggiorna».")
                    .setPositiveButton("Apri", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            attivita.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + attivita.getPackageName())));
                        }
                    })
                    .setNegativeButton("Annulla", null)
                    .show();
            return;
        }
        ProgressBar barra = new ProgressBar(attivita);
        barra.setPadding(0, 40, 0, 40);
        // The wait dialog cannot be cancelled, so the user cannot start a second update while this
        // one runs.
        final AlertDialog attesa = new AlertDialog.Builder(attivita)
                .setTitle("Aggiornamento di " + nomeApp)
                .setMessage("Sto scaricando l'aggiornamento.\n\n"
                        + "Non chiudere l'app e non spegnere lo schermo.")
                .setView(barra)
                .setCancelable(false)
                .show();
        // The network and the file work run off the UI thread. Any exception is reduced to its
        // message for the dialog, or to its class name when it has no message.
        new Thread(new Runnable() {
            @Override public void run() {
                String errore = null;
                try {
                    File apk = AggiornamentoApk.scarica(attivita, da, chiavePubblica);
                    installa(attivita, apk);
                } catch (Exception e) {
                    errore = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String msg = errore;
                // Dialogs may only be touched on the UI thread.
                attivita.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            // dismiss can throw if the activity window is already gone. That case
                            // is ignored.
                            attesa.dismiss();
                        } catch (Exception ignorata) {
                        }
                        // L'errore si mostra solo se l'attivita' non sta chiudendo.
                        if (msg != null && !attivita.isFinishing()) {
                            new AlertDialog.Builder(attivita)
                                    .setTitle("Aggiornamento")
                                    .setMessage("Non riuscito: " + msg)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                });
            }
        }, "aggiornamento-apk").start();
    }

    /**
     * Passa l'APK all'installatore di Android in una sessione; l'esito arriva
     * a {@link Esito}.
     */
    private static void installa(final Context c, File apk) throws Exception {
        PackageInstaller ins = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams par = new PackageInstaller
                .SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this app's own package.
        par.setAppPackageName(c.getPackageName());
        par.setSize(apk.length());
        // setRequireUserAction exists only from API 31. Below that, Android always asks the user
        // for confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Dove Android lo consente, aggiorna senza chiedere di nuovo
            // conferma all'utente.
            par.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        int id = ins.createSession(par);
        PackageInstaller.Session ses = ins.openSession(id);
        try {
            InputStream in = new FileInputStream(apk);
            // The declared length has to match the bytes written below.
            OutputStream out = ses.openWrite("app.apk", 0, apk.length());
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // The data is flushed to disk before the stream is closed and the session is
                // committed.
                ses.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            Intent esito = new Intent(c, Esito.class);
            // From API 31 a mutability flag is mandatory. It is mutable because the installer adds
            // the status extras to this intent.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0);
            // Codice di richiesta = id della sessione: un PendingIntent per sessione.
            PendingIntent pi = PendingIntent.getBroadcast(c, id, esito, flag);
            // commit returns at once. The outcome reaches Esito later, as a broadcast.
            ses.commit(pi.getIntentSender());
        } catch (Exception e) {
            // Una sessione non inviata non resta nel sistema.
            ses.abandon();
            throw e;
        } finally {
            // The session is closed even if writing or committing fails.
            ses.close();
        }
    }

    /**
     * Riceve l'esito della sessione d'installazione.
     *
     * Se Android chiede la conferma dell'utente, la si apre subito quando l'app
     * e' in primo piano; altrimenti la si tiene da parte per
     * {@link #riproponiConferma(Activity)}.
     */
    public static class Esito extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            // A missing status is treated as a generic failure.
            int stato = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (stato == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent chiedi = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (chiedi != null) {
                    // NEW_TASK is needed because the activity is started from a receiver context,
                    // not from an activity.
                    chiedi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (inPrimoPiano()) {
                        try {
                            c.startActivity(chiedi);
                            return;
                        } catch (Exception ignorata) {
                        }
                    }
                    // In sfondo o lancio non riuscito: si ripropone al ritorno
                    // in primo piano.
                    confermaInSospeso = chiedi;
                }
            } else {
                // Any final status drops a pending confirmation, so an old confirmation screen is
                // never reopened.
                confermaInSospeso = null;
                if (stato != PackageInstaller.STATUS_SUCCESS
                        && stato != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    Toast.makeText(c, "Aggiornamento non installato: "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** La conferma lasciata da parte quando l'app era dietro, fino al suo primo piano. */
    private static Intent confermaInSospeso;

    /** L'app e' in primo piano (finestra portata da qui si vede). */
    private static boolean inPrimoPiano() {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance
                == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** Apre la conferma d'installazione rimasta in sospeso, se c'e'. */
    public static void riproponiConferma(Activity a) {
        // The pending intent is taken and cleared before it is started, so it is offered at most
        // once, even if starting it fails.
        Intent chiedi = confermaInSospeso;
        confermaInSospeso = null;
        if (chiedi != null) {
            try {
                a.startActivity(chiedi);
            } catch (Exception ignorata) {
            }
        }
    }

    private static String scaricaTesto(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15_000);
        con.setReadTimeout(20_000);
        try {
            // A 404 means no release yet. controlla records it as "nessuno", not as an error.
            if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null; // nessun rilascio ancora: non e' un errore
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("risposta " + con.getResponseCode()
                        + " da " + url);
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The size is checked before each write, so at most about 1 MB plus one 8192-byte
            // chunk is kept. Anything beyond that is dropped, not reported.
            while ((n = in.read(buf)) > 0 && b.size() < 1024 * 1024) {
                b.write(buf, 0, n); // un indice e' piccolo: si legge al massimo circa 1 MB
            }
            in.close();
            // The index is decoded as UTF-8.
            return b.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }

    private static void scaricaFile(String url, File dove) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15_000);
        // The timeouts apply to connecting and to each single read, not to the whole download.
        con.setReadTimeout(60_000);
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("risposta " + con.getResponseCode()
                        + " da " + url);
            }
            InputStream in = con.getInputStream();
            // Any existing ".part" file is overwritten.
            OutputStream out = new FileOutputStream(dove);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } finally {
            con.disconnect();
        }
    }

    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder ris = new StringBuilder();
        for (byte b : md.digest()) {
            // The result is lowercase hex, 64 characters, and is compared against the index with
            // equalsIgnoreCase.
            ris.append(String.format("%02x", b & 0xFF));
        }
        return ris.toString();
    }
}
