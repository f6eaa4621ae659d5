/*
 * Serves an in-memory folder of releases over HTTP on the loopback address so that update tests
 * can run without a network. Tests fill the shared map directly or through pubblica, which reads
 * the built APK and writes an index signed with this instance's Ed25519 key. indirizzo and
 * chiavePubblica give the base address and the matching key to the code under test. close stops
 * the server and must run after each use, so instances are opened in try-with-resources.
 */
package it.selrezo.comune;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Una cartella dei rilasci servita su 127.0.0.1, con l'indice firmato da una chiave Ed25519 nuova. */
public final class CartellaRilasci implements AutoCloseable {

    /** L'APK della versione 2 di questa app, fatto da aapt. */
    public static final File APK = new File("target/selrezo-2.apk");

    /**
     * Maps a path without its leading slash to the bytes served for it. It is concurrent because
     * the server thread reads it while the test thread changes it.
     */
    public final Map<String, byte[]> file = new ConcurrentHashMap<>();
    private final KeyPair chiavi;
    private final HttpServer server;

    public CartellaRilasci() throws Exception {
        chiavi = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Port 0 lets the system pick a free port, so two instances can run side by side, as
        // several tests do; indirizzo reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", scambio -> {
            // "/selrezo-2.apk" becomes the key "selrezo-2.apk"; any path not in the map gets a
            // 404.
            byte[] corpo = file.get(scambio.getRequestURI().getPath().substring(1));
            // A length of -1 sends the 404 with no body.
            scambio.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
            if (corpo != null) {
                scambio.getResponseBody().write(corpo);
            }
            scambio.close();
        });
        server.start();
    }

    public String indirizzo() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Wraps the X.509 encoding of the public key in PEM text on a single Base64 line.
     */
    public String chiavePubblica() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getEncoder().encodeToString(chiavi.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /** Il testo SELREZO1.<payload>.<firma> che legge Firmato. */
    public String firma(String payload) throws Exception {
        // Signs the UTF-8 bytes of the payload, and the same bytes are what gets Base64-encoded
        // into the middle part, so the reader verifies exactly what it decodes.
        byte[] dati = payload.getBytes(StandardCharsets.UTF_8);
        Signature firma = Signature.getInstance("Ed25519");
        firma.initSign(chiavi.getPrivate());
        firma.update(dati);
        return Firmato.PREFISSO + "." + Base64.getEncoder().encodeToString(dati) + "."
                + Base64.getEncoder().encodeToString(firma.sign());
    }

    /** Pubblica APK con un indice firmato che lo annuncia con quel versionCode e quel nome. */
    public void pubblica(long versionCode, String nomeApk) throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        // The APK is always served as "selrezo-2.apk", whatever nomeApk says, so tests can
        // announce a name that is never served or is refused.
        file.put("selrezo-2.apk", apk);
        // The sha256 and dimensione always describe the real APK, so only the version code and the
        // name vary between tests unless a test changes the map afterwards.
        file.put(Rilasci.FILE_ULTIMA, firma(new JSONObject().put("tipo", "aggiornamento")
                .put("versione", "2.0").put("versionCode", versionCode).put("apk", nomeApk)
                .put("sha256", AggiornamentoApk.sha256(APK)).put("dimensione", apk.length)
                .put("note", "Le novita' della 2.0").toString()).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
