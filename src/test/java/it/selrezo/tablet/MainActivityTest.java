/*
 * Robolectric tests of MainActivity's startup and settings entry. The first test expects
 * MainActivity to start ServizioSelrezo and load the local address. When the page fails to load,
 * it expects the text of stato_avvio.txt to show, and it expects a reload within three seconds.
 * The second test runs the real service, so the PIN dialog opened by three corner taps checks the
 * PIN against a live server; the finally block shuts that server down for the next test. The third
 * test leaves the server off and opens settings through the notification's intent action.
 */
package it.selrezo.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Compared by exact string, trailing slash included, against the last URL the WebView loaded.
     */
    private static final String INDIRIZZO = "http://127.0.0.1:55224/";

    @Test
    public void avviaIlServizioMostraLaPaginaERiprova() throws Exception {
        // setup() takes the activity through create, start and resume, and the next assertion
        // expects that to have started ServizioSelrezo.
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ServizioSelrezo.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        WebView web = Prove.trova(attivita, WebView.class);
        ShadowWebView pagina = shadowOf(web);
        assertEquals(INDIRIZZO, pagina.getLastLoadedUrl());

        // The activity is expected to show this file's text as its notice, so the phrase written
        // here is what the contains() check below looks for.
        Prove.scrivi(attivita, "stato_avvio.txt", "preparo i file di Selrezo");
        // WebResourceRequest is an interface, so a dynamic proxy stands in for it: isForMainFrame
        // returns true and every other method returns null. Any other call with a primitive return
        // type would therefore throw.
        WebResourceRequest principale = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, metodo, a) -> metodo.getName().equals("isForMainFrame") ? true : null);
        // Simulates the refused connection that happens while the server is not listening yet.
        pagina.getWebViewClient().onReceivedError(web, principale, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        pagina.getWebViewClient().onPageFinished(web, INDIRIZZO);
        // The first visible TextView under the root view is taken as the notice over the page.
        TextView avviso = (TextView) Prove.viste(web.getRootView()).stream()
                .filter(v -> v instanceof TextView && v.getVisibility() == View.VISIBLE)
                .findFirst().orElseThrow();
        assertTrue(avviso.getText().toString().contains("preparo i file di Selrezo"));

        // Loading another URL first means the next assertion only passes if the activity loaded
        // INDIRIZZO again during the three idled seconds.
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(INDIRIZZO, pagina.getLastLoadedUrl());
        // A finish with no error before it is expected to hide the notice.
        pagina.getWebViewClient().onPageFinished(web, INDIRIZZO);
        assertEquals(View.GONE, avviso.getVisibility());
    }

    @Test
    public void treTocchiNellAngoloApronoIlPinEPoiLeImpostazioni() throws Exception {
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The PIN is checked by the running server, so it is started here and the test waits until
        // its port accepts connections.
        Prove.avviaSelrezo();
        try {
            // Il punto (0, 0) e' nell'angolo anche per il WebView di Robolectric, che non ha misure.
            for (int i = 0; i < 3; i++) {
                // Three down/up pairs at times 0/50, 100/150 and 200/250 ms, all at (0, 0).
                attivita.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, MotionEvent.ACTION_DOWN, 0, 0, 0));
                attivita.dispatchTouchEvent(MotionEvent.obtain(0, i * 100 + 50, MotionEvent.ACTION_UP, 0, 0, 0));
            }
            AlertDialog finestra = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's view is expected to be a ViewGroup with the PIN field as child 0 and
            // the result text as child 1.
            EditText campo = (EditText) ((ViewGroup) shadowOf(finestra).getView()).getChildAt(0);
            TextView esito = (TextView) ((ViewGroup) shadowOf(finestra).getView()).getChildAt(1);
            View entra = finestra.getButton(AlertDialog.BUTTON_POSITIVE);
            // An empty PIN is expected to be refused with a message and no server answer.
            entra.performClick();
            assertEquals("Scrivi il PIN.", esito.getText().toString());

            campo.setText("9999");
            entra.performClick();
            // A wrong PIN is checked asynchronously, so the test polls until the refusal text
            // appears and then checks the dialog stayed open.
            Prove.aspetta(() -> esito.getText().toString().equals("PIN sbagliato."));
            assertTrue(finestra.isShowing());

            campo.setText("1234");
            entra.performClick();
            Prove.aspetta(() -> !finestra.isShowing());
            assertEquals(ImpostazioniActivity.class.getName(),
                    shadowOf(attivita).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Sends the shutdown request and resets the static server thread and interpreter, so
            // later tests start as in a new process.
            Prove.spegniSelrezo();
        }
    }

    /** Se Selrezo non risponde si entra lo stesso, col messaggio: restano riavvio e log. */
    @Test
    public void senzaSelrezoLaNotificaApreLeImpostazioniConIlMessaggio() throws Exception {
        // Starts the activity with the action that the service's notification uses. No server is
        // running, so the PIN cannot be checked; the test still expects a toast and the settings
        // screen.
        MainActivity attivita = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent("it.selrezo.tablet.APRI_IMPOSTAZIONI")).setup().get();
        AlertDialog finestra = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(finestra).getView()).getChildAt(0)).setText("1234");
        finestra.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Prove.aspetta(() -> !finestra.isShowing());
        assertEquals("Selrezo non risponde.", ShadowToast.getTextOfLatestToast());
        assertEquals(ImpostazioniActivity.class.getName(),
                shadowOf(attivita).getNextStartedActivity().getComponent().getClassName());
    }
}
