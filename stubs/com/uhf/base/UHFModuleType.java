/* Stand-in for the handheld UHF reader SDK com.uhf.base (a device SDK, not served by any registry): only the members the app calls; the reader is simulated (uhfsim.TagField). */
package com.uhf.base;

/** The reader module a handheld has. */
public enum UHFModuleType {
    SLR_MODULE, UM_MODULE, RM_MODULE
}
