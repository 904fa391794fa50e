/*
 * Creates one shared instance eagerly and returns it from instance(). init takes a Context and has
 * an empty body.
 */
package com.fennenia;

import android.content.Context;

public class Fennenia {

    private static final Fennenia instance = new Fennenia();

    private Fennenia() {
    }

    public static Fennenia instance() {
        return instance;
    }
    
    public static void init(Context context) {

    }
}
