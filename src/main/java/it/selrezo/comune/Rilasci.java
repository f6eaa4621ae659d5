package it.selrezo.comune;

/** I dati per l'aggiornamento dei rilasci dell'app. */
public final class Rilasci
{

    private Rilasci() {}

    /** L'indirizzo dei pacchetti. */
    public static final String SEDE = "https://www.portale.example/pacchetti/";

    /** Il file con l'ultimo rilascio. */
    public static final String FILE_ULTIMA = "aggiornamento-rilasci.txt";

    /** La chiave pubblica dei rilasci. */
    public static final String CHIAVE_PUBBLICA =
            "-----BEGIN PUBLIC KEY-----\n"
            + "MCowBQYDK2VwAyEAH6neswx07GVQetA2lfApyGZEpXeSUPBNxjBDHZA7zGQ=\n"
            + "-----END PUBLIC KEY-----\n";

}
