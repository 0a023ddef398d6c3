/*
 * Forwards each UhfInterface call to one reader implementation, which onAppCreate picks from
 * Build.MODEL. Calls made before onAppCreate go to the LaiPuSheng reader.
 */
package com.jalvelio.agentwebformui.util.uhf;

import android.content.Context;
import android.os.Build;

import com.almevex.btcheckdevice.Zlog;
import com.jalvelio.agentwebformui.util.Models;
import com.jalvelio.agentwebformui.worker.MainStepMap;

public class UhfManager implements UhfInterface {
    public static UhfManager def = new UhfManager();

    /**
     * LaiPuSheng is used until onAppCreate picks a reader by device model. Only
     * Models.MODEL_LPS_K71V1_BSP keeps it, and all other models use UhfUtil.
     */
    private UhfInterface uhf = UhfLaiPuShengUtil.def;

    public void onAppCreate(Context context) {
        String model = Build.MODEL;
        Zlog.syso("model:" + model);
        // Exact string match on the model name; any model not listed falls through to UhfUtil.
        switch (model) {
            case Models.MODEL_LPS_K71V1_BSP:
                uhf = UhfLaiPuShengUtil.def;
                break;
            default:
                uhf = UhfUtil.def;
                break;
        }
    }

    @Override
    public void powerOn(MainStepMap mainStepMap) {
        if (uhf != null) {
            uhf.powerOn(mainStepMap);
        }
    }

    @Override
    public void powerOff() {
        if (uhf != null) {
            uhf.powerOff();
        }
    }

    @Override
    public boolean startInventoryTag() {
        // Returns false only when no reader is set.
        if (uhf != null) {
            return uhf.startInventoryTag();
        }
        return false;
    }
}
