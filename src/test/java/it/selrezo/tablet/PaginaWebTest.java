/*
 * Tests how MainActivity wires its WebView. Local links stay in the page, other sites go to an
 * ACTION_VIEW intent, http downloads go to DownloadManager and blob downloads go back to page
 * script. The tests also cover the injected script and the SelrezoAndroid bridge, the file
 * chooser, camera and location permissions, and the back key. Each test gets a fresh activity and
 * its WebView from apri().
 */
package it.selrezo.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** La pagina web come la collega MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PaginaWebTest {

    /**
     * Set again by apri() before every test.
     */
    private MainActivity attivita;
    private WebView web;
    private ShadowWebView pagina;

    @Before
    public void apri() {
        attivita = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Prove.trova(attivita, WebView.class);
        pagina = shadowOf(web);
    }

    @Test
    public void linkAdAltriSitiFuoriEScaricamenti() {
        WebViewClient cliente = pagina.getWebViewClient();
        // false means the WebView loads the local address itself; true means the activity took the
        // link and, as the lines below check, started an ACTION_VIEW intent for it.
        assertFalse(cliente.shouldOverrideUrlLoading(web, "http://127.0.0.1:55224/vendite"));
        assertTrue(cliente.shouldOverrideUrlLoading(web, "https://altro.example/pagina"));
        Intent fuori = shadowOf(attivita).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fuori.getAction());
        assertEquals("https://altro.example/pagina", fuori.getDataString());

        // An http download is expected to queue exactly one DownloadManager request.
        pagina.getDownloadListener().onDownloadStart("http://127.0.0.1:55224/stampa.pdf", "UA",
                "attachment; filename=stampa.pdf", "application/pdf", 10);
        assertEquals(1, shadowOf(attivita.getSystemService(DownloadManager.class)).getRequestCount());

        // A blob: URL only exists inside the page, so the activity is expected to hand it back to
        // page script. The script gets the URL and the file name taken from Content-Disposition,
        // here conti.csv. The "&&" guard makes the call a no-op if the page has not defined
        // __selrezoSalva.
        pagina.getDownloadListener().onDownloadStart("blob:http://127.0.0.1:55224/ab", "UA",
                "attachment; filename=conti.csv", "text/csv", 3);
        assertEquals("window.__selrezoSalva && window.__selrezoSalva("
                + "'blob:http://127.0.0.1:55224/ab','conti.csv')", pagina.getLastEvaluatedJavascript());
    }

    /** Lo script della pagina chiama solo metodi del ponte registrato; salvaFile scrive in Download. */
    @Test
    public void loScriptSalvaTramiteIlPonte() throws Exception {
        // Finishing the local page is expected to inject a script, which is then read back.
        pagina.getWebViewClient().onPageFinished(web, "http://127.0.0.1:55224/");
        // Finds every name.method( pair. For example "SelrezoAndroid.salvaFile(" gives group 1
        // "SelrezoAndroid" and group 2 "salvaFile".
        Matcher chiamata = Pattern.compile("(\\w+)\\.(\\w+)\\(")
                .matcher(pagina.getLastEvaluatedJavascript());
        int chiamate = 0;
        while (chiamata.find()) {
            // Only receivers whose name ends in "Android" are checked. Each must be a registered
            // bridge and must expose that method with @JavascriptInterface, so a call to an
            // unregistered object or an unannotated method fails the test.
            if (chiamata.group(1).endsWith("Android")) {
                Object ponte = pagina.getJavascriptInterface(chiamata.group(1));
                assertNotNull(chiamata.group(), ponte);
                String metodo = chiamata.group(2);
                assertTrue(chiamata.group(), Arrays.stream(ponte.getClass().getMethods()).anyMatch(
                        m -> m.getName().equals(metodo) && m.isAnnotationPresent(JavascriptInterface.class)));
                chiamate++;
            }
        }
        // Exactly three bridge calls are expected in the script.
        assertEquals(3, chiamate);

        ByteArrayOutputStream scritto = new ByteArrayOutputStream();
        // Relies on the bridge's insert into MediaStore.Downloads yielding the URI with id 1,
        // which the shadow resolver maps to this stream.
        shadowOf(attivita.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), scritto);
        Object ponte = pagina.getJavascriptInterface("SelrezoAndroid");
        Method salvaFile = ponte.getClass().getMethod("salvaFile", String.class, String.class, String.class);
        salvaFile.setAccessible(true);
        // File content arrives as Base64 without line breaks. "a;b" must come out decoded in the
        // stream.
        salvaFile.invoke(ponte, "conti.csv", "text/csv", Base64.encodeToString("a;b".getBytes(), Base64.NO_WRAP));
        // The toast is checked only after idling the main looper, which is where it is expected to
        // be posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a;b", scritto.toString());
        assertEquals("Salvato in Download: conti.csv", ShadowToast.getTextOfLatestToast());

        // la pagina apre le impostazioni: prima il PIN
        Method impostazioni = ponte.getClass().getMethod("impostazioni");
        impostazioni.setAccessible(true);
        // Calling impostazioni from the page must not skip the PIN: the latest dialog is expected
        // to be the PIN dialog.
        impostazioni.invoke(ponte);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Impostazioni di Selrezo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void fileFotocameraPosizioneEIndietro() {
        WebChromeClient cromo = pagina.getWebChromeClient();
        // A one-element array, so the callback lambda can store the chosen URIs.
        Uri[][] scelti = new Uri[1][];
        // The chooser is expected to start an activity for a result. Returning RESULT_OK with one
        // data URI must deliver exactly that URI to the callback.
        cromo.onShowFileChooser(web, uri -> scelti[0] = uri, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Uri file = Uri.parse("content://documenti/foto/1");
        shadowOf(attivita).receiveResult(shadowOf(attivita).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, scelti[0]);

        // La fotocamera: si chiede una volta sola.
        shadowOf(attivita.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> concesse = new ArrayList<>();
        PermissionRequest richiesta = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:55224/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] risorse) { concesse.add(risorse[0]); }
            @Override public void deny() { concesse.add("negata"); }
        };
        // The first video-capture request is expected to show a dialog, and pressing its positive
        // button grants it.
        cromo.onPermissionRequest(richiesta);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog domanda = ShadowAlertDialog.getLatestAlertDialog();
        Prove.premi(domanda);
        // The second request must reuse the earlier consent. The latest dialog stays the same one
        // and the request is granted directly, so the list holds two grants.
        cromo.onPermissionRequest(richiesta);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(domanda, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), concesse);

        // Starts as true, so the assertion proves the callback ran and received false.
        boolean[] posizione = {true};
        cromo.onGeolocationPermissionsShowPrompt("http://127.0.0.1:55224", (origine, consenti, ricorda) -> posizione[0] = consenti);
        assertFalse(posizione[0]);

        // With history, back goes back once and keeps the activity; without history, back finishes
        // it.
        pagina.setCanGoBack(true);
        attivita.onBackPressed();
        assertEquals(1, pagina.getGoBackInvocations());
        assertFalse(attivita.isFinishing());
        pagina.setCanGoBack(false);
        attivita.onBackPressed();
        assertTrue(attivita.isFinishing());
    }
}
