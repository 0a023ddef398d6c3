/* Stand-in for the DCloud 5+ host (not served by any registry): only the members this app calls. */
package io.dcloud.common.DHInterface;

import android.content.Context;

/** The host's feature manager, handed to each feature's init. */
public class AbsMgr {
    private final Context context;

    public AbsMgr(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
