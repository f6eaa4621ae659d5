/*
 * Hosts the site inside a WebView: it sets up the view's settings and cookies, then installs a
 * JavaScript bridge, a WebViewClient, a WebChromeClient and a download listener that all call back
 * into this object. The hosting Activity must forward its activity results to risultato() and its
 * permission results to permessi(), because file choices, camera grants and storage writes wait in
 * fields until those calls arrive. After every page load an injected script sends window.print and
 * blob:/data: download links back through the bridge, which decodes the Base64 and writes to
 * Download. Load outcomes go to the Ascolto listener, and the optional TreTocchi gesture is handed
 * between app and page as pages start or fail.
 */
package it.selrezo.comune;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Il WebView con dentro il sito.
 * <p>
 * Quello che sa fare:
 * <ul>
 *   <li>JavaScript, archiviazione locale e cookie, anche di terze parti</li>
 *   <li>le finestre di scelta dei file del <code>&lt;input type="file"&gt;</code></li>
 *   <li>la stampa (<code>SelrezoAndroid.stampa()</code>) con la finestra del
 *       telefono, anche dal "window.print()" del sito</li>
 *   <li>aprire fuori dall'app i link verso altri siti e gli altri schemi</li>
 *   <li>salvare in Download gli scaricamenti e i link <code>blob:</code> o
 *       <code>data:</code> della pagina</li>
 *   <li>usare la fotocamera per leggere i codici a barre, chiedendo il consenso
 *       una volta sola</li>
 *   <li>negare la posizione</li>
 * </ul>
 */
public class PaginaWeb
{

    /**
     * Request codes that the Activity hands back in its result callbacks; risultato() and
     * permessi() match on them, so they must not clash with other codes the Activity uses.
     */
    public static final int SCELTA_FILE = 7101;
    public static final int PERMESSO_FOTOCAMERA = 7102;
    public static final int PERMESSO_ARCHIVIO = 7103;

    /**
     * Iniettato a ogni pagina caricata: "window.print()" passa al ponte
     * (<code>stampa()</code>) e i link con "download" verso "blob:" o "data:" vengono
     * letti nella pagina e salvati tramite il ponte (<code>salvaFile()</code>), anche
     * quando sono cliccati da script senza essere nel documento.
     */
    private static final String SCRIPT =
            "(function(){if(window.__selrezoAndroid)return;window.__selrezoAndroid=true;"
                    + "window.print=function(){SelrezoAndroid.stampa();};"
                    + "function salva(h,n){"
                    + "fetch(h).then(function(r){return r.blob();}).then(function(b){"
                    + "var f=new FileReader();"
                    + "f.onloadend=function(){var s=String(f.result);"
                    + "SelrezoAndroid.salvaFile(n||'file',b.type||'',"
                    + "s.substring(s.indexOf(',')+1));};"
                    + "f.readAsDataURL(b);"
                    + "}).catch(function(e){SelrezoAndroid.errore(String(e));});}"
                    + "window.__selrezoSalva=salva;"
                    + "function gestisci(a){"
                    + "if(!a||!a.hasAttribute||!a.hasAttribute('download'))return false;"
                    + "var h=a.href||'';"
                    + "if(h.indexOf('blob:')===0||h.indexOf('data:')===0){"
                    + "salva(h,a.getAttribute('download'));return true;"
                    + "}return false;}"
                    + "document.addEventListener('click',function(e){"
                    + "var a=e.target&&e.target.closest?e.target.closest('a'):null;"
                    + "if(gestisci(a)){e.preventDefault();e.stopPropagation();}"
                    + "},true);"
                    + "var d=EventTarget.prototype.dispatchEvent;"
                    + "EventTarget.prototype.dispatchEvent=function(e){"
                    + "if(e&&e.type==='click'&&this instanceof HTMLAnchorElement"
                    + "&&!this.isConnected&&gestisci(this))return false;"
                    + "return d.call(this,e);};"
                    + "var c=HTMLAnchorElement.prototype.click;"
                    + "HTMLAnchorElement.prototype.click=function(){"
                    + "if(!this.isConnected&&gestisci(this))return;"
                    + "return c.call(this);};"
                    + "})();";

    /**
     * Used for dialogs, system services, permission checks and runOnUiThread, since the bridge
     * methods and toasts can be reached from threads other than the UI thread.
     */
    private final Activity attivita;
    private final WebView web;
    /**
     * Told when the main page loads or fails, including certificate failures.
     */
    private final Ascolto ascolto;

    /**
     * The page's pending file-input callback; only one is kept, and it is answered exactly once,
     * either by risultato() or with null when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> fileInAttesa;
    /**
     * Null until collegaServizio() is called; every use checks for null, so the gesture hand-off
     * is simply skipped without it.
     */
    private TreTocchi treTocchi;
    private Runnable impostazioni;
    /**
     * Set only while the system camera permission dialog is open; permessi() grants or denies it
     * and then clears it.
     */
    private PermissionRequest fotocameraInAttesa;
    /**
     * Holds a single storage action waiting for the write permission; a second request made before
     * the answer replaces it.
     */
    private Runnable dopoPermessoArchivio;

    /**
     * Consenso alla fotocamera per la durata dell'app: la domanda alla pagina si fa
     * una volta sola.
     */
    private boolean fotocameraConsentita;

    /**
     * L'host dell'indirizzo aperto con <code>apri()</code>: i link verso di lui restano
     * dentro l'app.
     */
    private String ospiteDelProfilo = "";

    public PaginaWeb(final Activity attivita, final WebView web, final Ascolto ascolto)
    {
        this.attivita = attivita;
        this.web = web;
        this.ascolto = ascolto;
        // Remote inspection of the page is switched on only for debuggable builds.
        if ((attivita.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            { WebView.setWebContentsDebuggingEnabled(true); }
        final WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        //---i media partono anche senza un tocco
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        //---il testo resta alla scala del sito
        s.setTextZoom(100);
        // A wide viewport plus overview mode lays the page out at the width its viewport meta asks
        // for and zooms out to fit the screen.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // With multiple windows off, links that target a new window load in this same view and
        // still pass through shouldOverrideUrlLoading.
        s.setSupportMultipleWindows(false);
        //---l'user agent dice l'app e la sua versione
        s.setUserAgentString(s.getUserAgentString() + " SelrezoAndroid/"
                + versioneApp(attivita));
        final CookieManager cookie = CookieManager.getInstance();
        cookie.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this applies only to this view.
        cookie.setAcceptThirdPartyCookies(web, true);
        // The name must match the object SCRIPT calls, SelrezoAndroid, or the print and save calls
        // from the page fail.
        web.addJavascriptInterface(new Ponte(), "SelrezoAndroid");
        web.setWebViewClient(new Cliente());
        web.setWebChromeClient(new Cromo());
        web.setDownloadListener(new Scaricamenti());
    }

    public void apri(final String indirizzo)
    {
        ospiteDelProfilo = ospite(indirizzo);
        web.loadUrl(indirizzo);
    }

    /**
     * May be called after construction; until then the bridge's touch and settings calls do
     * nothing.
     */
    public void collegaServizio(final TreTocchi treTocchi, final Runnable impostazioni)
    {
        this.treTocchi = treTocchi;
        this.impostazioni = impostazioni;
    }

    /** I tocchi tornano all'app: i tre tocchi nell'angolo valgono di nuovo. */
    private void tocchiAllApp()
    {
        if (treTocchi != null) { treTocchi.riprendi(); }
    }

    /**
     * Returns true when it consumed the back press by going back in history, false so the Activity
     * can handle it itself.
     */
    public boolean indietro()
    {
        if (web.canGoBack())
            { web.goBack(); return true; }
        return false;
    }

    /**
     * Builds the answer for the page's file input. Multiple selection arrives as ClipData, a
     * single file as getData(); a cancelled or empty result leaves uri null, which tells the
     * WebView the choice was cancelled. The callback is answered in every case so the input can be
     * used again.
     */
    public void risultato(final int richiesta, final int esito, final Intent dati)
    {
        if (richiesta == SCELTA_FILE && fileInAttesa != null)
        {
            Uri[] uri = null;
            if (esito == Activity.RESULT_OK && dati != null)
            {
                if (dati.getClipData() != null)
                {
                    final int n = dati.getClipData().getItemCount();
                    uri = new Uri[n];
                    for (int i = 0; i < n; i++)
                        { uri[i] = dati.getClipData().getItemAt(i).getUri(); }
                }
                else if (dati.getData() != null)
                    { uri = new Uri[] { dati.getData() }; }
            }
            // Cleared after answering so a late or repeated result with the same code is ignored.
            fileInAttesa.onReceiveValue(uri);
            fileInAttesa = null;
        }
    }

    /**
     * Only the first result is read because each request here asks for a single permission.
     */
    public void permessi(final int richiesta, final int[] esiti)
    {
        final boolean ok = esiti.length > 0 && esiti[0] == PackageManager.PERMISSION_GRANTED;
        // Camera branch: on consent it grants every resource the page requested; on refusal it
        // denies and explains why the barcode reader will not work.
        if (richiesta == PERMESSO_FOTOCAMERA && fotocameraInAttesa != null)
        {
            if (ok) { fotocameraInAttesa.grant(fotocameraInAttesa.getResources()); }
            else
            {
                fotocameraInAttesa.deny();
                avvisa("Senza il permesso della fotocamera la pagina non puo' leggere i codici a barre");
            }
            fotocameraInAttesa = null;
            return;
        }
        if (richiesta == PERMESSO_ARCHIVIO)
        {
            // The action is taken out and cleared before running, so a stale action can never run
            // twice; on refusal it is dropped.
            final Runnable da = dopoPermessoArchivio;
            dopoPermessoArchivio = null;
            if (ok && da != null) { da.run(); }
            else if (!ok)
                { avvisa("Senza il permesso di scrivere nella memoria il file non si puo' salvare in Download"); }
        }
    }

    /**
     * Restano dentro l'app gli indirizzi "http" e "https" dell'host aperto all'inizio
     * e del dominio del portale, e gli schemi interni alla pagina; tutto il resto si
     * apre con un'altra app.
     */
    private boolean fuori(final Uri uri)
    {
        final String schema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (schema.equals("http") || schema.equals("https"))
        {
            final String dove = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            if (dove.equals(ospiteDelProfilo)
                    || dove.equals("portale.example") || dove.endsWith(".portale.example"))
                { return false; }
        }
        //---gli schemi interni alla pagina restano nel WebView
        else if (schema.equals("blob") || schema.equals("data")
                || schema.equals("about") || schema.equals("javascript"))
            { return false; }
        // When no app can open the link the user is told, but true is still returned so the page
        // does not navigate to it.
        try
        {
            attivita.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (final ActivityNotFoundException e)
        {
            avvisa("Nessuna app sa aprire " + uri);
        }
        return true;
    }

    /**
     * Only requests that include video capture go on; others, such as audio only, are denied at
     * once. The dialog cannot be dismissed without a button, so each request gets either a grant
     * or a deny.
     */
    private void chiediFotocamera(final PermissionRequest richiesta)
    {
        boolean video = false;
        for (final String r : richiesta.getResources())
            { if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) { video = true; } }
        if (!video) { richiesta.deny(); return; }
        // After one consent, later requests skip the dialog for as long as this object lives; the
        // choice is not stored anywhere else.
        if (fotocameraConsentita) { concediFotocamera(richiesta); return; }
        new AlertDialog.Builder(attivita)
            .setTitle("Fotocamera")
            .setMessage("La pagina chiede di usare la fotocamera, per esempio per leggere i codici a barre.")
            .setPositiveButton("Consenti", (d, x) ->
                { fotocameraConsentita = true; concediFotocamera(richiesta); })
            .setNegativeButton("No", (d, x) -> richiesta.deny())
            .setCancelable(false)
            .show();
    }

    /**
     * Grants video capture only, even if the page also asked for other resources, and only once
     * the app itself holds the camera permission.
     */
    private void concediFotocamera(final PermissionRequest richiesta)
    {
        final String[] risorse = new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        if (attivita.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
            { richiesta.grant(risorse); }
        else
        {
            // Without the app permission the request waits for permessi(), which answers it when
            // the system dialog closes.
            fotocameraInAttesa = richiesta;
            attivita.requestPermissions(new String[] { Manifest.permission.CAMERA },
                    PERMESSO_FOTOCAMERA);
        }
    }

    /** Il ponte del portale (vedi <code>SCRIPT</code>). */
    private class Ponte
    {
        /** La pagina si tiene i tocchi: i tre tocchi nell'angolo non scattano piu'. */
        @JavascriptInterface
        public void tocchiAllaPagina()
        {
            // Only sets the gesture's volatile flag, so it can run directly on the bridge thread.
            if (treTocchi != null) { treTocchi.lasciaAllaPagina(); }
        }

        /** La pagina apre le impostazioni dell'app. */
        @JavascriptInterface
        public void impostazioni()
        {
            // Bridge methods run off the UI thread, so the settings action is posted to it.
            if (impostazioni != null) { attivita.runOnUiThread(impostazioni); }
        }

        /** La stampa della pagina con la finestra di stampa del telefono. */
        @JavascriptInterface
        public void stampa()
        {
            // Printing touches the WebView, which must happen on the UI thread.
            attivita.runOnUiThread(() ->
            {
                final PrintManager pm = (PrintManager) attivita.getSystemService(
                        Context.PRINT_SERVICE);
                // The print job needs a title; an untitled page uses the app name.
                final String titolo = web.getTitle() == null ? "Selrezo" : web.getTitle();
                pm.print(titolo, web.createPrintDocumentAdapter(titolo),
                        new PrintAttributes.Builder().build());
            });
        }

        /** Il file letto dallo script arriva in Base64 e si salva in Download. */
        @JavascriptInterface
        public void salvaFile(final String nome, final String tipo, final String base64)
        {
            // The script sends only the text after the first comma of the data URL, so this is
            // bare Base64; bad input is reported and nothing is saved.
            final byte[] dati;
            try { dati = Base64.decode(base64, Base64.DEFAULT); }
            catch (final IllegalArgumentException e)
                { avvisa("File non salvato: contenuto non leggibile"); return; }
            // Saving is posted to the UI thread because it may open a permission request.
            attivita.runOnUiThread(() -> salvaInDownload(nome, tipo, dati));
        }

        /**
         * Receives the text of a failed fetch or read in the script and shows it to the user.
         */
        @JavascriptInterface
        public void errore(final String cosa)
            { avvisa("File non salvato: " + cosa); }
    }

    /**
     * "onShowFileChooser" apre la finestra di scelta del file e il risultato torna al
     * WebView. "onPermissionRequest" chiede la fotocamera. La posizione si nega.
     */
    private class Cromo extends WebChromeClient
    {
        /**
         * A still-pending callback is answered with null first so the earlier input is not left
         * waiting. Returning true promises the WebView an answer through risultato(); if no
         * chooser app exists, the callback is dropped and false is returned.
         */
        @Override
        public boolean onShowFileChooser(final WebView w, final ValueCallback<Uri[]> risposta,
                                         final FileChooserParams parametri)
        {
            if (fileInAttesa != null) { fileInAttesa.onReceiveValue(null); }
            fileInAttesa = risposta;
            final Intent scelta = parametri.createIntent();
            if (parametri.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                { scelta.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); }
            try
            {
                attivita.startActivityForResult(
                        Intent.createChooser(scelta, "Scegli il file"), SCELTA_FILE);
            }
            catch (final ActivityNotFoundException e)
            {
                fileInAttesa = null;
                avvisa("Nessuna app per scegliere i file");
                return false;
            }
            return true;
        }

        /** La domanda si apre sul thread dell'interfaccia. */
        @Override
        public void onPermissionRequest(final PermissionRequest richiesta)
            { attivita.runOnUiThread(() -> chiediFotocamera(richiesta)); }

        /**
         * Every location request is refused without remembering the choice, so the page may ask
         * again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origine,
                                                       final GeolocationPermissions.Callback c)
            { c.invoke(origine, false, false); }
    }

    private class Cliente extends WebViewClient
    {
        /**
         * Older overload taking a string; both overloads go through fuori() so the rules are the
         * same.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView w, final String indirizzo)
            { return fuori(Uri.parse(indirizzo)); }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView w, final WebResourceRequest r)
            { return fuori(r.getUrl()); }

        /**
         * Each new page gives the touches back to the app; a page that wants them must claim them
         * again through the bridge.
         */
        @Override
        public void onPageStarted(final WebView w, final String indirizzo, final Bitmap figura)
            { tocchiAllApp(); }

        @Override
        public void onPageFinished(final WebView w, final String indirizzo)
        {
            // Injected after every load; the script's own flag stops a second run in the same
            // document from wrapping print, click and dispatchEvent twice.
            w.evaluateJavascript(SCRIPT, null);
            // The listener is told only after the script is in place.
            ascolto.paginaCaricata(indirizzo);
        }

        @Override
        public void onReceivedError(final WebView w, final WebResourceRequest r,
                                    final WebResourceError errore)
        {
            // Failures of images, scripts or frames are ignored; only a main page failure is
            // reported.
            if (r.isForMainFrame())
            {
                tocchiAllApp();
                ascolto.paginaNonCaricata(String.valueOf(errore.getDescription()));
            }
        }

        @Override
        public void onReceivedSslError(final WebView w, final SslErrorHandler gestore,
                                       final SslError errore)
        {
            //---con un certificato non valido la pagina non si apre mai
            gestore.cancel();
            tocchiAllApp();
            // The message names only the host, obtained through ospite(), or an empty host if the
            // address cannot be read.
            ascolto.paginaNonCaricata("certificato non valido per " + ospite(errore.getUrl())
                    + ": la connessione non e' sicura e la pagina non si apre");
        }

        /**
         * The older error overload is left empty, so main page failures are reported only through
         * the request-based overload.
         */
        @Override
        public void onReceivedError(final WebView w, final int codice, final String descrizione,
                                    final String indirizzo) {}
    }

    /**
     * I link "blob:" e "data:" si salvano tramite lo script della pagina; gli altri
     * scaricamenti passano al DownloadManager, con destinazione Download.
     */
    private class Scaricamenti implements DownloadListener
    {
        @Override
        public void onDownloadStart(final String indirizzo, final String userAgent,
                                    final String disposizione, final String mime,
                                    final long quanti)
        {
            // The name is guessed from the URL, the Content-Disposition header and the MIME type.
            final String nome = URLUtil.guessFileName(indirizzo, disposizione, mime);
            // blob: and data: addresses exist only inside the page, so the page script fetches
            // them; the guard skips the call if the script has not been injected yet, and
            // stringaJs keeps both values inside quoted literals.
            if (indirizzo.startsWith("blob:") || indirizzo.startsWith("data:"))
                { web.evaluateJavascript("window.__selrezoSalva && window.__selrezoSalva("
                        + stringaJs(indirizzo) + "," + stringaJs(nome) + ")", null); }
            else
            {
                final DownloadManager.Request richiesta =
                        new DownloadManager.Request(Uri.parse(indirizzo));
                //---i cookie della pagina vanno anche allo scaricamento
                final String cookie = CookieManager.getInstance().getCookie(indirizzo);
                if (cookie != null) { richiesta.addRequestHeader("Cookie", cookie); }
                // The same user agent as the page is sent, along with its cookies, so the server
                // sees the same session.
                richiesta.addRequestHeader("User-Agent", userAgent);
                richiesta.setMimeType(mime);
                richiesta.setTitle(nome);
                richiesta.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                richiesta.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, nome);
                // The request is built first and enqueued only once writing to Download is
                // allowed, possibly after the permission dialog.
                conPermessoArchivio(() ->
                {
                    final DownloadManager dm = (DownloadManager) attivita.getSystemService(
                            Context.DOWNLOAD_SERVICE);
                    final long quale = dm.enqueue(richiesta);
                    avvisa("Scarico " + nome + " in Download");
                    // The id from enqueue identifies this download for the later status check.
                    controllaScaricamento(dm, quale, nome);
                });
            }
        }
    }

    /**
     * Dopo 20 secondi guarda lo stato dello scaricamento e avvisa se non e' riuscito
     * o se e' ancora in attesa.
     */
    private void controllaScaricamento(final DownloadManager dm, final long quale,
                                       final String nome)
    {
        // Runs once, 20000 ms later on the view's thread. A download that is still running or has
        // finished produces no message; failed, paused or pending ones are reported with the
        // DownloadManager reason code.
        web.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Cursor c = null;
                try
                {
                    c = dm.query(new DownloadManager.Query().setFilterById(quale));
                    if (c != null && c.moveToFirst())
                    {
                        final int stato = c.getInt(
                                c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        final int perche = c.getInt(
                                c.getColumnIndex(DownloadManager.COLUMN_REASON));
                        if (stato == DownloadManager.STATUS_FAILED)
                            { avvisa("Scaricamento di " + nome + " non riuscito (motivo "
                                    + perche + ")"); }
                        else if (stato == DownloadManager.STATUS_PAUSED
                                || stato == DownloadManager.STATUS_PENDING)
                            { avvisa("Scaricamento di " + nome + " in attesa (motivo "
                                    + perche + ")"); }
                    }
                }
                catch (final Exception e)
                    { /* il controllo e' solo un avviso: se non riesce si tace */ }
                finally
                {
                    // The cursor is closed even when the query or a column read throws.
                    if (c != null) { c.close(); }
                }
            }
        }, 20000);
    }

    /**
     * Prima di Android 10 per scrivere in Download serve il permesso di scrittura,
     * chiesto al volo; l'azione parte quando c'e'.
     */
    private void conPermessoArchivio(final Runnable azione)
    {
        // From Android 10 no permission is needed and the action runs at once; earlier, it waits
        // in dopoPermessoArchivio for permessi().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || attivita.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            { azione.run(); }
        else
        {
            dopoPermessoArchivio = azione;
            attivita.requestPermissions(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMESSO_ARCHIVIO);
        }
    }

    /**
     * Scrive i dati in Download: da Android 10 tramite MediaStore, prima direttamente
     * nella cartella pubblica.
     */
    private void salvaInDownload(final String nome, final String tipo, final byte[] dati)
    {
        // Any failure, including a missing Download folder, ends as a toast with the exception
        // message, so the caller never sees an exception.
        conPermessoArchivio(() ->
        {
            try
            {
                // The name comes from the page, so it is cleaned before use as a file name.
                final String file = nomeSicuro(nome);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    final ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.DISPLAY_NAME, file);
                    if (tipo != null && !tipo.isEmpty())
                        { v.put(MediaStore.Downloads.MIME_TYPE, tipo); }
                    v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    final ContentResolver cr = attivita.getContentResolver();
                    // A null URI from the resolver is turned into an exception so the user sees
                    // why nothing was saved.
                    final Uri dove = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (dove == null)
                        { throw new IllegalStateException("cartella Download non disponibile"); }
                    try (final OutputStream o = cr.openOutputStream(dove))
                        { o.write(dati); }
                }
                else
                {
                    final File cartella = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
                    // The folder is created if missing; if it cannot be created the save stops
                    // with a message.
                    if (!cartella.isDirectory() && !cartella.mkdirs())
                        { throw new IllegalStateException("cartella Download non disponibile"); }
                    // A file with the same name in the folder is overwritten.
                    try (final FileOutputStream o = new FileOutputStream(
                            new File(cartella, file)))
                        { o.write(dati); }
                }
                avvisa("Salvato in Download: " + file);
            }
            catch (final Exception e)
                { avvisa("File non salvato: " + e.getMessage()); }
        });
    }

    /**
     * Safe to call from any thread, because the toast is always shown on the UI thread.
     */
    private void avvisa(final String testo)
    {
        attivita.runOnUiThread(() ->
            Toast.makeText(attivita, testo, Toast.LENGTH_LONG).show());
    }

    /** L'host dell'indirizzo in minuscolo, vuoto se manca. */
    static String ospite(final String indirizzo)
    {
        try
        {
            final String ospite = Uri.parse(indirizzo).getHost();
            return ospite == null ? "" : ospite.toLowerCase();
        }
        catch (final Exception e) { return ""; }
    }

    /** Sostituisce i caratteri non ammessi nei nomi di file e tiene al massimo gli
     *  ultimi 120 caratteri. */
    static String nomeSicuro(final String nome)
    {
        // A blank or null name becomes "file"; otherwise it is trimmed and each path separator,
        // reserved character or control character becomes an underscore, so " a/b:c.pdf " becomes
        // "a_b_c.pdf".
        String file = nome == null || nome.trim().isEmpty() ? "file" : nome.trim();
        file = file.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        // Keeping the tail preserves the extension; a 130-character name loses its first 10
        // characters.
        return file.length() > 120 ? file.substring(file.length() - 120) : file;
    }

    /**
     * Builds a single-quoted JavaScript literal: quotes and backslashes are escaped and control
     * characters such as newlines become spaces, so "it's" becomes 'it\'s' and the literal always
     * stays on one line.
     */
    private static String stringaJs(final String s)
    {
        final StringBuilder b = new StringBuilder("'");
        for (final char c : s.toCharArray())
        {
            if (c == '\'' || c == '\\') { b.append('\\').append(c); }
            else if (c < 0x20) { b.append(' '); }
            else { b.append(c); }
        }
        return b.append('\'').toString();
    }

    /**
     * Any failure to read the package info gives "?" for the user agent.
     */
    private static String versioneApp(final Context c)
    {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (final Exception e) { return "?"; }
    }

    /**
     * Implemented by the host screen: paginaCaricata receives the address once the page has
     * finished and the script is injected; paginaNonCaricata receives a readable reason for a main
     * page or certificate failure.
     */
    public interface Ascolto
    {
        void paginaCaricata(String indirizzo);
        void paginaNonCaricata(String motivo);
    }

}
