package com.fendario.print.Utils.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

/**
 * Carries a print job to the printer's NFC interface as ISO 7816-4 APDUs: CLA 0x90 with
 * INS 0x01 (data, P1 P2 = block number, up to 250 bytes each), 0x02 (status; P1 = 1 when asking
 * again after a failure) and 0x03 (end of job). The printer answers 90 00 when all is well.
 */
public class ApduSender {
    public enum CommandResult {
        CMD_OK, CMD_FAIL
    }

    private static final byte CLA = (byte) 0x90;
    private static final byte INS_DATA = 0x01;
    private static final byte INS_STATUS = 0x02;
    private static final byte INS_FINISH = 0x03;
    private static final int BLOCK = 250;

    private IsoDep isoDep;
    private boolean sent = true;

    public void init(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /** Sends the data in blocks; receive() tells whether the printer took all of them. */
    public void send(byte[] data) throws IOException {
        sent = true;
        for (int from = 0, block = 0; from < data.length; from += BLOCK, block++) {
            byte[] piece = Arrays.copyOfRange(data, from, Math.min(data.length, from + BLOCK));
            sent &= isOk(command(INS_DATA, block >> 8, block, piece));
        }
    }

    /** The printer's status after the data; retry asks again after an earlier failure. */
    public CommandResult receive(boolean retry) throws IOException {
        boolean ok = isOk(command(INS_STATUS, retry ? 1 : 0, 0, new byte[0]));
        return ok && (retry || sent) ? CommandResult.CMD_OK : CommandResult.CMD_FAIL;
    }

    /** Ends the job so the printer prints it. */
    public CommandResult finish() throws IOException {
        return isOk(command(INS_FINISH, 0, 0, new byte[0])) ? CommandResult.CMD_OK : CommandResult.CMD_FAIL;
    }

    private boolean isOk(byte[] command) throws IOException {
        byte[] answer = isoDep.transceive(command);
        return answer != null && answer.length >= 2
                && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0x00;
    }

    private static byte[] command(byte ins, int p1, int p2, byte[] data) {
        byte[] command = new byte[5 + data.length];
        command[0] = CLA;
        command[1] = ins;
        command[2] = (byte) p1;
        command[3] = (byte) p2;
        command[4] = (byte) data.length;
        System.arraycopy(data, 0, command, 5, data.length);
        return command;
    }
}
