/* Part of the UHF reader SDK stand-ins (device SDKs, not served by any registry): the simulated field of the reader, holding the tags a run or test puts there. */
package uhfsim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tags in reach of the simulated UHF reader. Each tag has the four Gen2 memory banks:
 * 0 reserved (kill and access passwords), 1 EPC (CRC, PC, EPC), 2 TID, 3 user. Addresses and
 * lengths are in 16-bit words unless said otherwise.
 */
public class TagField {
    private static final List<Tag> TAGS = new CopyOnWriteArrayList<>();

    /** Puts a tag with this EPC (hex) in the field. */
    public static Tag put(String epcHex) {
        Tag tag = new Tag(hex(epcHex));
        TAGS.add(tag);
        return tag;
    }

    public static void clear() {
        TAGS.clear();
    }

    /** The tags that answer (a killed tag stays silent). */
    public static List<Tag> tags() {
        List<Tag> live = new ArrayList<>();
        for (Tag tag : TAGS) {
            if (!tag.killed) {
                live.add(tag);
            }
        }
        return live;
    }

    /** The answering tags whose bank holds the data at the bit address; all of them when data is null. */
    public static List<Tag> matching(int bank, int bitAddress, int bitLength, byte[] data) {
        List<Tag> tags = tags();
        if (data != null) {
            for (Tag tag : tags()) {
                if (!tag.matches(bank, bitAddress, bitLength, data)) {
                    tags.remove(tag);
                }
            }
        }
        return tags;
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    public static class Tag {
        final byte[][] banks = new byte[4][];
        final boolean[] locked = new boolean[4];
        boolean killed;
        public int rssi = -52;

        Tag(byte[] epc) {
            banks[0] = new byte[8];
            banks[2] = new byte[]{(byte) 0xE2, (byte) 0x80, 0x11, 0x00, 0x20, 0x00, (byte) (epc.length > 0 ? epc[epc.length - 1] : 0), 0x01};
            banks[3] = new byte[32];
            setEpc(epc);
        }

        public byte[] epc() {
            return Arrays.copyOfRange(banks[1], 4, banks[1].length);
        }

        /** Sets the EPC and its length in the PC word. */
        public void setEpc(byte[] epc) {
            byte[] bank = new byte[4 + epc.length];
            bank[2] = (byte) ((epc.length / 2) << 3);
            System.arraycopy(epc, 0, bank, 4, epc.length);
            banks[1] = bank;
        }

        boolean matches(int bank, int bitAddress, int bitLength, byte[] data) {
            for (int bit = 0; bit < bitLength; bit++) {
                int at = bitAddress + bit;
                if (at / 8 >= banks[bank].length || bit / 8 >= data.length) {
                    return false;
                }
                if (((banks[bank][at / 8] >> (7 - at % 8)) & 1) != ((data[bit / 8] >> (7 - bit % 8)) & 1)) {
                    return false;
                }
            }
            return true;
        }

        /** True when the password opens the tag: its access password is zero, or the password equals it. */
        public boolean opens(byte[] password) {
            byte[] access = Arrays.copyOfRange(banks[0], 4, 8);
            return Arrays.equals(access, new byte[4]) || (password != null && Arrays.equals(access, Arrays.copyOf(password, 4)));
        }

        /** The words, or null when they lie outside the bank. */
        public byte[] read(int bank, int wordAddress, int words) {
            int from = wordAddress * 2;
            if (bank < 0 || bank > 3 || from < 0 || from + words * 2 > banks[bank].length) {
                return null;
            }
            return Arrays.copyOfRange(banks[bank], from, from + words * 2);
        }

        /** Writes whole words; a locked bank needs the access password. */
        public boolean write(int bank, int wordAddress, byte[] data, byte[] password) {
            int from = wordAddress * 2;
            if (bank < 0 || bank > 3 || (locked[bank] && !opens(password)) || data.length % 2 != 0) {
                return false;
            }
            if (from + data.length > banks[bank].length) {
                if (bank != 1 && bank != 3) {
                    return false;
                }
                banks[bank] = Arrays.copyOf(banks[bank], from + data.length);
            }
            System.arraycopy(data, 0, banks[bank], from, data.length);
            return true;
        }

        /** Locks or unlocks a bank (0 the passwords); needs the access password. */
        public boolean lock(int bank, boolean lock, byte[] password) {
            if (!opens(password)) {
                return false;
            }
            locked[bank] = lock;
            return true;
        }

        /** Kills the tag when the kill password is set and given. */
        public boolean kill(byte[] password) {
            byte[] killPassword = Arrays.copyOfRange(banks[0], 0, 4);
            if (Arrays.equals(killPassword, new byte[4]) || password == null || !Arrays.equals(killPassword, Arrays.copyOf(password, 4))) {
                return false;
            }
            killed = true;
            return true;
        }
    }
}
