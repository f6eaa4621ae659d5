/*
 * Sostituto del server Selrezo (il modulo Python selrezo_android e i sorgenti in
 * selrezo_sorgenti.zip), che qui non si puo' avere; lo esegue il sostituto di Chaquopy.
 * Fa il lavoro vero dai file e dalle richieste che riceve: esegue le richieste lasciate
 * dall'app nella cartella selrezo (azzeramento, ripristino), tiene i dati in selrezo/dati,
 * scrive CHIAVE_INTERNA, PROFILO, RILASCIO e il log sublimalog.txt, e serve HTTP su
 * 127.0.0.1 finche' non gli si chiede di riavviarsi (/_android/riavvia: "RIAVVIA") o di
 * spegnersi (/_android/spegni: "FERMATO"). Non ha licenza: non scrive stato_licenza.json.
 * La cartella dei rilasci e la chiave pubblica degli aggiornamenti dell'app vengono dalle
 * proprieta' di sistema selrezo.rilasci.sede e selrezo.rilasci.chiave, se ci sono.
 */
package selrezo_android;

import android.content.Context;
import android.util.Log;

import com.chaquo.python.Python;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.selrezo.comune.AggiornamentoApk;
import it.selrezo.comune.Rilasci;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class Modulo {

    private final File cartella;
    private final File dati;
    private final TimeZone fuso;
    private final BlockingQueue<String> fine = new ArrayBlockingQueue<>(1);
    private String chiave;
    private byte[] pagina;

    private Modulo(File cartella, TimeZone fuso) {
        this.cartella = cartella;
        this.dati = new File(cartella, "dati");
        this.fuso = fuso;
    }

    /** Avvia Selrezo e risponde "RIAVVIA" o "FERMATO" quando il server si ferma. */
    public static String avvia(String filesDir, String zipSorgenti, String zipDati, int porta,
            String fuso, boolean android) throws Exception {
        File cartella = new File(filesDir, "selrezo");
        cartella.mkdirs();
        return new Modulo(cartella, TimeZone.getTimeZone(fuso)).servi(
                new File(zipSorgenti), new File(zipDati), porta);
    }

    private String servi(File sorgenti, File demo, int porta) throws Exception {
        scrivi("stato_avvio.txt", "avvio del server Selrezo");
        log("avvio di Selrezo (sostituto), sorgenti " + sorgenti);
        eseguiRichieste(demo);
        if (!new File(dati, "PROFILO").isFile()) {
            nuoviDati(demo.isFile() ? demo : null);
        }
        try (ZipFile zip = new ZipFile(sorgenti)) {
            scrivi("RILASCIO", leggi(zip.getInputStream(zip.getEntry("RILASCIO"))).trim());
            pagina = zip.getInputStream(zip.getEntry("index.html")).readAllBytes();
        }
        chiave = UUID.randomUUID().toString().replace("-", "");
        scrivi("CHIAVE_INTERNA", chiave);
        scrivi("PROFILO", leggi(new File(dati, "PROFILO")));

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/", this::rispondi);
        server.start();
        scrivi("stato_avvio.txt", "Selrezo in funzione sulla porta " + porta);
        log("in ascolto su 127.0.0.1:" + porta);
        String esito = fine.take();
        server.stop(1);
        log("server fermato: " + esito);
        return esito;
    }

    /** Le richieste lasciate dall'app, eseguite e tolte. */
    private void eseguiRichieste(File demo) throws Exception {
        File azzera = new File(cartella, "RICHIESTA_AZZERA");
        if (azzera.isFile()) {
            String come = leggi(azzera);
            log("azzeramento richiesto: " + come + ", backup dei dati di prima: " + backup());
            nuoviDati("demo".equals(come) && demo.isFile() ? demo : null);
            azzera.delete();
        }
        File ripristino = new File(cartella, "RICHIESTA_RIPRISTINO");
        if (ripristino.isFile()) {
            File zip = new File(cartella, "RIPRISTINO.zip");
            String esito;
            try {
                String prima = backup();
                nuoviDati(zip);
                esito = "riuscito il " + ora("dd/MM/yyyy HH:mm") + ", profilo "
                        + leggi(new File(dati, "PROFILO")) + " (i dati di prima sono in "
                        + prima + ")";
            } catch (Exception e) {
                esito = "non riuscito il " + ora("dd/MM/yyyy HH:mm") + ": " + e.getMessage();
            }
            log("ripristino " + esito);
            scrivi("esito_ripristino.txt", esito);
            zip.delete();
            ripristino.delete();
        }
    }

    /** Svuota i dati e ci mette quelli dello zip, o un database vuoto se lo zip manca. */
    private void nuoviDati(File zip) throws Exception {
        svuota(dati);
        dati.mkdirs();
        if (zip == null) {
            Files.write(new File(dati, "PROFILO").toPath(), "nuovo".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry voce; (voce = in.getNextEntry()) != null; ) {
                File file = new File(dati, voce.getName());
                if (!voce.isDirectory()) {
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath());
                }
            }
        }
        if (!new File(dati, "PROFILO").isFile()) {
            throw new IllegalStateException("lo zip non ha il PROFILO");
        }
    }

    /** Un backup dei dati nella cartella backup, con PROFILO alla radice dello zip. */
    private String backup() throws Exception {
        File cartellaBackup = new File(cartella, "backup");
        cartellaBackup.mkdirs();
        File zip = new File(cartellaBackup, "backup_" + ora("yyyyMMdd_HHmmss_SSS") + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            aggiungi(out, dati, "");
        }
        return zip.getAbsolutePath();
    }

    private static void aggiungi(ZipOutputStream out, File dir, String prefisso) throws Exception {
        File[] file = dir.listFiles();
        for (File f : file == null ? new File[0] : file) {
            if (f.isDirectory()) {
                aggiungi(out, f, prefisso + f.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefisso + f.getName()));
                Files.copy(f.toPath(), out);
                out.closeEntry();
            }
        }
    }

    private void rispondi(HttpExchange scambio) {
        String percorso = scambio.getRequestURI().getPath();
        int codice = 200;
        String tipo = "application/json";
        byte[] corpo;
        String esito = null;
        try {
            JSONObject risposta = new JSONObject().put("Result", "OK");
            if (percorso.equals("/")) {
                tipo = "text/html; charset=utf-8";
                corpo = pagina;
            } else if (percorso.equals("/verifica_pin_amministratore")
                    && "POST".equals(scambio.getRequestMethod())) {
                corpo = verificaPin(leggi(scambio.getRequestBody())).toString().getBytes(StandardCharsets.UTF_8);
            } else if (!percorso.startsWith("/_android/")) {
                codice = 404;
                corpo = "non trovato".getBytes(StandardCharsets.UTF_8);
            } else if (!chiave.equals(scambio.getRequestHeaders().getFirst("X-Selrezo-Android"))) {
                codice = 403;
                corpo = "chiave interna mancante o sbagliata".getBytes(StandardCharsets.UTF_8);
            } else {
                Context contesto = Python.getInstance().contesto();
                String sede = System.getProperty("selrezo.rilasci.sede", Rilasci.SEDE);
                String chiavePubblica = System.getProperty("selrezo.rilasci.chiave", Rilasci.CHIAVE_PUBBLICA);
                switch (percorso) {
                    case "/_android/backup":
                        risposta.put("file", backup());
                        break;
                    case "/_android/aggiornamento":
                        AggiornamentoApk.Stato stato = AggiornamentoApk.controlla(contesto, sede, chiavePubblica);
                        risposta = new JSONObject().put("esito", stato.esito)
                                .put("messaggio", stato.messaggio).put("versione", stato.versione)
                                .put("versionCode", stato.versionCode).put("note", stato.note)
                                .put("controllato_il", stato.controllatoIl);
                        scrivi("stato_aggiornamento.json", risposta.toString());
                        break;
                    case "/_android/aggiornamento/scarica":
                        try {
                            risposta.put("file", AggiornamentoApk.scarica(contesto, sede, chiavePubblica).getAbsolutePath());
                        } catch (Exception e) {
                            risposta.put("Result", "ERRORE").put("Message", e.getMessage());
                        }
                        break;
                    case "/_android/riavvia":
                        esito = "RIAVVIA";
                        break;
                    case "/_android/spegni":
                        esito = "FERMATO";
                        break;
                    default:
                        codice = 404;
                        risposta.put("Result", "ERRORE").put("Message", "non trovato");
                }
                corpo = risposta.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log("errore su " + percorso + ": " + e);
            codice = 500;
            corpo = ("errore: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        log(scambio.getRequestMethod() + " " + percorso + " -> " + codice);
        try (OutputStream out = scambio.getResponseBody()) {
            scambio.getResponseHeaders().set("Content-Type", tipo);
            scambio.sendResponseHeaders(codice, corpo.length);
            out.write(corpo);
        } catch (Exception e) {
            log("risposta non inviata: " + e);
        }
        if (esito != null) {
            fine.offer(esito);
        }
    }

    private JSONObject verificaPin(String modulo) throws Exception {
        String pin = "";
        for (String campo : modulo.split("&")) {
            if (campo.startsWith("pin=")) {
                pin = URLDecoder.decode(campo.substring(4), "UTF-8");
            }
        }
        File salvato = new File(dati, "PIN_AMMINISTRATORE");
        if (!salvato.isFile()) {
            return new JSONObject().put("Result", "NESSUN_PIN")
                    .put("Message", "Nessun amministratore ha ancora un PIN.");
        }
        return leggi(salvato).equals(pin) ? new JSONObject().put("Result", "OK")
                : new JSONObject().put("Result", "RIFIUTATO").put("Message", "PIN sbagliato.");
    }

    private void log(String testo) {
        Log.i("selrezo_android", testo);
        try {
            Files.write(new File(cartella, "sublimalog.txt").toPath(),
                    (ora("yyyy-MM-dd HH:mm:ss") + " " + testo + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            Log.w("selrezo_android", "log non scritto", e);
        }
    }

    private String ora(String formato) {
        SimpleDateFormat data = new SimpleDateFormat(formato, Locale.ITALY);
        data.setTimeZone(fuso);
        return data.format(new Date());
    }

    private void scrivi(String nome, String testo) throws Exception {
        Files.write(new File(cartella, nome).toPath(), testo.getBytes(StandardCharsets.UTF_8));
    }

    /** Il testo del file, senza gli spazi e gli a capo ai bordi. */
    private static String leggi(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String leggi(InputStream in) throws Exception {
        try (InputStream flusso = in) {
            return new String(flusso.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void svuota(File dir) {
        File[] file = dir.listFiles();
        for (File f : file == null ? new File[0] : file) {
            svuota(f);
            f.delete();
        }
    }
}
