/*
 * Checks the local service for a newer app build and lets the operator accept it. Once accepted,
 * the service takes a backup and fetches the APK, which is then streamed into a PackageInstaller
 * session. The saved status read by statoSalvato feeds disponibile, which compares its versionCode
 * with the installed one. proponi leads to aggiorna, which runs the download on a worker thread
 * and calls installa. The system reports the session result to Esito, which either opens the
 * confirmation screen or keeps it in the static confermaInSospeso field for riproponiConferma.
 * Aggiornata restarts ServizioSelrezo once the package has been replaced.
 */
package it.selrezo.tablet;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Aggiorna l'app scaricando l'APK tramite il servizio e installandolo con il PackageInstaller. */
final class Aggiornamento {

    private static final String TAG = "Selrezo";
    /**
     * Status file read through Comandi.leggi; the code below reads its "esito", "versionCode",
     * "messaggio" and "note" keys.
     */
    static final String FILE_STATO = "stato_aggiornamento.json";
    static final String FILE_VERSIONE_APP = "VERSIONE_APP";

    private Aggiornamento() {}

    /** Scrive la versione installata dell'app nella cartella dei comandi. */
    static void scriviVersioneApp(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long version code is used; older releases only expose the int
            // versionCode field.
            long versione = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            // Writes the number as UTF-8 text, e.g. "42", replacing any earlier content; every
            // failure is swallowed, so the caller never sees an error.
            Files.write(new File(Comandi.cartella(ctx), FILE_VERSIONE_APP).toPath(),
                    String.valueOf(versione).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignorata) {}
    }

    /** Legge lo stato dell'aggiornamento salvato, o null se manca o non si legge. */
    static JSONObject statoSalvato(Context ctx) {
        try {
            // Any failure, including a missing file or text that is not a JSON object, yields
            // null, which disponibile treats as no update.
            return new JSONObject(Comandi.leggi(ctx, FILE_STATO));
        } catch (Exception e) {
            return null;
        }
    }

    /** Vero quando il servizio ha una versione più nuova di quella installata. */
    static boolean disponibile(JSONObject stato, Context ctx) {
        if (stato == null) return false;
        // Both checks must pass: esito exactly "disponibile" and a strictly greater versionCode.
        // Example: saved 43 against installed 42 gives true, 42 against 42 gives false, and a
        // missing versionCode reads as 0 and never wins.
        if (!"disponibile".equals(stato.optString("esito"))) return false;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            long installata = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            return stato.optLong("versionCode") > installata;
        } catch (Exception e) {
            return false;
        }
    }

    /** Chiede al servizio se c'è un aggiornamento. */
    static JSONObject controllaOra(Context ctx) throws Exception {
        return new JSONObject(Comandi.get(ctx, "/_android/aggiornamento"));
    }

    /** Apre la finestra con cui l'operatore decide se aggiornare. */
    static void proponi(Activity act, JSONObject stato) {
        // optString gives "" when the key is absent, so the "Novità" section appears only for
        // non-empty notes; "Dopo" just closes the dialog.
        String note = stato.optString("note");
        new AlertDialog.Builder(act)
                .setTitle("Aggiornamento di Selrezo")
                .setMessage(stato.optString("messaggio", "È disponibile una nuova versione")
                        + (note.isEmpty() ? "" : "\n\nNovità:\n" + note)
                        + "\n\nDurante l'aggiornamento Selrezo si ferma per circa un minuto: meglio farlo quando non si lavora. I dati restano.")
                .setPositiveButton("Aggiorna ora", (d, i) -> aggiorna(act))
                .setNegativeButton("Dopo", null)
                .show();
    }

    /** Scarica l'APK dal servizio e lo offre al sistema per l'installazione. */
    static void aggiorna(Activity act) {
        // Without the permission to install from this source the update cannot proceed, so nothing
        // is downloaded; the operator is sent to this app's settings page and must press Aggiorna
        // again afterwards.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            // Senza il permesso di installare si manda l'operatore alle impostazioni.
            new AlertDialog.Builder(act)
                    .setTitle("Permesso per aggiornare")
                    .setMessage("Android chiede di consentire a Selrezo di installare i propri aggiornamenti.\n\n"
                            + "Nella pagina che si apre attiva \"Consenti da questa fonte\", poi torna indietro e premi di nuovo \"Aggiorna\".")
                    .setPositiveButton("Apri", (d, i) -> act.startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + act.getPackageName()))))
                    .setNegativeButton("Annulla", null)
                    .show();
            return;
        }
        ProgressBar barra = new ProgressBar(act);
        barra.setPadding(0, 40, 0, 40);
        // Not cancellable, so the operator cannot close it while the worker thread runs; the
        // UI-thread block at the end dismisses it whatever the outcome.
        AlertDialog attesa = new AlertDialog.Builder(act)
                .setTitle("Aggiornamento di Selrezo")
                .setMessage("Sto scaricando l'aggiornamento: può richiedere qualche minuto.\n\n"
                        + "Non chiudere Selrezo e non spegnere lo schermo.")
                .setView(barra)
                .setCancelable(false)
                .show();
        // Network and file work runs off the UI thread; errore ends up null on success or holds
        // the single message to show.
        new Thread(() -> {
            String errore = null;
            try {
                // Backup prima di aggiornare; se non riesce si prosegue comunque.
                try {
                    Comandi.get(act, "/_android/backup");
                } catch (Exception ignorata) {
                    Log.w(TAG, "backup prima dell'aggiornamento non riuscito", ignorata);
                }
                // The service is expected to answer with Result "OK" and the APK path in "file";
                // any other Result becomes an exception carrying its Message, and getString throws
                // if "file" is missing, landing in the same catch.
                JSONObject risposta = new JSONObject(
                        Comandi.get(act, "/_android/aggiornamento/scarica"));
                if (!"OK".equals(risposta.optString("Result"))) {
                    throw new IllegalStateException(risposta.optString("Message", "scaricamento non riuscito"));
                }
                // Returning from installa means only that the session was committed; the install
                // result arrives later at Esito, so no success dialog is shown here.
                installa(act, new File(risposta.getString("file")));
            } catch (Exception e) {
                Log.e(TAG, "aggiornamento non riuscito", e);
                // An exception with no message is shown by its class name, so every failure gets
                // the error dialog.
                errore = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into an effectively final local so the lambda below can capture it.
            String finale = errore;
            act.runOnUiThread(() -> {
                // Guarded so that a failing dismiss does not prevent the error dialog.
                try { attesa.dismiss(); } catch (Exception ignorata) {}
                // The error dialog is skipped when the activity is finishing, since it would have
                // no window to show on.
                if (finale != null && !act.isFinishing()) {
                    new AlertDialog.Builder(act)
                            .setTitle("Aggiornamento")
                            .setMessage("Non riuscito: " + finale)
                            .setPositiveButton("OK", null)
                            .show();
                }
            });
        }).start();
    }

    /** Passa l'APK al sistema in una sessione di installazione; l'esito arriva a {@link Esito}. */
    private static void installa(Context ctx, File apk) throws Exception {
        PackageInstaller inst = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Names this app's own package as the target of the session.
        sp.setAppPackageName(ctx.getPackageName());
        // Declares the expected size up front, matching the length passed to openWrite.
        sp.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Chiede di saltare la conferma dell'operatore, dove il sistema lo consente.
            sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The session id is reused as the PendingIntent request code, so each session gets its own
        // PendingIntent.
        int id = inst.createSession(sp);
        try (PackageInstaller.Session sessione = inst.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = sessione.openWrite("selrezo.apk", 0, apk.length())) {
                // 1 << 20 gives a 1,048,576-byte buffer; the loop ends when read returns -1 at end
                // of file.
                byte[] buf = new byte[1 << 20];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                sessione.fsync(out);
            } catch (Exception e) {
                // Una sessione scritta a meta' non resta nel sistema.
                sessione.abandon();
                throw e;
            }
            // Explicit intent, so the status broadcast reaches only the Esito receiver.
            Intent avviso = new Intent(ctx, Esito.class);
            // From API 31 the flag must be mutable because the installer adds the status extras;
            // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with the same request code.
            PendingIntent esito = PendingIntent.getBroadcast(ctx, id, avviso,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE : 0));
            // commit returns at once; the system later sends the status through this IntentSender.
            sessione.commit(esito.getIntentSender());
        }
    }

    /**
     * Riceve l'esito dell'installazione: apre la conferma richiesta dal sistema, o la tiene in
     * sospeso se l'app non è in primo piano, e segnala gli errori.
     */
    public static class Esito extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing status is treated as a generic failure.
            int stato = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (stato == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The extra is the system's confirmation screen; without it there is nothing to
                // open.
                Intent conferma = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (conferma == null) return;
                // NEW_TASK is needed because the receiver's context is not an Activity.
                conferma.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Opens the confirmation only while the process is in the foreground; otherwise,
                // or if startActivity throws, it falls through and is kept for later.
                if (inPrimoPiano()) {
                    try {
                        ctx.startActivity(conferma);
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "conferma dell'aggiornamento non aperta", e);
                    }
                }
                Log.i(TAG, "conferma dell'aggiornamento rimandata al rientro nell'app");
                confermaInSospeso = conferma;
                return;
            }
            // Any final status drops a kept confirmation, so a stale one is never reopened.
            confermaInSospeso = null;
            if (stato == PackageInstaller.STATUS_SUCCESS) return;
            String messaggio = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.e(TAG, "installazione non riuscita: " + stato + " " + messaggio);
            // An aborted install, such as a declined confirmation, is only logged; other failures
            // also show a long toast with the system message.
            if (stato != PackageInstaller.STATUS_FAILURE_ABORTED) {
                Toast.makeText(ctx, "Aggiornamento non installato: " + messaggio, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Una conferma che non si è potuta aprire resta in attesa finché l'operatore non torna nell'app. */
    private static Intent confermaInSospeso;

    /**
     * Reads and clears the field before starting, so a kept confirmation opens at most once even
     * if startActivity fails; does nothing when none is waiting.
     */
    static void riproponiConferma(Activity act) {
        Intent c = confermaInSospeso;
        confermaInSospeso = null;
        if (c == null) return;
        try {
            act.startActivity(c);
        } catch (Exception e) {
            Log.e(TAG, "conferma dell'aggiornamento non riaperta", e);
        }
    }

    /**
     * getMyMemoryState fills in this process's state; only IMPORTANCE_FOREGROUND counts, so any
     * lower importance reads as background.
     */
    private static boolean inPrimoPiano() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** Dopo l'aggiornamento riavvia il servizio. */
    public static class Aggiornata extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Only the broadcast sent after this app's own package was replaced restarts the
            // service; other actions are ignored.
            if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
            try {
                ctx.startForegroundService(new Intent(ctx, ServizioSelrezo.class));
            } catch (Exception e) {
                Log.e(TAG, "ripartenza dopo l'aggiornamento non riuscita", e);
            }
        }
    }
}
