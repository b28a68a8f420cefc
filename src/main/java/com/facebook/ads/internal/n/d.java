/*
 * Enumerates four constants carrying codes 0 to 3; a() returns a constant's code and e holds every
 * constant.
 */
package com.facebook.ads.internal.n;

import java.util.EnumSet;

public enum d {
    NONE(0),
    ICON(1),
    IMAGE(2),
    VIDEO(3);

    public static final EnumSet<d> e;
    private final long code;

    d(long code) {
        this.code = code;
    }

    public long a() {
        return this.code;
    }

    static {
        e = EnumSet.allOf(d.class);
    }
}
