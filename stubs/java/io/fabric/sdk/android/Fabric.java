/*
 * Stand-in for Fabric (Fabric): not the real library, which is not served here.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the given kits for the app; the stand-in kits need no start, so it only keeps them.
 */
public final class Fabric {
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(Arrays.asList(kits));
    }
}
