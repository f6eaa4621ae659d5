/*
 * Checks signed text of the form prefix.payload.signature: leggi strips whitespace, splits on
 * dots, decodes both base64 parts with decodifica, gets the raw 32-byte Ed25519 key from a PEM
 * through chiavePubblica, and passes them to Ed25519.verifica. It returns the payload as UTF-8
 * only when verification succeeds; every failure is a NonValido.
 */
package it.selrezo.comune;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Verifica i file firmati di Selrezo (SELREZO1.<payload>.<firma> in
 * base64) con una chiave pubblica Ed25519.
 */
public final class Firmato {

    public static final String PREFISSO = "SELREZO1";

    /** DER SubjectPublicKeyInfo Ed25519: dopo stanno 32 byte di chiave. */
    private static final byte[] INIZIO_CHIAVE = {
            0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    public static class NonValido extends Exception {
        public NonValido(String messaggio) { super(messaggio); }
    }

    private Firmato() {}

    /**
     * Restituisce il payload del file firmato, o lancia se la firma
     * non torna con la chiave pubblica data.
     */
    public static String leggi(String testo, String chiavePubblicaPem)
            throws NonValido {
        // Null text becomes empty, which splits into a single piece and is rejected by the length
        // check.
        String pulito = testo != null ? testo.replaceAll("\\s+", "") : "";
        // The -1 limit keeps trailing empty pieces, so "SELREZO1.abc." gives three parts with an
        // empty signature instead of two.
        String[] pezzi = pulito.split("\\.", -1);
        if (pezzi.length != 3 || !PREFISSO.equals(pezzi[0])) {
            throw new NonValido("non e' un file firmato di Selrezo");
        }
        byte[] messaggio = decodifica(pezzi[1]);
        byte[] firma = decodifica(pezzi[2]);
        if (!Ed25519.verifica(chiavePubblica(chiavePubblicaPem), messaggio,
                firma)) {
            throw new NonValido(
                    "firma non valida: file alterato o firmato con un'altra"
                            + " chiave");
        }
        return new String(messaggio, Charset.forName("UTF-8"));
    }

    public static byte[] chiavePubblica(String pem) throws NonValido {
        String base64 = pem != null ? pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s+", "") : "";
        byte[] der = decodifica(base64);
        // The DER must be exactly the 12-byte fixed header plus 32 key bytes (44 bytes), which is
        // checked before comparing the header.
        if (der.length != INIZIO_CHIAVE.length + 32) {
            throw new NonValido("chiave pubblica Ed25519 non valida");
        }
        for (int i = 0; i < INIZIO_CHIAVE.length; i++) {
            if (der[i] != INIZIO_CHIAVE[i]) {
                throw new NonValido("chiave pubblica Ed25519 non valida");
            }
        }
        byte[] chiave = new byte[32];
        System.arraycopy(der, INIZIO_CHIAVE.length, chiave, 0, 32);
        return chiave;
    }

    /** Base64 standard o url-safe, con o senza padding. */
    static byte[] decodifica(String testo) throws NonValido {
        // Mapping the url-safe characters onto the standard ones lets one alphabet lookup serve
        // both variants.
        String s = testo.replace('-', '+').replace('_', '/');
        while (s.endsWith("=")) {
            s = s.substring(0, s.length() - 1);
        }
        ByteArrayOutputStream uscita = new ByteArrayOutputStream(
                s.length() * 3 / 4);
        int accumulo = 0;
        int bit = 0;
        for (int i = 0; i < s.length(); i++) {
            int valore = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .indexOf(s.charAt(i));
            if (valore < 0) {
                throw new NonValido("base64 non valido");
            }
            // Each character adds 6 bits, and once 8 are pending the top byte is written. For
            // "TQ", 19 then 16 gives 12 bits and writes 0x4D, and the 4 leftover bits are dropped
            // at the end. Bits shifted past the int's width were already written.
            accumulo = (accumulo << 6) | valore;
            bit += 6;
            if (bit >= 8) {
                bit -= 8;
                uscita.write((accumulo >> bit) & 0xFF);
            }
        }
        return uscita.toByteArray();
    }
}
