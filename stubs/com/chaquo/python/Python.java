/*
 * Sostituto di Chaquopy (com.chaquo.python), che nessun registro raggiungibile qui serve:
 * solo i membri che l'app chiama. Un modulo Python e' qui la classe Java <modulo>.Modulo,
 * e le sue funzioni sono i metodi statici di quella classe; il modulo raggiunge il Context
 * dato ad AndroidPlatform con Python.getInstance().contesto().
 */
package com.chaquo.python;

import android.content.Context;

import com.chaquo.python.android.AndroidPlatform;

public final class Python {

    private static Python istanza;
    private final Context contesto;

    private Python(AndroidPlatform piattaforma) {
        contesto = piattaforma.contesto;
    }

    public static synchronized boolean isStarted() {
        return istanza != null;
    }

    /** Si avvia una volta sola per processo, come l'interprete vero. */
    public static synchronized void start(AndroidPlatform piattaforma) {
        if (istanza != null) {
            throw new IllegalStateException("Python e' gia' avviato");
        }
        istanza = new Python(piattaforma);
    }

    public static synchronized Python getInstance() {
        if (istanza == null) {
            throw new IllegalStateException("Python non e' avviato");
        }
        return istanza;
    }

    public PyObject getModule(String nome) {
        try {
            return new PyObject(Class.forName(nome + ".Modulo"));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("ModuleNotFoundError: No module named '" + nome + "'");
        }
    }

    public Context contesto() {
        return contesto;
    }
}
