/* Stand-in for the UHF module API com.uhf.api.cls (a device SDK, not served by any registry): only the members the app calls, over the simulated field uhfsim.TagField. */
package com.uhf.api.cls;

/** Told the tags each round of a background inventory reads. */
public interface ReadListener {
    void tagRead(Reader reader, Reader.TAGINFO[] tags);
}
