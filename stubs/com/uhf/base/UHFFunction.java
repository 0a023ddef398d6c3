/* Stand-in for the handheld UHF reader SDK com.uhf.base (a device SDK, not served by any registry): only the members the app calls; the reader is simulated (uhfsim.TagField). */
package com.uhf.base;

/** What a reader driver offers. */
public interface UHFFunction {
    boolean powerOn();

    boolean powerOff();
}
