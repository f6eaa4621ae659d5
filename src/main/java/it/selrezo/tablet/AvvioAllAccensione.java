/*
 * Starts ServizioSelrezo as a foreground service after boot or quick-boot power-on, ignoring other
 * intents and only logging a failed start.
 */
package it.selrezo.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Avvia il servizio all'accensione del tablet. */
public class AvvioAllAccensione extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // String.valueOf turns a null action into "null", so neither check matches and nothing
        // starts.
        String azione = intent == null ? "" : String.valueOf(intent.getAction());
        if (!Intent.ACTION_BOOT_COMPLETED.equals(azione)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(azione)) return;
        try {
            ctx.startForegroundService(new Intent(ctx, ServizioSelrezo.class));
        } catch (Exception e) {
            Log.w("Selrezo", "avvio all'accensione non riuscito", e);
        }
    }
}
