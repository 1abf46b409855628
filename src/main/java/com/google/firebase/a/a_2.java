package com.google.firebase.a;

import com.google.android.gms.internal.dg;

public final class a_2 {

    private final dg a;

    public a_2(dg a) {
        // Fails fast on a null argument
        com.google.android.gms.common.internal.c_2.a(a);
        this.a = a;
    }

    public static class c_2 {
    }

    public static class b_2 {
    }

    public static class a_3 {
    }
}
