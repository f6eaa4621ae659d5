/*
 * Sostituto di Chaquopy (com.chaquo.python.android.AndroidPlatform): porta il Context
 * dell'app all'interprete (vedi Python).
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {

    public final Context contesto;

    public AndroidPlatform(Context contesto) {
        this.contesto = contesto.getApplicationContext();
    }
}
