/* Stand-in for the UHF module API com.uhf.api.cls (a device SDK, not served by any registry): only the members the app calls, over the simulated field uhfsim.TagField. */
package com.uhf.api.cls;

/** How a background inventory runs. */
public class BackReadOption {
    public boolean IsFastRead;
    public short ReadDuration = 200;
    public int ReadInterval;
    public int FastReadDutyRation;
    public TagMetaFlags TMFlags = new TagMetaFlags();

    /** What each tag read carries. */
    public static class TagMetaFlags {
        public boolean IsEmdData;
        public boolean IsRSSI;
    }
}
