package it.selrezo.comune;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Verifica di una firma Ed25519, fatta a mano su BigInteger.
 *
 * Verifica e basta, niente chiavi. Delicata: sbagliare un segno sembra
 * funzionare e apre un buco.
 */
public final class Ed25519 {

    /** Numero primo della curva. */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255)
            .subtract(BigInteger.valueOf(19));
    /**
     * Ordine del sottogruppo del punto di base:
     * Q = 2^252 + 27742317777372353535851937790883648493.
     */
    private static final BigInteger Q = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    /** Parametro d della curva. */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * 2^((P-1)/4) mod P squares to -1 modulo P. It is used in recuperaX when the first root
     * candidate fails.
     */
    private static final BigInteger RADICE_MENO_UNO = BigInteger.valueOf(2)
            .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    private static final BigInteger DUE = BigInteger.valueOf(2);

    /**
     * Il punto di base della curva, in coordinate estese (X, Y, Z, T):
     * y = 4/5, x ricavata con il bit di segno a zero.
     */
    private static final BigInteger[] G;

    static {
        // G has y = 4/5 mod P and an even x, which is sign bit 0.
        BigInteger y = BigInteger.valueOf(4)
                .multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        BigInteger x = recuperaX(y, 0);
        G = new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    private Ed25519() { /* classe di utilita' */ }

    /**
     * True se la firma e' stata fatta sul messaggio con la chiave indicata.
     * Le lunghezze sbagliate e i valori fuori misura (come S piu' grande
     * dell'ordine) rispondono false, mai un errore.
     *
     * @param chiavePubblica i 32 byte della chiave pubblica
     * @param messaggio il dato firmato
     * @param firma i 64 byte (R seguito da S)
     */
    public static boolean verifica(byte[] chiavePubblica, byte[] messaggio, byte[] firma) {
        // Wrong lengths return false before any arithmetic is done.
        if (chiavePubblica == null || firma == null || messaggio == null
                || chiavePubblica.length != 32 || firma.length != 64) {
            return false;
        }
        BigInteger[] a = decomprimi(chiavePubblica); // chiave pubblica
        if (a == null) {
            return false;
        }
        byte[] rCodificato = Arrays.copyOfRange(firma, 0, 32);
        // R must decode to a point on the curve, otherwise verification fails.
        BigInteger[] r = decomprimi(rCodificato);
        if (r == null) {
            return false;
        }
        BigInteger s = daLittleEndian(Arrays.copyOfRange(firma, 32, 64));
        // Only S < Q is accepted, so each valid signature has a single encoding of S.
        if (s.compareTo(Q) >= 0) {
            return false; // S oltre l'ordine: firma malleabile
        }
        // The hashed order is R, then the key, then the message. The rCodificato bytes are hashed
        // exactly as received.
        BigInteger k = sha512ModQ(rCodificato, chiavePubblica, messaggio);

        // Controllo S*G == R + k*A.
        return uguali(
                moltiplica(s, G),
                somma(r, moltiplica(k, a)));
    }

    // Somma di due punti della curva in coordinate estese (formule unificate).

    private static BigInteger[] somma(BigInteger[] p1, BigInteger[] p2) {
        // These are the unified formulas for the curve with a = -1. c uses 2*d*T1*T2, and the same
        // code also doubles a point.
        BigInteger a = p1[1].subtract(p1[0]).multiply(p2[1].subtract(p2[0])).mod(P);
        BigInteger b = p1[1].add(p1[0]).multiply(p2[1].add(p2[0])).mod(P);
        BigInteger c = DUE.multiply(p1[3]).multiply(p2[3]).multiply(D).mod(P);
        BigInteger d = DUE.multiply(p1[2]).multiply(p2[2]).mod(P);
        BigInteger e = b.subtract(a);
        BigInteger f = d.subtract(c);
        BigInteger g = d.add(c);
        BigInteger h = b.add(a);
        // The result is X = E*F, Y = G*H, Z = F*G and T = E*H.
        return new BigInteger[]{
                e.multiply(f).mod(P),
                g.multiply(h).mod(P),
                f.multiply(g).mod(P),
                e.multiply(h).mod(P)};
    }

    /** Moltiplicazione scalare per raddoppi e somme, bit per bit. */
    private static BigInteger[] moltiplica(BigInteger k, BigInteger[] punto) {
        // The neutral element is (0, 1, 1, 0). With k = 0 it is returned unchanged.
        BigInteger[] ris = { // l'elemento neutro del gruppo
            BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
        while (k.signum() > 0) {
            if (k.testBit(0)) {
                ris = somma(ris, punto);
            }
            punto = somma(punto, punto);
            k = k.shiftRight(1);
        }
        return ris;
    }

    /** Uguaglianza fra gli stessi punti visti con Z diversi (un prodotto a croce). */
    private static boolean uguali(BigInteger[] p1, BigInteger[] p2) {
        // The points are compared as X1*Z2 = X2*Z1 and Y1*Z2 = Y2*Z1, so the same point with a
        // different Z counts as equal.
        return p1[0].multiply(p2[2]).subtract(p2[0].multiply(p1[2])).mod(P).signum() == 0
                && p1[1].multiply(p2[2]).subtract(p2[1].multiply(p1[2])).mod(P).signum() == 0;
    }

    /**
     * La x giusta per una y, con il segno scelto come vuole il suo bit, oppure
     * null se quella y non e' di questa curva (e' il controllo di appartenenza).
     */
    private static BigInteger recuperaX(BigInteger y, int segno) {
        // y values of P or above are refused, so a y that is not reduced modulo P never decodes.
        if (y.compareTo(P) >= 0) {
            return null;
        }
        // u = (y^2 - 1) / (d*y^2 + 1), which is the x^2 the curve needs for this y.
        BigInteger u = y.multiply(y).subtract(BigInteger.ONE)
                .multiply(D.multiply(y).multiply(y).add(BigInteger.ONE)
                        .modInverse(P)).mod(P);
        if (u.signum() == 0) {
            // x = 0 has no negative, so sign bit 1 with x = 0 is refused.
            return segno == 0 ? BigInteger.ZERO : null;
        }
        // P = 5 mod 8: la radice candidata e' u^((P+3)/8)
        BigInteger x = u.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (x.multiply(x).subtract(u).mod(P).signum() != 0) {
            // If the candidate squares to -u, multiplying it by sqrt(-1) gives the right root.
            x = x.multiply(RADICE_MENO_UNO).mod(P);
        }
        if (x.multiply(x).subtract(u).mod(P).signum() != 0) {
            return null; // quella y non esce da nessun punto della curva
        }
        // The sign is the low bit of x. If it is wrong, the other root P - x is used.
        if ((x.testBit(0) ? 1 : 0) != segno) {
            x = P.subtract(x);
        }
        return x;
    }

    /** Un punto della codifica compressa, o null se non e' su questa curva. */
    private static BigInteger[] decomprimi(byte[] codifica) {
        if (codifica.length != 32) {
            return null;
        }
        BigInteger yx = daLittleEndian(codifica);
        // Bit 255 carries the sign of x; the low 255 bits are y.
        int segno = yx.testBit(255) ? 1 : 0;
        BigInteger y = yx.clearBit(255);
        BigInteger x = recuperaX(y, segno);
        if (x == null) {
            return null;
        }
        return new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    /** k: SHA-512 di R, della chiave e del messaggio, ridotto modulo Q. */
    private static BigInteger sha512ModQ(byte[]... pezzi) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            for (byte[] pezzo : pezzi) {
                md.update(pezzo);
            }
            // The 64-byte digest is read little-endian and then reduced modulo Q.
            return daLittleEndian(md.digest()).mod(Q);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 non disponibile", e);
        }
    }

    /** Dai byte in ordine little-endian al numero positivo. */
    private static BigInteger daLittleEndian(byte[] b) {
        // One extra zero byte in front keeps the value positive when the top byte is 0x80 or
        // above.
        byte[] msbPrimo = new byte[b.length + 1];
        for (int i = 0; i < b.length; i++) {
            msbPrimo[b.length - i] = b[i];
        }
        return new BigInteger(msbPrimo); // complemento a due a zero davanti: numero positivo
    }
}
