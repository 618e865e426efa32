// Stand-in for Fabric's Fabric, written for this project: records the kits it is started with and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        instance = new Fabric(Arrays.asList(kits));
        for (Kit kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getName());
        }
        return instance;
    }
}
