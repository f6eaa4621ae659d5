package it.selrezo.tablet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Servizio in primo piano: tiene vivo l'interprete Python e il server
 * Selrezo (modulo selrezo_android).
 * Il foreground service serve a due cose:
 *  1. tenere alta la priorità del processo (e il wake-lock parziale
 *     tiene la CPU accesa a schermo spento);
 *  2. la notifica resta visibile finché il server è acceso.
 *
 * Modello a thread: un thread dedicato tiene la sessione di vita del server.
 */
public class ServizioSelrezo extends Service {

    private static final String TAG = "Selrezo";
    private static final String CANALE = "selrezo_server";
    public static final int PORTA = 55224;
    /** Azione che chiede il riavvio del processo del servizio. */
    public static final String AZIONE_RIAVVIA = "it.selrezo.tablet.RIAVVIA";
    private static final String ZIP_SORGENTI = "selrezo_sorgenti.zip";
    private static final String ZIP_DATI = "dati_iniziali.zip";
    /**
     * Static so it outlives each service instance: it is cleared only when the server says
     * FERMATO, so otherwise only a process kill allows a new server thread.
     */
    private static Thread thread;
    private final IBinder binder = new Binder();
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notifica = notifica("Selrezo e' in funzione sul tablet");
        // Da Android 14 il tipo di servizio in primo piano va dichiarato.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The notification ID must be non-zero for startForeground.
            startForeground(1, notifica, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notifica);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Riavvio chiesto dall'app: si termina il processo.
        if (intent != null && AZIONE_RIAVVIA.equals(intent.getAction())) {
            Log.i(TAG, "riavvio chiesto dall'app");
            // The process dies here. START_STICKY asks the system to recreate the service, which
            // then starts a fresh thread from onStartCommand.
            android.os.Process.killProcess(android.os.Process.myPid());
            return START_STICKY;
        }
        // Sequenziali: con START_STICKY onStartCommand può ripresentarsi,
        // ma avviamo il thread una sola volta per sessione del server.
        synchronized (ServizioSelrezo.class) {
            if (thread == null) {
                // Runs off the main thread because copying the zips and the server session would
                // block it.
                thread = new Thread(this::esegui, "selrezo-server");
                thread.start();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void esegui() {
        prendiLock();
        String ritorno;
        try {
            File pacchetti = new File(getFilesDir(), "pacchetti");
            boolean nuovi = copiaPacchetti(pacchetti);
            Aggiornamento.scriviVersioneApp(this);
            // The interpreter can be started only once per process, and a sticky restart may find
            // it already running.
            if (!Python.isStarted()) {
                Python.start(new AndroidPlatform(this));
            }
            PyObject modulo = Python.getInstance().getModule("selrezo_android");
            // The argument order must match the Python avvia signature. Its string result decides
            // whether the process is killed, the service is stopped, or nothing happens.
            ritorno = modulo.callAttr("avvia",
                    getFilesDir().getAbsolutePath(),
                    new File(pacchetti, ZIP_SORGENTI).getAbsolutePath(),
                    new File(pacchetti, ZIP_DATI).getAbsolutePath(),
                    PORTA,
                    TimeZone.getDefault().getID(),
                    true).toString();
            Log.i(TAG, "selrezo_android.avvia -> " + ritorno
                    + (nuovi ? " (pacchetti copiati)" : ""));
        } catch (Throwable errore) {
            Log.e(TAG, "avvio non riuscito", errore);
            ritorno = "ERRORE: " + errore;
            scriviStato("errore: " + errore);
        }
        // Both paths assign ritorno. Any value other than RIAVVIA or FERMATO, including the error
        // text, leaves the locks and the notification in place.
        if (ritorno.equals("RIAVVIA")) {
            // Riavvio: processo finito, rialzato fresco da pacchetti/filesDir.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (ritorno.equals("FERMATO")) {
            // Spegnimento: il server non c'è più — via tenuta e notifica.
            rilasciaLock();
            stopSelf();
            // Un nuovo avvio del servizio nello stesso processo rialza il server.
            synchronized (ServizioSelrezo.class) {
                thread = null;
            }
        }
    }

    /**
     * I pacchetti zip stanno in assets/, ma all'interprete serve un FILE
     * A DISCO: li si estrae in filesDir, una volta per versione dell'app
     * (versionName + lastUpdateTime).
     * La scrittura non è sull'UI ma nel nostro thread dedicato.
     *
     * @return true se sono stati (ri)scritti, per registrarlo nel log
     */
    private boolean copiaPacchetti(File pacchetti) throws Exception {
        PackageInfo info = getPackageManager()
                .getPackageInfo(getPackageName(), 0);
        // The key changes on every install or update even if versionName stays the same, e.g.
        // "1.4|1700000000000" becomes "1.4|1700000500000".
        String versione = info.versionName + "|" + info.lastUpdateTime;
        File marcatore = new File(pacchetti, "apk_copiato.txt");
        // leggi turns a read failure into a mismatch, because the key always contains "|". That
        // forces a fresh copy.
        if (marcatore.exists() && versione.equals(leggi(marcatore))) {
            return false;
        }
        if (!pacchetti.isDirectory() && !pacchetti.mkdirs()) {
            throw new IllegalStateException("non posso creare " + pacchetti);
        }
        scriviStato("preparo i file di Selrezo (nuova versione dell'app)");
        // Sorgenti SEMPRE estratti. I dati iniziali si estraggono SOLO se
        // il pacchetto esiste negli asset; altrimenti si tolgono eventuali
        // resti di una precedente estrazione.
        for (String nome : new String[] {ZIP_SORGENTI, ZIP_DATI}) {
            // Writing to .tmp keeps a half-written file from ever carrying the final name that
            // Python opens.
            File tmp = new File(pacchetti, nome + ".tmp");
            File out = new File(pacchetti, nome);
            if (nome.equals(ZIP_DATI)
                    && !Arrays.asList(getAssets().list("")).contains(nome)) {
                if (out.exists() && !out.delete()) {
                    throw new IllegalStateException("non posso togliere " + out);
                }
                continue;
            }
            try (InputStream is = getAssets().open(nome);
                    OutputStream os = new FileOutputStream(tmp)) {
                // A 1 MiB buffer (1 << 20 = 1048576 bytes).
                byte[] buf = new byte[1 << 20];
                int n;
                // read returns -1 at end of stream and never 0 with a non-empty buffer, so the
                // loop ends only at end of data.
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            // The target is deleted first because renameTo may fail when the destination already
            // exists. Until this point the previous zip stays intact.
            if (out.exists() && !out.delete()) {
                throw new IllegalStateException("non posso sostituire " + out);
            }
            if (!tmp.renameTo(out)) {
                throw new IllegalStateException("non posso rinominare " + tmp);
            }
        }
        // The marker is written only after both zips are in place. A copy interrupted part-way
        // leaves an old or missing marker, and the next start copies again.
        Files.write(marcatore.toPath(), versione.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String leggi(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** Scrive lo stato di avvio in filesDir/selrezo/stato_avvio.txt. */
    private void scriviStato(String testo) {
        // Failures here are only logged and never interrupt startup.
        try {
            File dir = new File(getFilesDir(), "selrezo");
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            Files.write(new File(dir, "stato_avvio.txt").toPath(),
                    testo.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "stato non scritto", e);
        }
    }

    private void prendiLock() {
        PowerManager potenza = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = potenza.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Selrezo:server");
        // Not reference counted, so one release frees the lock however often it was acquired.
        // rilasciaLock can therefore run from both esegui and onDestroy.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // The application context is used so the WifiManager does not hold on to the service
        // instance.
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        // On devices without Wi-Fi, wifiLock stays null. rilasciaLock checks for that.
        if (wifi != null) {
            // Su Android 10+ si usa il lock a bassa latenza, prima quello
            // ad alte prestazioni.
            int modo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wifi.createWifiLock(modo, "Selrezo:wifi");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
    }

    private void rilasciaLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private Notification notifica(String testo) {
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        // The channel is created only once. Later runs reuse the existing one, so changes to its
        // name or importance here have no effect on it.
        if (manager.getNotificationChannel(CANALE) == null) {
            NotificationChannel canale = new NotificationChannel(CANALE,
                    "Server Selrezo",
                    NotificationManager.IMPORTANCE_LOW);
            canale.setDescription("Resta visibile finche' Selrezo e' acceso sul tablet");
            manager.createNotificationChannel(canale);
        }
        PendingIntent apri = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // Azione diretta alle impostazioni.
        PendingIntent impostazioni = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .setAction(MainActivity.APRI_IMPOSTAZIONI)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CANALE)
                .setContentTitle("Selrezo attivo")
                .setContentText(testo)
                .setSmallIcon(R.drawable.ic_notifica)
                .setOngoing(true)
                .setContentIntent(apri)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_notifica),
                        "Impostazioni", impostazioni).build())
                .build();
    }

    @Override
    public void onDestroy() {
        // Lo spegnimento via-app ferma già il server (stopSelf arriva
        // quando il server dice FERMATO); qui si rilasciano i lock.
        rilasciaLock();
        super.onDestroy();
    }
}
