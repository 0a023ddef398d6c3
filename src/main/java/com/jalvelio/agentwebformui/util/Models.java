/*
 * Two public string constants, each naming a device model, with no logic.
 */
package com.jalvelio.agentwebformui.util;

public class Models {

    public static final String MODEL_IDATA_T2U = "T2U";
    public static final String MODEL_LPS_K71V1_BSP = "k71v1_64_bsp";


}
