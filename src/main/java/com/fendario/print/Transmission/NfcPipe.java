/*
 * Collects everything written through send in an in-memory buffer, then upload pushes it to an NFC
 * tag over IsoDep in chunks of up to 60 KiB. dealWithData wraps each chunk in a 4-byte header,
 * optionally LZ-compresses it and zero-pads it to a multiple of 4, and ApduSender sends it and
 * checks the reply. init(tag) must come first; a later upload sends the buffer, and close calls
 * finish. upload shares remainInputStream and hasFailed across calls, so a failed upload leaves
 * the next call to check with receive(true) and then carry on with the remaining chunks. read
 * separately fetches an NDEF text record from the same tag.
 */
package com.fendario.print.Transmission;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import com.fendario.print.Utils.nfc.ApduSender;
import com.fendario.print.Utils.compress.lz.LzCompressor;
import com.fendario.print.Utils.compress.model.CompressState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class NfcPipe extends Pipe {

    private IsoDep isoDep;
    private Ndef ndef;
    /**
     * The default timeout, in milliseconds, is applied to each IsoDep session that upload and
     * finish open.
     */
    private int timeOut=300;
    /**
     * Set when a chunk's reply is not CMD_OK. The next upload must then get CMD_OK from
     * receive(true) before it sends anything more.
     */
    private boolean hasFailed;
    /**
     * Holds the snapshot being uploaded. After a failure it stays non-null and is already
     * positioned past the failed chunk, so the next upload continues from there instead of taking
     * a new snapshot.
     */
    private ByteArrayInputStream remainInputStream;
    private boolean compressSend=true;
    private ByteArrayOutputStream outputStream;
    /**
     * Each chunk is 61440 bytes, which keeps the 16-bit length field in dealWithData in range even
     * after worst-case compression growth.
     */
    private static final int TRANSFER_LENGTH = 60*1024;
    private ApduSender apduSender=new ApduSender();
    
    public NfcPipe()
    {
        outputStream=new ByteArrayOutputStream();
    }
    
    /**
     * Must be called before read, upload, finish or close. IsoDep.get and Ndef.get return null for
     * a tag without that technology.
     */
    public void init(Tag tag)
    {
        isoDep=IsoDep.get(tag);
        ndef=Ndef.get(tag);
    }

    @Override
    public boolean send(byte[] buf, int off, int len) {
        // Only appends to the in-memory buffer, so this always returns true. Nothing reaches the
        // tag until upload.
        outputStream.write(buf, off, len);
        return true;
    }

    /**
     * 没有考虑NDEF格式化的情况，若是强行扫描空白标签，需要自行检测NDEF是否格式化，
     * 然后去写入数据
     */
    public byte[] read() {
        // Returns the first record's raw payload, undecoded, only when its type is RTD_TEXT. An
        // empty tag, another record type, an IOException or a FormatException all give null.
        try {
            ndef.connect();
            NdefMessage ndefMessage=ndef.getNdefMessage();
            if (ndefMessage!=null){
                NdefRecord ndefRecord=ndefMessage.getRecords()[0];
                if (Arrays.equals(ndefRecord.getType(),NdefRecord.RTD_TEXT)) {
                    ndef.close();
                    return ndefRecord.getPayload();
                }
            }
            ndef.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(ndef);
        }
        return null;
    }

    public boolean upload(){
        // Returns true once the whole snapshot has been acknowledged, including when nothing was
        // buffered and the loop never runs. Any non-CMD_OK reply or IOException returns false.
        try {
            isoDep.connect();
            isoDep.setTimeout(timeOut);
            apduSender.init(isoDep);
            if (hasFailed){
                if (apduSender.receive(true)==ApduSender.CommandResult.CMD_OK){
                    hasFailed=false;
                }else{
                    return false;
                }
            }
            byte[] b = new byte[TRANSFER_LENGTH];
            int lenght;
            // The buffer is snapshotted and cleared only when no earlier upload is pending. Bytes
            // sent after a failure therefore wait in outputStream until the pending snapshot
            // finishes.
            if (remainInputStream==null){
                remainInputStream=new ByteArrayInputStream(outputStream.toByteArray());
                outputStream.reset();
            }
            while ((lenght = remainInputStream.read(b, 0 , TRANSFER_LENGTH)) != -1) {
                // Trims the reused 60 KiB array to the bytes actually read, so the last, shorter
                // chunk carries no stale data.
                byte[] realData=Arrays.copyOf(b,lenght);
                byte[] sendData=dealWithData(realData);
                apduSender.send(sendData);
                if (apduSender.receive(false)==ApduSender.CommandResult.CMD_OK){
                    hasFailed=false;
                }else{
                    hasFailed=true;
                    return false;
                }
            }
            // Clearing the snapshot marks the upload complete, so the next call takes a fresh one.
            remainInputStream =null;
            isoDep.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // A failed chunk leaves the tag connected otherwise; the next connect would fail.
            closeQuietly(isoDep);
        }
        return true;
    }

    /**
     * Close errors are printed and swallowed, so the finally blocks can call this even after a
     * close has already happened.
     */
    private static void closeQuietly(TagTechnology tech) {
        try {
            tech.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops only bytes not yet snapshotted; a pending remainInputStream is kept.
     */
    public void reset(){
        outputStream.reset();
    }

    public boolean finish(){
        // Opens its own IsoDep session and returns true only when apduSender.finish reports
        // CMD_OK. An IOException gives false.
        try {
            isoDep.connect();
            isoDep.setTimeout(timeOut);
            apduSender.init(isoDep);
            if (apduSender.finish() == ApduSender.CommandResult.CMD_OK){
                isoDep.close();
                return true;
            }
            isoDep.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        // Data flows only toward the tag through this pipe, so this always reports -1.
        return -1;
    }

    @Override
    public void close() {
        // Skipped when init was never called or the tag has no IsoDep.
        if (isoDep != null){
            finish();
        }
    }

    public void setCompressTransfer(boolean compressTransfer) {
        // dealWithData reads this flag for each chunk, so a change applies to chunks processed
        // after the call.
        this.compressSend = compressTransfer;
    }

    // 加上4字节的包头，并补零使数据长度为4的倍数
    private byte[] dealWithData(byte[] buf){
        // The header is 0x1d, then a flag byte (0x81 for compressed, 0x80 for raw), then the data
        // length low byte first; the length excludes padding. Example: 10 data bytes get 4 - 10 %
        // 4 = 2 padding bytes, giving 4 + 10 + 2 = 16 bytes.
        int inputUsed = buf.length;
        byte[] sendData=buf;
        byte[] _NFCSendHead=null;
        if (compressSend){
            CompressState compressState=new CompressState();
            int compressHashTableLength = 1<<14;
            int[] hashTable = new int[compressHashTableLength];
            // The buffer is sized for input that does not compress. A full 61440-byte chunk gets
            // 61440 + 3840 + 67 = 65347 bytes, which still fits the 16-bit length. The hash table
            // has 16384 entries and is new for each chunk.
            byte[] outputTemp = new byte[inputUsed+(inputUsed/16)+64+3];
            LzCompressor.compress(buf, inputUsed, outputTemp,compressState, hashTable);
            sendData=Arrays.copyOf(outputTemp,compressState.outputLength);
            int outputLength= sendData.length;
            _NFCSendHead = new byte[]{0x1d, (byte) (0x80|0x00|0x01) ,(byte)(outputLength&0xff),(byte)(outputLength>>8&0xff)};
            int audingLengthTotal =  (4- (outputLength%4));
            // 4 - len % 4 equals 4 when the length is already a multiple of 4, and then no padding
            // is appended.
            if (audingLengthTotal!=4){
                byte[] bydata = new byte[audingLengthTotal];
                _NFCSendHead=arrayCopy(_NFCSendHead,sendData,bydata);
            }else {
                _NFCSendHead=arrayCopy(_NFCSendHead,sendData);
            }
        }else{
            // Builds the same header with flag 0x80 and the uncompressed length, and padding
            // follows the same rule.
            _NFCSendHead = new byte[]{0x1d, (byte) (0x80|0x00|0x00) ,(byte)(inputUsed&0xff),(byte)(inputUsed>>8&0xff)};
            int outputLength= sendData.length;
            int audingLengthTotal =  (4- (outputLength%4));
            if (audingLengthTotal!=4){
                byte[] bydata = new byte[audingLengthTotal];
                _NFCSendHead=arrayCopy(_NFCSendHead,sendData,bydata);
            }else {
                _NFCSendHead=arrayCopy(_NFCSendHead,sendData);
            }
        }
        return _NFCSendHead;
    }

    private byte[] arrayCopy(byte[]...srcs){
        // Joins its arguments in order into one new array, skipping zero-length parts.
        int length=0;
        for (byte[] j:srcs)
            length+=j.length;
        byte[] dst=new byte[length];
        int coPos=0;
        for (byte[] j:srcs) {
            int len=j.length;
            if (len==0)continue;
            System.arraycopy(j,0,dst,coPos,len);
            coPos+=len;
        }
        return dst;
    }

    @Override
    public int getTimeOut() {
       return timeOut;
    }

    @Override
    public boolean setTimeOut(int time) {
        // The value is only stored here and is applied at the next connect in upload or finish.
        timeOut=time;
        return true;
    }

    @Override
    public boolean isConnected() {
        // Always true, because the tag is connected only briefly inside each upload, finish and
        // read.
        return true;
    }

}
