/* Stand-in for the UHF module API com.uhf.api.cls (a device SDK, not served by any registry): only the members the app calls, over the simulated field uhfsim.TagField. */
package com.uhf.api.cls;

/** The last error's code and text. */
public class ErrInfo {
    public int derrcode;
    public String errstr;
}
