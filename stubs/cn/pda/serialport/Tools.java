/* Stand-in for the handheld serial port SDK cn.pda.serialport (a device SDK, not served by any registry): the one helper the app calls. */
package cn.pda.serialport;

public class Tools {
    /** The first length bytes as upper-case hex. */
    public static String Bytes2HexString(byte[] bytes, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }
}
