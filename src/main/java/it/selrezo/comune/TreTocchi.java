package it.selrezo.comune;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tre tocchi ravvicinati nell'angolo in alto a sinistra dello schermo fanno partire
 * l'azione; i tocchi di quel gesto non arrivano alla vista. Se la pagina si tiene
 * i tocchi, il gesto non vale.
 */
public final class TreTocchi
{

    /** Quanti tocchi servono e il tempo massimo tra l'uno e l'altro, in ms. */
    public static final int TOCCHI = 3;
    public static final long TRA_TOCCHI = 600L;

    private final Runnable azione;
    private int tocchi;
    private long ultimoTocco;
    private boolean inghiotti;
    //---«volatile»: si scrive dal ponte della pagina e si legge sul thread dell'interfaccia
    private volatile boolean allaPagina;

    public TreTocchi(final Runnable azione)
        { this.azione = azione; }

    /** I tocchi restano alla pagina. */
    public void lasciaAllaPagina()
        { allaPagina = true; }

    /** I tocchi tornano all'app. */
    public void riprendi()
        { allaPagina = false; }

    public boolean lasciatiAllaPagina()
        { return allaPagina; }

    public boolean trattieni(final MotionEvent evento, final View vista)
    {
        if (allaPagina && !inghiotti)
            { tocchi = 0; return false; }
        if (evento.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            inghiotti = false;
            //---l'angolo: un decimo del lato piu' corto della vista
            final float quadro = Math.min(vista.getWidth(), vista.getHeight()) / 10f;
            if (evento.getX() <= quadro && evento.getY() <= quadro)
            {
                tocchi = evento.getEventTime() - ultimoTocco <= TRA_TOCCHI ? tocchi + 1 : 1;
                ultimoTocco = evento.getEventTime();
            }
            else tocchi = 0;
            if (tocchi == TOCCHI)
            {
                tocchi = 0;
                inghiotti = true;
                azione.run();
            }
        }
        if (inghiotti)
        {
            //---il resto del gesto si consuma fino al rilascio
            final int tipo = evento.getActionMasked();
            if (tipo == MotionEvent.ACTION_UP || tipo == MotionEvent.ACTION_CANCEL)
                { inghiotti = false; }
            return true;
        }
        return false;
    }

}
