/*
 * Tests Firmato.leggi and Ed25519.verifica with signatures made by CartellaRilasci. The first test
 * checks that a SELREZO1 text is accepted only with its own key, and that each kind of damage is
 * rejected with its own message prefix. The second builds a signature whose S half has the
 * constant Q added, and checks that verification refuses it.
 */
package it.selrezo.comune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Base64;

import org.junit.Test;

public class FirmatoTest {

    /**
     * Expects Firmato.NonValido and checks only how the message begins; the full message is shown
     * if the assertion fails.
     */
    private static void rifiuta(String testo, String chiave, String inizio) {
        Firmato.NonValido errore = assertThrows(Firmato.NonValido.class, () -> Firmato.leggi(testo, chiave));
        assertTrue(errore.getMessage(), errore.getMessage().startsWith(inizio));
    }

    @Test
    public void leggeSoloIlFileFirmatoConLaChiaveGiusta() throws Exception {
        try (CartellaRilasci rilasci = new CartellaRilasci(); CartellaRilasci altra = new CartellaRilasci()) {
            String firmato = rilasci.firma("{\"tipo\":\"aggiornamento\"}");
            assertEquals("{\"tipo\":\"aggiornamento\"}", Firmato.leggi(firmato, rilasci.chiavePubblica()));
            // spazi e a capo non contano
            assertEquals("{\"tipo\":\"aggiornamento\"}",
                    Firmato.leggi(firmato.substring(0, 20) + "\n " + firmato.substring(20), rilasci.chiavePubblica()));

            // Splits the text into prefix, payload and signature. The altered version changes a
            // single letter of the payload and keeps the old signature.
            String[] pezzi = firmato.split("\\.");
            String alterato = pezzi[0] + "." + Base64.getEncoder().encodeToString(
                    "{\"tipo\":\"aggiornamentO\"}".getBytes()) + "." + pezzi[2];
            rifiuta(alterato, rilasci.chiavePubblica(), "firma non valida");
            // An intact text checked with a different key fails in the same way as a tampered
            // payload.
            rifiuta(firmato, altra.chiavePubblica(), "firma non valida");
            // With the signature part missing, the text is not recognised as signed at all.
            rifiuta(pezzi[0] + "." + pezzi[1], rilasci.chiavePubblica(), "non e' un file firmato");
            rifiuta(pezzi[0] + ".ab$c." + pezzi[2], rilasci.chiavePubblica(), "base64 non valido");
            // "AAAA" decodes to three bytes, too few to be an Ed25519 key, so the key is refused
            // before any verification.
            rifiuta(firmato, "-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----", "chiave pubblica Ed25519 non valida");
        }
    }

    /** S + Q soddisfa la stessa equazione di S: una firma cosi' va rifiutata. */
    @Test
    public void rifiutaSNonSottoLOrdine() throws Exception {
        try (CartellaRilasci rilasci = new CartellaRilasci()) {
            String[] pezzi = rilasci.firma("ciao").split("\\.");
            // An Ed25519 signature is R followed by S, 32 bytes each. S is little-endian, so it is
            // reversed into big-endian order for BigInteger.
            byte[] firma = Base64.getDecoder().decode(pezzi[2]);
            byte[] chiave = Firmato.chiavePubblica(rilasci.chiavePubblica());
            assertTrue(Ed25519.verifica(chiave, "ciao".getBytes(), firma));

            byte[] s = new byte[32];
            for (int i = 0; i < 32; i++) {
                s[i] = firma[63 - i];
            }
            // Adds Q to S. The result is still below 2^256, so it fits in the 32 bytes of S.
            byte[] piuQ = new BigInteger(1, s).add(BigInteger.ONE.shiftLeft(252)
                    .add(new BigInteger("27742317777372353535851937790883648493"))).toByteArray();
            for (int i = 0; i < 32; i++) {
                // Writes the sum back in little-endian order and pads the high bytes with zeros
                // when toByteArray returns fewer than 32.
                firma[32 + i] = i < piuQ.length ? piuQ[piuQ.length - 1 - i] : 0;
            }
            assertFalse(Ed25519.verifica(chiave, "ciao".getBytes(), firma));
            // A 63-byte signature is one byte short, and verification returns false instead of
            // throwing.
            assertFalse(Ed25519.verifica(chiave, "ciao".getBytes(), new byte[63]));
        }
    }
}
