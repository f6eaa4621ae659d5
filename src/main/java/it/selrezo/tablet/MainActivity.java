package it.selrezo.tablet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.selrezo.comune.FinestraPin;
import it.selrezo.comune.PaginaWeb;
import it.selrezo.comune.TreTocchi;

/** La pagina di Selrezo a tutto schermo. Le impostazioni si aprono, dopo il PIN di un
 *  amministratore, con tre tocchi nell'angolo in alto a sinistra, dalla pagina o dalla notifica. */
public class MainActivity extends Activity implements PaginaWeb.Ascolto {

    private static final String INDIRIZZO = "http://127.0.0.1:" + ServizioSelrezo.PORTA + "/";
    static final String APRI_IMPOSTAZIONI = "it.selrezo.tablet.APRI_IMPOSTAZIONI";

    private WebView web;
    private TextView avviso;
    private PaginaWeb paginaWeb;
    private TreTocchi treTocchi;
    /** Un nuovo caricamento della pagina e' gia' in programma. */
    private boolean riprovo;

    /** Il PIN lo controlla Selrezo; se Selrezo non lo sa controllare si entra lo stesso,
     *  cosi' riavvio, ripristino e log restano raggiungibili. */
    private final Runnable impostazioni = () -> FinestraPin.mostra(this, "Impostazioni di Selrezo",
            pin -> {
                Comandi.EsitoPin esito = Comandi.verificaPinAmministratore(pin);
                if (esito.tipo == Comandi.EsitoPin.RIFIUTATO) {
                    return esito.messaggio;
                }
                if (esito.tipo != Comandi.EsitoPin.OK) {
                    runOnUiThread(() -> Toast.makeText(this, esito.messaggio,
                            Toast.LENGTH_LONG).show());
                }
                return null;
            },
            () -> startActivity(new Intent(this, ImpostazioniActivity.class)));

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        startForegroundService(new Intent(this, ServizioSelrezo.class));

        FrameLayout radice = new FrameLayout(this);
        web = new WebView(this);
        radice.addView(web);
        avviso = new TextView(this);
        avviso.setBackgroundColor(Color.WHITE);
        avviso.setTextColor(Color.DKGRAY);
        avviso.setTextSize(18);
        avviso.setGravity(Gravity.CENTER);
        avviso.setVisibility(View.GONE);
        radice.addView(avviso);
        setContentView(radice);

        treTocchi = new TreTocchi(impostazioni);
        paginaWeb = new PaginaWeb(this, web, this);
        paginaWeb.collegaServizio(treTocchi, impostazioni);
        paginaWeb.apri(INDIRIZZO);
        if (saved == null) {
            apriImpostazioniSeChieste(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        apriImpostazioniSeChieste(intent);
    }

    /** L'azione "Impostazioni" della notifica. */
    private void apriImpostazioniSeChieste(Intent intent) {
        if (intent != null && APRI_IMPOSTAZIONI.equals(intent.getAction())) {
            impostazioni.run();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ripropone la conferma di un aggiornamento rimasta in attesa.
        Aggiornamento.riproponiConferma(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evento) {
        return treTocchi.trattieni(evento, web) || super.dispatchTouchEvent(evento);
    }

    @Override
    public void onBackPressed() {
        if (!paginaWeb.indietro()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int codice, int esito, Intent dati) {
        super.onActivityResult(codice, esito, dati);
        paginaWeb.risultato(codice, esito, dati);
    }

    @Override
    public void onRequestPermissionsResult(int codice, String[] permessi, int[] esiti) {
        super.onRequestPermissionsResult(codice, permessi, esiti);
        paginaWeb.permessi(codice, esiti);
    }

    @Override
    public void paginaCaricata(String indirizzo) {
        // Dopo un errore Android chiama comunque onPageFinished: l'avviso resta fino al nuovo
        // tentativo.
        if (!riprovo) {
            avviso.setVisibility(View.GONE);
        }
    }

    /** Selrezo non risponde (di solito sta ancora partendo): lo si dice e si riprova. */
    @Override
    public void paginaNonCaricata(String motivo) {
        String stato = Comandi.leggi(this, "stato_avvio.txt");
        avviso.setText("Selrezo non risponde ancora (" + (stato.isEmpty() ? motivo : stato)
                + "). Riprovo fra qualche secondo…");
        avviso.setVisibility(View.VISIBLE);
        if (!riprovo) {
            riprovo = true;
            web.postDelayed(() -> {
                riprovo = false;
                paginaWeb.apri(INDIRIZZO);
            }, 3000);
        }
    }
}
