/* Stand-in for the RM reader module SDK androidex (a device SDK, not served by any registry): only the members the app calls, answering through its callbacks in the reply texts the app matches, over the simulated field uhfsim.TagField. */
package androidex;

/** The RM module's answers. */
public interface RFIDInterface {
    interface CallbackListener {
        void callback(boolean ok, String message);
    }

    interface Read_Callbacklistener {
        void read_Callback(Boolean ok, String data);
    }

    interface RFID_Callbacklistener {
        void rfid_Callback(boolean ok, String record);
    }
}
