/*
 * Sostituto di Chaquopy (com.chaquo.python.PyObject): un valore di Python. callAttr su un
 * modulo chiama il metodo statico con quel nome e quel numero di argomenti della sua classe
 * (vedi Python) e ne restituisce il risultato.
 */
package com.chaquo.python;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PyObject {

    private final Object valore;

    PyObject(Object valore) {
        this.valore = valore;
    }

    public PyObject callAttr(String nome, Object... argomenti) {
        for (Method funzione : ((Class<?>) valore).getMethods()) {
            if (funzione.getName().equals(nome) && Modifier.isStatic(funzione.getModifiers())
                    && funzione.getParameterCount() == argomenti.length) {
                try {
                    return new PyObject(funzione.invoke(null, argomenti));
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("AttributeError: nessuna funzione " + nome);
    }

    @Override
    public String toString() {
        return String.valueOf(valore);
    }
}
