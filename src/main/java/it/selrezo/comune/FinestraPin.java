package it.selrezo.comune;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * La finestra del PIN di un amministratore. Il titolo lo sceglie chi la chiama.
 * Il controllo gira in un thread a parte e, se fallisce, la finestra mostra la
 * ragione; nel frattempo Entra resta spento.
 */
public final class FinestraPin {

    /** Chi decide se il PIN va bene. Null se si', altrimenti la ragione. */
    public interface Controllo {
        String controlla(String pin);
    }

    private FinestraPin() { /* classe di utilita' */ }

    /**
     * La finestra, gia' mostrata.
     *
     * @param titolo il titolo della finestra
     * @param controllo chi controlla il PIN
     * @param entrato eseguito se il PIN va bene, dopo aver chiuso la finestra
     * @return la stessa finestra
     */
    public static AlertDialog mostra(final Activity attivita, String titolo,
            final Controllo controllo, final Runnable entrato) {
        int pad = dp(attivita, 24);
        LinearLayout riga = new LinearLayout(attivita);
        riga.setOrientation(LinearLayout.VERTICAL);
        riga.setPadding(pad, dp(attivita, 8), pad, 0);
        final EditText campo = new EditText(attivita);
        // Numeric input with the password variation hides the digits as they are typed.
        campo.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        campo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        campo.setGravity(Gravity.CENTER);
        campo.setHint("PIN");
        riga.addView(campo);
        final TextView esito = new TextView(attivita);
        esito.setTextColor(Color.rgb(0xB3, 0x12, 0x1C));
        esito.setPadding(0, dp(attivita, 6), 0, 0);
        riga.addView(esito);

        final AlertDialog finestra = new AlertDialog.Builder(attivita)
                .setTitle(titolo)
                .setMessage("Scrivi il PIN di un amministratore.")
                .setView(riga)
                .setPositiveButton("Entra", null)
                .setNegativeButton("Annulla", null)
                .create();
        // The keyboard opens together with the dialog.
        finestra.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        finestra.show();
        // getButton only returns the button after show.
        final Button entra = finestra.getButton(AlertDialog.BUTTON_POSITIVE);
        final View.OnClickListener prova = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Entra resta spento finche' il controllo e' in corso.
                final String pin = campo.getText().toString().trim();
                // This also stops a second check from starting via the keyboard's enter key while
                // one is already running.
                if (!entra.isEnabled()) {
                    return;
                }
                if (pin.isEmpty()) {
                    esito.setText("Scrivi il PIN.");
                    return;
                }
                entra.setEnabled(false);
                esito.setText("Controllo il PIN...");
                // Il controllo puo' richiedere tempo: gira fuori dal thread
                // dell'interfaccia.
                new Thread(new Runnable() {
                    @Override public void run() {
                        // controllo runs on a worker thread, so it must not touch views.
                        final String errore = controllo.controlla(pin);
                        attivita.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // The result is dropped if the activity is finishing or the dialog
                                // has already been closed.
                                if (attivita.isFinishing() || !finestra.isShowing()) {
                                    return;
                                }
                                if (errore == null) {
                                    // The dialog is closed before entrato runs, as the javadoc
                                    // states.
                                    finestra.dismiss();
                                    entrato.run();
                                } else {
                                    esito.setText(errore);
                                    // After an error the field is cleared and Entra is enabled
                                    // again for a new attempt.
                                    campo.setText("");
                                    entra.setEnabled(true);
                                }
                            }
                        });
                    }
                }, "pin-amministratore").start();
            }
        };
        entra.setOnClickListener(prova);
        // il tasto di invio della tastiera fa come Entra
        campo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int azione,
                    KeyEvent tasto) {
                prova.onClick(v);
                // Returning true consumes the action, so the keyboard does not also run its
                // default handling.
                return true;
            }
        });
        campo.requestFocus();
        return finestra;
    }

    private static int dp(Activity a, int dp) {
        // Example: 24 dp at density 2.625 gives Math.round(63.0) = 63 px.
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }
}
