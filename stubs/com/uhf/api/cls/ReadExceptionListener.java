/* Stand-in for the UHF module API com.uhf.api.cls (a device SDK, not served by any registry): only the members the app calls, over the simulated field uhfsim.TagField. */
package com.uhf.api.cls;

/** Told when a background inventory fails. */
public interface ReadExceptionListener {
    void tagReadException(Reader reader, Reader.READER_ERR error);
}
