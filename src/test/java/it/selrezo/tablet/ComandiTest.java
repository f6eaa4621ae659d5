/*
 * Tests how Comandi.verificaPinAmministratore turns Selrezo's answers into an EsitoPin type and
 * message. A throwaway HTTP server on Selrezo's fixed port plays Selrezo, and its status code and
 * body are changed between calls.
 */
package it.selrezo.tablet;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ComandiTest {

    /**
     * Read by the server's handler on its own thread and set by the test before each call.
     */
    private int codice;
    private String corpo;

    private static void pin(int tipo, String messaggio) {
        Comandi.EsitoPin esito = Comandi.verificaPinAmministratore("1234");
        assertEquals(messaggio, esito.messaggio);
        assertEquals(tipo, esito.tipo);
    }

    @Test
    public void verificaPinSecondoLaRispostaDiSelrezo() throws Exception {
        // Runs before the server starts, so nothing is listening: the result is NON_CONTROLLA,
        // which MainActivity lets through with a toast.
        pin(Comandi.EsitoPin.NON_CONTROLLA, "Selrezo non risponde.");
        // It must be the same fixed port that Comandi calls, so this test fails if another process
        // holds 55224.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 55224), 0);
        server.createContext("/verifica_pin_amministratore", scambio -> {
            byte[] testo = corpo.getBytes(StandardCharsets.UTF_8);
            scambio.sendResponseHeaders(codice, testo.length);
            scambio.getResponseBody().write(testo);
            scambio.close();
        });
        server.start();
        try {
            codice = 404;
            corpo = "non trovato";
            // A 404 means this Selrezo has no PIN check, which is also NON_CONTROLLA, while a 500
            // or an unreadable 200 body gives RIFIUTATO, the only type MainActivity refuses.
            pin(Comandi.EsitoPin.NON_CONTROLLA, "Questo Selrezo non sa ancora controllare il PIN.");
            codice = 500;
            pin(Comandi.EsitoPin.RIFIUTATO, "Selrezo ha risposto 500: riprova.");
            codice = 200;
            pin(Comandi.EsitoPin.RIFIUTATO, "Risposta di Selrezo non leggibile: riprova.");
            corpo = "{\"Result\":\"NESSUN_PIN\",\"Message\":\"Nessun PIN.\"}";
            pin(Comandi.EsitoPin.NESSUN_PIN, "Nessun PIN.");
            corpo = "{\"Result\":\"RIFIUTATO\"}";
            // A RIFIUTATO result without a Message falls back to "PIN non valido."
            pin(Comandi.EsitoPin.RIFIUTATO, "PIN non valido.");
        } finally {
            server.stop(0);
        }
    }
}
