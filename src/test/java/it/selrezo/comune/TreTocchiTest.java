package it.selrezo.comune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TreTocchiTest {

    private int azioni;
    private final TreTocchi treTocchi = new TreTocchi(() -> azioni++);
    private final View vista = new View(RuntimeEnvironment.getApplication());

    /** Un tocco nel punto (x, y) al tempo t: vero se la vista non lo riceve. */
    private boolean tocca(long t, float x, float y) {
        boolean giu = treTocchi.trattieni(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0), vista);
        boolean su = treTocchi.trattieni(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0), vista);
        assertEquals(giu, su);
        return giu;
    }

    @Test
    public void soloTreTocchiRavvicinatiNellAngolo() {
        vista.layout(0, 0, 1280, 800);
        // l'angolo: un decimo del lato piu' corto, 80 px
        assertFalse(tocca(1000, 10, 10));
        assertFalse(tocca(1300, 79, 79));
        assertTrue(tocca(1600, 0, 50));
        assertEquals(1, azioni);

        // troppo lenti
        tocca(3000, 10, 10);
        tocca(3700, 10, 10);
        tocca(4400, 10, 10);
        // uno fuori dall'angolo ricomincia il conto
        tocca(6000, 10, 10);
        tocca(6200, 90, 10);
        tocca(6400, 10, 10);
        tocca(6600, 10, 10);
        assertEquals(1, azioni);
        assertTrue(tocca(6800, 10, 10));
        assertEquals(2, azioni);

        // la pagina si tiene i tocchi
        treTocchi.lasciaAllaPagina();
        assertFalse(tocca(8000, 10, 10) | tocca(8100, 10, 10) | tocca(8200, 10, 10));
        treTocchi.riprendi();
        tocca(9000, 10, 10);
        tocca(9100, 10, 10);
        assertTrue(tocca(9200, 10, 10));
        assertEquals(3, azioni);
    }
}
