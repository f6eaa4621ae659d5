/*
 * Builds the tablet's settings page in code and lets the user act on the local server from it.
 * `mostra` fills one vertical container with sections: profile and network address, licence state,
 * background operation, backup, updates, data reset and support. The state it shows is read each
 * time from `Comandi`, `Aggiornamento` and small files. Slow work runs on plain threads and posts
 * back with `runOnUiThread`, redrawing through `ridisegna`. Destructive actions go through
 * `conferma`, which requires a typed keyword. They then write a request with
 * `Comandi.scriviRichiesta` before restarting through `Comandi.riavvia`.
 */
package it.selrezo.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Impostazioni del tablet: licenza, funzionamento in sottofondo, backup,
 *  aggiornamenti, azzeramento dei dati, log e riavvio. */
public class ImpostazioniActivity extends Activity {

    /**
     * Single vertical container that holds every row of the page. `mostra` empties and refills it.
     * `onRestart` uses its child count to tell whether the page has been drawn yet.
     */
    private LinearLayout corpo;

    // Traduzioni degli stati della licenza: una voce leggibile per stato,
    // non il codice grezzo.
    private static final Map<String, String> STATI = new HashMap<>();
    static {
        // Looked up with `getOrDefault`, so a state code missing from this map is shown unchanged
        // rather than blank.
        STATI.put("demo", "dati dimostrativi (nessuna licenza)");
        STATI.put("in_attesa", "in attesa della registrazione");
        STATI.put("valida", "attiva");
        STATI.put("prova", "in prova");
        STATI.put("ridotta", "non attiva: Selrezo è in versione ridotta");
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // The ScrollView takes the system-bar insets as padding, while `corpo` keeps its own fixed
        // 24 dp margin inside it. The two paddings therefore add up and do not overwrite each
        // other.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        corpo = new LinearLayout(this);
        corpo.setOrientation(LinearLayout.VERTICAL);
        // Converted to pixels with the screen density. For example, 24 dp at density 2.0 becomes
        // 48 px.
        int pad = dp(24);
        corpo.setPadding(pad, pad, pad, pad);
        scroll.addView(corpo);
        setContentView(scroll);

        // I margini delle barre di sistema (e del notch) vanno alla ScrollView,
        // così il contenuto non finisce sotto le barre.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            int top, bottom;
            // From API 30 the inset types are combined, so a display cutout also pushes the
            // content down. Older versions read only the system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets barre = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = barre.top;
                bottom = barre.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Only top and bottom are padded, and left and right stay at zero. The insets are
            // returned unconsumed, so child views still receive them.
            v.setPadding(0, top, 0, bottom);
            return insets;
        });
        mostra();
    }

    private void mostra() {
        // Clearing first makes `mostra` safe to call again; every redraw rebuilds the whole page
        // from fresh state.
        corpo.removeAllViews();

        titolo("Impostazioni Selrezo");

        // Profilo, versioni e indirizzo da dare ai palmari.
        String indirizzo = Comandi.indirizzoRete();
        testo("Profilo: " + vuoto(Comandi.leggi(this, "PROFILO"))
                + "\nSorgenti Selrezo: " + vuoto(Comandi.leggi(this, "RILASCIO"))
                + "\nApp: " + versioneApp()
                + "\nIndirizzo per i palmari: "
                + (indirizzo.isEmpty()
                        ? "tablet non connesso alla rete"
                        : "http://" + indirizzo + ":" + ServizioSelrezo.PORTA));

        sezione("Licenza");
        JSONObject lic = Comandi.statoLicenza(this);
        String riga;
        // A null status is treated as "not available yet"; nothing is read from it in that case.
        if (lic == null) {
            riga = "Stato: non ancora disponibile (Selrezo sta partendo).";
        } else {
            // `optString` yields an empty string for missing keys, so each following line is added
            // only when its field has content.
            String stato = lic.optString("stato");
            riga = "Stato: " + STATI.getOrDefault(stato, stato);
            if (!lic.optString("cliente").isEmpty()) {
                riga += "\nCliente: " + lic.optString("cliente");
            }
            if (!lic.optString("scadenza").isEmpty()) {
                riga += "\nScadenza: " + lic.optString("scadenza");
            }
            JSONArray moduli = lic.optJSONArray("moduli");
            // Module names are joined with ", ". For example, `["a","b"]` becomes "Moduli: a, b".
            // An empty or missing array adds no line.
            if (moduli != null && moduli.length() > 0) {
                StringBuilder lista = new StringBuilder();
                for (int i = 0; i < moduli.length(); i++) {
                    lista.append(i > 0 ? ", " : "").append(moduli.optString(i));
                }
                riga += "\nModuli: " + lista;
            }
            if (!lic.optString("codice_profilo").isEmpty()) {
                riga += "\nCodice profilo: " + lic.optString("codice_profilo");
            }
            if (!lic.optString("messaggio").isEmpty()) {
                riga += "\n" + lic.optString("messaggio");
            }
        }
        testo(riga);

        // Se Android può fermare l'app in sottofondo, lo si dice e si offre
        // il pulsante per escluderla dal risparmio energetico.
        sezione("Funzionamento in sottofondo");
        // The page counts as stable only when both checks pass: the app is exempt from battery
        // optimisation and is not restricted in background.
        boolean sicuro = Comandi.esclusaDalRisparmio(this)
                && !Comandi.limitataInBackground(this);
        testo(sicuro
                ? "Selrezo resta acceso anche quando l'app non è sullo schermo."
                : "ATTENZIONE: Android può fermare Selrezo in sottofondo, "
                        + "e palmari e PC non si collegano più.");
        if (!sicuro) {
            // The restriction flag is read again at click time and passed along, so the call gets
            // the current value rather than the one from drawing time.
            bottone("Consenti a Selrezo di restare acceso", v ->
                    Comandi.apriEsclusioneRisparmio(this,
                            Comandi.limitataInBackground(this)));
        }

        sezione("Backup");
        // Esito dell'ultimo ripristino, se ce n'è uno.
        String esito = Comandi.leggi(this, "esito_ripristino.txt");
        // The last restore result is shown only when the file's content is non-empty.
        if (!esito.isEmpty()) {
            testo("Ultimo ripristino: " + esito);
        }
        // The backup runs through `inSottofondo`, off the UI thread. The advice to copy it
        // elsewhere is appended only when the result starts with "Salvato", so an error text is
        // shown on its own.
        bottone("Salva un backup in Download", v -> inSottofondo("Preparo il backup…",
                () -> {
                    String fatto = Comandi.salvaBackup(this);
                    return fatto + (fatto.startsWith("Salvato") ? "\n\n"
                            + "Copialo fuori dal tablet (Drive, email, PC): "
                            + "se il tablet si rompe o si perde, il backup va perso con lui." : "");
                }));
        // Restore asks for the word RIPRISTINA instead of the default AZZERA. Only after a correct
        // word does `scegliBackup` open the system file picker.
        bottone("Ripristina un backup", v -> conferma("Ripristina un backup",
                "Scegli il file .zip di un backup di Selrezo. I dati attuali "
                        + "vengono salvati sul tablet e sostituiti da quelli del backup.",
                "RIPRISTINA", this::scegliBackup));

        sezione("Aggiornamenti");
        // Esito dell'ultimo controllo salvato; si può chiedere di rifarlo.
        JSONObject salvato = Aggiornamento.statoSalvato(this);
        // The saved message is shown when an update is available or the saved result is anything
        // other than "disponibile". When the result says "disponibile" but `disponibile` returns
        // false, the up-to-date text is shown instead.
        testo("Versione installata: " + versioneApp()
                + (salvato != null
                        ? "\nUltimo controllo (" + salvato.optString("controllato_il") + "): "
                                + (Aggiornamento.disponibile(salvato, this)
                                        || !"disponibile".equals(salvato.optString("esito"))
                                        ? salvato.optString("messaggio")
                                        : "Selrezo e' aggiornato")
                        : ""));
        // The update button appears only when `Aggiornamento.disponibile` returns true. Its click
        // handler reuses the same `salvato` object read during this draw.
        if (Aggiornamento.disponibile(salvato, this)) {
            bottone("Aggiorna a Selrezo " + salvato.optString("versione"),
                    v -> Aggiornamento.proponi(this, salvato));
        }
        // Ultimo esito dei pacchetti; se uno è già scaricato si può applicarlo.
        JSONObject pacchetti = Comandi.statoPacchetti(this);
        if (pacchetti != null) {
            testo("Sorgenti (" + pacchetti.optString("controllato_il") + "): "
                    + pacchetti.optString("messaggio"));
        }
        // The apply button appears only when the package state says "scaricato". Confirming
        // restarts through `Comandi.riavvia` and closes this page; "Dopo" just dismisses the
        // dialog.
        if (pacchetti != null && "scaricato".equals(pacchetti.optString("esito"))) {
            bottone("Applica l'aggiornamento di Selrezo", v ->
                    new AlertDialog.Builder(this)
                            .setTitle("Aggiornamento di Selrezo")
                            .setMessage("Selrezo si ferma per circa un minuto, "
                                    + "applica " + pacchetti.optString("ultimo")
                                    + " e riparte. I dati restano. Se non riparte si torna da "
                                    + "soli alla versione di prima.")
                            .setPositiveButton("Applica ora", (d, w) -> {
                                Comandi.riavvia(this);
                                finish();
                            })
                            .setNegativeButton("Dopo", null)
                            .show());
        }
        // Both checks are done on a new thread. The toast is the only feedback until the result is
        // posted back.
        bottone("Cerca aggiornamenti", v -> {
            Toast.makeText(this, "Controllo…", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                JSONObject trovato = null;
                String errore = null;
                // A failure in `controllaOra` lands in the outer catch and becomes the message
                // shown to the user. A failure of the package request is caught inside and does
                // not stop it.
                try {
                    // Prima si chiede a Selrezo di controllare i pacchetti:
                    // se non riesce si annota nel log e si prosegue.
                    try {
                        // Selrezo's package check runs first. Its failure is only logged, and the
                        // app update check still runs.
                        Comandi.get(this, "/_android/pacchetti");
                    } catch (Exception e) {
                        Log.w("Impostazioni", "controllo dei pacchetti non riuscito", e);
                    }
                    trovato = Aggiornamento.controllaOra(this);
                } catch (Exception e) {
                    errore = "Controllo non riuscito (Selrezo e' acceso? c'e' internet?): "
                            + e.getMessage();
                }
                // Copied into effectively final locals so the UI-thread lambda can capture them.
                JSONObject trovatoFinale = trovato;
                String erroreFinale = errore;
                runOnUiThread(() -> {
                    // If the page is closing, nothing is redrawn and no dialog is shown.
                    if (isFinishing()) {
                        return;
                    }
                    // Redrawn first so the page reflects the newly saved check results before the
                    // dialog appears.
                    ridisegna();
                    // An available update opens the update proposal. Otherwise a dialog shows the
                    // error if there was one, or else the message from the check.
                    if (trovatoFinale != null && Aggiornamento.disponibile(trovatoFinale, this)) {
                        Aggiornamento.proponi(this, trovatoFinale);
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Aggiornamenti")
                                .setMessage(erroreFinale != null ? erroreFinale
                                        : trovatoFinale.optString("messaggio"))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }).start();
        });

        sezione("Dati");
        // Empty-database reset; the confirmation text and request are built in `nuova`.
        bottone("Nuova installazione: database vuoto", v -> nuova());
        // Offered only when `Comandi.ciSonoDatiDemo` returns true. It writes the same reset
        // request as `nuova`, but with the value "demo" instead of "nuovo".
        if (Comandi.ciSonoDatiDemo(this)) {
            bottone("Torna ai dati demo", v -> conferma("Torna ai dati demo",
                    "I dati attuali vengono salvati in un backup sul tablet "
                            + "e si riparte dai dati demo.",
                    () -> richiediERiavvia(Comandi.RICHIESTA_AZZERA, "demo")));
        }

        sezione("Assistenza");
        // Restarts without writing any request, then closes the page.
        bottone("Riavvia Selrezo", v -> { Comandi.riavvia(this); finish(); });
        bottone("Salva il log in Download", v ->
                Toast.makeText(this, Comandi.salvaLog(this),
                        Toast.LENGTH_LONG).show());

        // `bottone` returns the button so this one can be restyled after being added. It uses the
        // same red as the title and spans the full width.
        Button indietro = bottone("‹  Torna a Selrezo", v -> finish());
        indietro.setTextColor(Color.WHITE);
        indietro.setBackgroundTintList(
                ColorStateList.valueOf(Color.rgb(179, 18, 28)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(24);
        indietro.setLayoutParams(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ripropone la conferma di un aggiornamento rimasta in attesa.
        Aggiornamento.riproponiConferma(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Al ritorno sulla pagina (per esempio dalle impostazioni del
        // risparmio energetico) lo stato può essere cambiato: si ridisegna,
        // ma solo se la pagina era già stata mostrata.
        if (corpo != null && corpo.getChildCount() > 0) {
            ridisegna();
        }
    }

    // ------------------------------------------------------------------

    private void nuova() {
        // A typed AZZERA is required; on success the reset request with value "nuovo" is written
        // and a restart follows.
        conferma("Nuova installazione: database vuoto", "Si riparte con un database vuoto. "
                + "I dati attuali vengono salvati in un backup sul tablet.\n\n"
                + "Al riavvio Selrezo ti dà il benvenuto: premi «Comincia» e metti i dati "
                + "dell'azienda, il settore e una password. Con quelli il tablet si "
                + "registra e parte la prova di 30 giorni.",
                () -> richiediERiavvia(Comandi.RICHIESTA_AZZERA, "nuovo"));
    }

    /** Chiede conferma facendo scrivere per intero la parola AZZERA. */
    private void conferma(String titolo, String descrizione, Runnable allaConferma) {
        conferma(titolo, descrizione, "AZZERA", allaConferma);
    }

    private void conferma(String titolo, String descrizione, String parola,
                          Runnable allaConferma) {
        // The input field is wrapped by `contenitore` so it gets side padding inside the dialog.
        EditText campo = new EditText(this);
        campo.setHint("scrivi " + parola);
        campo.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(titolo)
                .setMessage(descrizione + "\n\nPer confermare scrivi " + parola + ".")
                .setView(contenitore(campo))
                .setPositiveButton("Conferma", (d, w) -> {
                    // Input is trimmed and upper-cased with `Locale.ROOT` before comparing. So "
                    // azzera " matches AZZERA, while any other text only shows "Non confermato"
                    // and runs nothing.
                    if (parola.equals(campo.getText().toString().trim().toUpperCase(Locale.ROOT))) {
                        allaConferma.run();
                    } else {
                        Toast.makeText(this, "Non confermato",
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Annulla", null)
                .show();
    }

    /** Esegue il lavoro fuori dal thread principale e ne mostra l'esito. */
    private void inSottofondo(String intanto, final Callable<String> lavoro) {
        // The toast is shown on the UI thread before the worker starts. Any exception from the
        // work becomes "Non riuscito: " followed by its message.
        Toast.makeText(this, intanto, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String esito;
            try {
                esito = lavoro.call();
            } catch (Exception e) {
                esito = "Non riuscito: " + e.getMessage();
            }
            final String messaggio = esito;
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                // The dialog title is fixed to "Backup". Pressing OK redraws the page, so a new
                // result written by the work appears.
                new AlertDialog.Builder(this)
                        .setTitle("Backup")
                        .setMessage(messaggio)
                        .setPositiveButton("OK", (d, w) -> ridisegna())
                        .show();
            });
        }).start();
    }

    private void ridisegna() {
        // `mostra` also clears `corpo` itself, so this redraw always starts from an empty
        // container.
        corpo.removeAllViews();
        mostra();
    }

    // ------------------------------------------------------------------
    // Ripristino da backup: il file scelto con il selettore di sistema
    // viene copiato nella cartella di Selrezo come RIPRISTINO.zip.

    private static final int SCEGLI_BACKUP = 42;

    private void scegliBackup() {
        // Any MIME type can be picked. Whether the file really is a backup is decided later in
        // `ripristina` by looking inside the zip.
        Intent scelta = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            // If no app can handle the picker intent, the exception becomes a toast instead of a
            // crash.
            startActivityForResult(scelta, SCEGLI_BACKUP);
        } catch (Exception e) {
            Toast.makeText(this, "Nessuna app per scegliere i file",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void ripristina(Uri uri) {
        // The copy always goes to the same name in `Comandi.cartella`, replacing any earlier copy.
        File qui = new File(Comandi.cartella(this), "RIPRISTINO.zip");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream copia = new FileOutputStream(qui)) {
            // The document is copied in 64 KiB chunks. Try-with-resources closes both streams on
            // success and on failure, and a read or write error returns before any check or
            // restart.
            byte[] buffer = new byte[65536];
            int letti;
            while ((letti = in.read(buffer)) > 0) {
                copia.write(buffer, 0, letti);
            }
        } catch (Exception e) {
            Toast.makeText(this, "File non letto: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Il documento scelto da un'altra app può non essere un backup:
        // lo verifichiamo qui, prima di fermare Selrezo.
        boolean valido = false;
        // A zip counts as a backup only if it has an entry named PROFILO. If the file cannot be
        // opened as a zip, the exception is ignored and `valido` stays false.
        try (ZipFile zip = new ZipFile(qui)) {
            valido = zip.getEntry("PROFILO") != null;
        } catch (Exception ignora) { }
        if (!valido) {
            // The rejected copy is removed so it does not stay in the folder.
            qui.delete();
            Toast.makeText(this, "Il file scelto non e' un backup di Selrezo",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after the copy succeeded and the zip passed the check. Any earlier return
        // leaves Selrezo running untouched.
        richiediERiavvia("RICHIESTA_RIPRISTINO", "1");
    }

    @Override
    protected void onActivityResult(int codice, int esito, Intent dati) {
        super.onActivityResult(codice, esito, dati);
        // Only a successful pick for `SCEGLI_BACKUP` that carries a document URI starts the
        // restore; cancelling does nothing.
        if (esito == RESULT_OK && dati != null && dati.getData() != null
                && codice == SCEGLI_BACKUP) {
            ripristina(dati.getData());
        }
    }

    /**
     * The request is written before restarting, so it is already in place when the restart
     * happens. If writing or restarting throws, the page stays open and shows the error.
     */
    private void richiediERiavvia(String richiesta, String valore) {
        try {
            Comandi.scriviRichiesta(this, richiesta, valore);
            Comandi.riavvia(this);
            Toast.makeText(this, "Selrezo riparte…", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Non riuscito: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ------------------------------------------------------------------

    private void titolo(String testo) {
        // Page title at 26 sp, bold, in the same red as the back button.
        TextView tv = new TextView(this);
        tv.setText(testo);
        tv.setTextSize(26);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(Color.rgb(179, 18, 28));
        corpo.addView(tv);
    }

    private void sezione(String testo) {
        TextView tv = new TextView(this);
        // `Locale.ROOT` keeps the upper-casing independent of the device language.
        tv.setText(testo.toUpperCase(Locale.ROOT));
        tv.setTextSize(13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(Color.GRAY);
        tv.setPadding(0, dp(24), 0, dp(4));
        corpo.addView(tv);
    }

    private void testo(String testo) {
        TextView tv = new TextView(this);
        tv.setText(testo);
        tv.setTextSize(15);
        tv.setTextColor(Color.DKGRAY);
        // Only top padding is set, which spaces consecutive text blocks by 12 dp.
        tv.setPadding(0, dp(12), 0, 0);
        // Si copia un indirizzo o un errore per riportarlo fuori dal tablet.
        tv.setTextIsSelectable(true);
        corpo.addView(tv);
    }

    private Button bottone(String testo, View.OnClickListener azione) {
        // All-caps is turned off, so labels appear exactly as written. The button is added to
        // `corpo` immediately, in call order.
        Button b = new Button(this);
        b.setText(testo);
        b.setAllCaps(false);
        b.setOnClickListener(azione);
        corpo.addView(b);
        return b;
    }

    private LinearLayout contenitore(View dentro) {
        // Adds 20 dp on each side so a dialog's input field does not touch the dialog edges.
        LinearLayout box = new LinearLayout(this);
        int p = dp(20);
        box.setPadding(p, 0, p, 0);
        box.addView(dentro, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    private String versioneApp() {
        try {
            // Returns the installed `versionName`; any lookup exception yields "?".
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    private static String vuoto(String x) {
        // Both null and "" become "—", so a missing profile or release value is shown as a dash.
        return x == null || x.isEmpty() ? "—" : x;
    }

    private int dp(int dp) {
        // Rounded to the nearest pixel. For example, 24 dp at density 1.5 gives 36 px, and 20 dp
        // at density 1.33 gives 26.6, rounded to 27.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
