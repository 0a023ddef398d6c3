/* Stand-in for the handheld UHF SDK com.handheld.uhfr (a device SDK, not served by any registry): only the members the app calls, over the simulated reader com.uhf.api.cls.Reader. */
package com.handheld.uhfr;

import com.uhf.api.cls.Reader;

import java.util.ArrayList;
import java.util.List;

/** The handheld's reader module, opened on getInstance. */
public class UHFRManager {
    private final Reader reader = new Reader();

    private UHFRManager() {
        reader.InitReader_Notype("/dev/ttyS4", 1);
    }

    public static UHFRManager getInstance() {
        return new UHFRManager();
    }

    /** Read and write power in dBm. */
    public Reader.READER_ERR setPower(int readPower, int writePower) {
        Reader.AntPowerConf powers = reader.new AntPowerConf();
        powers.antcnt = 1;
        powers.Powers[0] = reader.new AntPower();
        powers.Powers[0].antid = 1;
        powers.Powers[0].readPower = (short) (readPower * 100);
        powers.Powers[0].writePower = (short) (writePower * 100);
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, powers);
    }

    public Reader.READER_ERR setRegion(Reader.Region_Conf region) {
        return reader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, region);
    }

    /** The tags read in one inventory round of up to the given ms. */
    public List<Reader.TAGINFO> tagInventoryByTimer(short timeout) {
        int[] count = new int[1];
        List<Reader.TAGINFO> tags = new ArrayList<>();
        if (reader.TagInventory_Raw(new int[]{1}, 1, timeout, count) == Reader.READER_ERR.MT_OK_ERR) {
            for (int i = 0; i < count[0]; i++) {
                Reader.TAGINFO tag = reader.new TAGINFO();
                if (reader.GetNextTag(tag) == Reader.READER_ERR.MT_OK_ERR) {
                    tags.add(tag);
                }
            }
        }
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return tags;
    }

    public void close() {
        reader.CloseReader();
    }
}
