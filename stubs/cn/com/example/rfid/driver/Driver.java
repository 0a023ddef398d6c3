/* Stand-in for the UM7 reader module driver cn.com.example.rfid.driver (a device SDK, not served by any registry): only the members the app calls, in the reply formats the app parses, over the simulated field uhfsim.TagField. */
package cn.com.example.rfid.driver;

/** The UM7 module's commands. Codes: 1000 port open, 1020 inventory started, -1000 no answer. */
public interface Driver {
    int initRFID(String port, int baudRate);

    int Close_Com();

    String GetTxPower();

    int SetTxPower(int readPower, int writePower, int antenna, int save);

    int SetRegion(int region);

    String GetFreqTable();

    String getRegion();

    int readMore(int mode);

    void stopRead();

    String GetBufData();

    int Set_Filter_Data(int bank, int bitAddress, int bitLength, String data, int valid);

    int Lock_Tag_Data(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int mode);

    int unLock_Tag_Data(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int mode);

    int Write_Data_Tag(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int start, int words, String data);

    String Read_Data_Tag(String password, int filterBank, int filterAddress, int filterLength, String filterData, int area, int start, int words);

    int Kill_Tag(String password, int filterBank, int filterAddress, int filterLength, String filterData);

    String readUM7hwOnce();

    String readUM7fwOnce();

    int Down_LoadFw(String device, String path);

    boolean Read_Tag_Mode_Set(int start, int length, int interval, int area);

    int Read_Tag_Mode_Get();

    String GetGen2Para();

    int SetGen2Para(int save, int[] parameters);

    boolean Inventory_Model_Set(int model, boolean twice);

    int Inventory_Model_Get();

    boolean ScanWaitTime_Set(int time, int model, boolean save);

    String ScanWaitTime_Get();

    int SetFreqTable(int spaceType, int startHigh, int[] startLow);
}
