/*
 * Adapts an RFID reader driver to the UHFManager contract: each override forwards to the Driver
 * and turns its integer codes or text replies into booleans, ints or arrays. Success codes differ
 * by call: port open reports 1000, setters mostly 1, tag write, lock, unlock and kill 0. Text
 * replies of "-1000" or "-1020" are treated as errors where checked. powerOn opens the serial port
 * at 115200 baud and powerOff closes it. Several getters read hex text at fixed character offsets.
 */
package realid.rfidlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.example.rfid.driver.Driver;
import cn.com.example.rfid.driver.RfidDriver;

import com.uhf.base.UHFManager;

import slr.rfidlib.EPCData;

public class MyLib extends UHFManager {
	public final int RESERVED = 0x00;			//Reserved数据区
	public final int EPC = 0x01;				//EPC数据区
	public final int TID = 0x02;				//TID数据区
	public final int USR = 0x03;				//USR数据区
	public MyLib(){}
	/**
	 * Keeps the application context in the inherited con field; the no-argument constructor leaves
	 * con unset.
	 */
	public MyLib(Context context){con = context.getApplicationContext();}
	/**
	 * Each instance owns its own driver, and every hardware call below goes through it.
	 */
	private Driver driver = new RfidDriver();
	@Override
	public boolean powerOn() {
		boolean flag = super.powerOn();
		// The port name comes from the inherited mKeyInfo; the port is opened even if
		// super.powerOn failed, and both results are ANDed.
		boolean init = openSerialPort(mKeyInfo.getSerialPortName(),115200);
		Log.e("cyd", "init = "+init+" flag = "+flag+" portName = "+mKeyInfo.getSerialPortName());
		//power on
		return flag&&init;
	}
	/**
	 * The non-short-circuit & means free() always runs, so the port is closed even when
	 * super.powerOff fails.
	 */
	@Override
	public boolean powerOff() {
		//power off
		return super.powerOff()&free();
	}
	/**
	 * 打开串口
	 * @param strCom
	 * @param dwBaudRate
	 * @return 1000=true other=false
	 */
	private boolean openSerialPort(String strCom, int dwBaudRate)
	{
		int flag = driver.initRFID(strCom,dwBaudRate);
		Log.e("openSerialPort","openSerialPort: "+flag);
		return 1000 == flag;
	}
	private boolean free(){
		// Close_Com signals success with 0.
		return 0 == driver.Close_Com();
	};
	@Override
	public int powerGet() {
		String msg = driver.GetTxPower();
		if ("-1000".equals(msg) ||
				"-1020".equals(msg)){
			return -1;
		}
		// Takes the text between the first colon and the next comma, so a reply of "a:30,28"
		// yields 30; only the two listed codes map to -1.
		return Integer.valueOf(msg.split(":")[1].split(",")[0]);
	}

	@Override
	public boolean powerSet(int power) {
		// The same power value is passed as both of the first two arguments; 1 means accepted.
		int flag = driver.SetTxPower(power,power,1,1);
		return 1 == flag;
	}

	@Override
	public boolean frequencyModeSet(int frequencyMode) {
		Log.e("uhf","freMode = "+frequencyMode);
		// Maps mode indexes 0 to 5 onto region codes 1, 2, 4, 8, 22 and 255; any other value is
		// passed to SetRegion unchanged.
		switch (frequencyMode){
			case 0:
				frequencyMode = 1;
				break;
			case 1:
				frequencyMode = 2;
				break;
			case 2:
				frequencyMode = 4;
				break;
			case 3:
				frequencyMode = 8;
				break;
			case 4:
				frequencyMode = 22;
				break;
			case 5:
				frequencyMode = 255;
		}
		return 1 == driver.SetRegion(frequencyMode);
	}

	@Override
	public int frequencyModeGet() {
		String msg = driver.GetFreqTable();
		// Parses the number after the first "}"; a count of 3 is reported as mode 4, any other
		// count falls back to the region query.
		int num = Integer.valueOf(msg.substring(msg.indexOf("}") + 1));//取得固定频点
		if (num == 3){
			num = 4;
		}else{
			num = frequencyModeGetNotFixedFreq();
		}
		return  num;
	}
//该方法是用来获取不规定频点的，规定频点只能用FreqTable
	@Override
	public int frequencyModeGetNotFixedFreq() {
		String region = driver.getRegion();
		if ("-1000".equals(region) ||
				"-1020".equals(region)){
			return -1;
		}
		// Guards the substring below, which needs at least four characters.
		if (region.length() < 4){
			return -1;
		}
		Log.e("TAG", "frequencyModeGetNotFixedFreq: value = "+region);
		// Characters 2 and 3 hold the region code in hex; for example "0008" gives 0x08, which
		// maps back to mode 3, and code 22 (0x16) falls to the default -1.
		String regionHex = region.substring(2,4);
		Log.e("TAG", "frequencyModeGetNotFixedFreq:  regionHex = "+regionHex);
		int fre = Integer.parseInt(regionHex,16);
		switch (fre){
			case 0x01:
				fre = 0;
				break;
			case 0x02:
				fre = 1;
				break;
			case 0x04:
				fre = 2;
				break;
			case 0x08:
				fre = 3;
				break;
			case 0xFF://255
				fre = 5;
				break;
			default:
				fre = -1;
				break;
		}
		return fre;
	}

	@Override
	public boolean closeFan() {
		return false;
	}

	@Override
	public boolean openFan() {
		return false;
	}

	@Override
	public void getRFIDProtocolStandard() {
	}

	@Override
	public String getUHFModuleType() {
		return null;
	}

	@Override
	public boolean startInventoryTag() {
		// Here a positive 1020 means continuous reading started, unlike the -1020 error code
		// elsewhere.
		return 1020 == driver.readMore(0x00);
	}

	@Override
	public boolean stopInventory() {
		// The stopRead result is not checked, so this always reports success.
		driver.stopRead();
		return true;
	}

	@Override
	public String[] readTagFromBuffer() {
		String msg = driver.GetBufData();
		Log.e("cyd", "buf = "+msg);
		// Empty or error replies and temperature replies return null, so callers must handle null.
		if (TextUtils.isEmpty(msg)||msg.equals("-1000")){
			return null;
		}
		//读到温度数据时不返回数据
		if (msg.substring(0,5).equals("Temp:")){
			return null;
		}
		String[] arg = new String[3];
		String text = msg.substring(4);
		String len = msg.substring(0,2);
		Log.e("cyd", "len ="+len );
		// The first hex byte divided by 8 gives a word count, times 4 hex characters per word; for
		// example "30" is 48, 48/8 = 6, so l = 24.
		int l = ((Integer.parseInt(len,16)/8)*4);
		// Slot 0 gets the text after the first l characters minus the last six, slot 1 the first l
		// characters, and slot 2 the signal strength.
		arg[0] = text.substring(l,text.length()-6);
		arg[1] = text.substring(0,l);
		Log.e("cyd", "buf.len = "+msg.length()+" len = "+arg[1]+"text ="+text);
		String rssiBase = text.substring(text.length()-6, text.length()-2);
		Log.e("cyd", "rssiBase = "+rssiBase);
		// The four hex characters are read as a signed 16-bit value with one implied decimal
		// place: "FF9C" is -100, which becomes "-10.0".
		StringBuilder rssi = new StringBuilder(""+(short)Integer.parseInt(rssiBase,16));
		rssi.insert(rssi.length()-1,".");
		arg[2] = rssi.toString();
		return arg;
	}

	@Override
	public boolean filterSet(int memoryBank, int startAddr, int length, String data,
	                         int valid) {
		// The filter is applied inside the driver; 1 means it was set.
		return 1 == driver.Set_Filter_Data(memoryBank,startAddr,length,data,valid);
	}

	@Override
	public boolean lockMen(String accessPwd, int tagType, int lockData, int lockWay,
			String BlockData, int BlockAddr, int staticMem) {
		return 0 == driver.Lock_Tag_Data(accessPwd,tagType,lockData,lockWay,BlockData,BlockAddr,staticMem);
	}

	@Override
	public boolean unlockMen(String accessPwd, int tagType, int lockData, int lockWay,
			String BlockData, int BlockAddr, int staticMem) {
		return 0 == driver.unLock_Tag_Data(accessPwd,tagType,lockData,lockWay,BlockData,BlockAddr,staticMem);
	}

	@Override
	public boolean writeDataToEpc(String accessPwd, int startAddr,
			int dataLen, String writeData) {
		// Writes area 1, the same value as EPC, with an empty filter (bank, address and length 0,
		// data "").
		return 0 == driver.Write_Data_Tag(accessPwd,0,0,0,"",1,startAddr,dataLen,writeData);
	}

	@Override
	public boolean writeTag(String accessPwd, int filterBank, int filterAddress, int filterLength,
			String filterData, int area, int start, int words, String writeData) {
		return 0 == driver.Write_Data_Tag(accessPwd,filterBank,
				filterAddress,filterLength,filterData,area,start,words,writeData);
	}

	/**
	 * 读标签数据
	 */
	@Override
	public String readTag(String accessPwd, int filterBank, int filterAddress, int filterLength,
			String filterData, int area, int start, int words) {
		// Returns the driver reply unchanged, including any error code text.
		return driver.Read_Data_Tag(accessPwd,filterBank,filterAddress,filterLength,filterData,area,start,words);
	}

	@Override
	public boolean killTag(String accessPwd, int filterBank, int filterAddress, int filterLength, String filterData) {
		return 0 == driver.Kill_Tag(accessPwd,filterBank,filterAddress,filterLength,filterData);
	}

	@Override
	public String hardwareVerGet() {
		String msg = driver.readUM7hwOnce();
		if("-1000".equals(msg) ||
				"-1020".equals(msg)){
			return "";
		}
		return getDesignatedDecimalData(msg);
	}

	@Override
	public String firmwareVerGet() {
		String msg = driver.readUM7fwOnce();
		if("-1000".equals(msg) ||
				"-1020".equals(msg)){
			return "";
		}
		return getDesignatedDecimalData(msg);
	}
//V.V.B
	private String getDesignatedDecimalData(String msg) {
		// Reads the first six hex characters as three bytes joined by dots, so "010203" gives
		// "1.2.3"; shorter replies throw.
		StringBuilder builder = new StringBuilder();
		int index = 0;
		for(int i=0;i<3;i++){
			int endIndex = index + 2;
			String text = msg.substring(index, endIndex);
			int data = Integer.parseInt(text,16);
			builder.append(i<2 ?  ""+data + "." : ""+data);
			index = endIndex;
		}
		//响应格式:V.V.B
		return builder.toString();
	}

	@Override
	public boolean updateFirmware(String devid, String filePath) {
		return 1 == driver.Down_LoadFw(devid,filePath);
	}

	@Override
	public String getLibVer() {
		return "1.0";
	}

	@Override
	public boolean updateFirmwareRm(Context context, String devid, String filePath) {

		return false;
	}

	@Override
	public boolean readTagModeSet(int startAddr, int dataLen, int timeInterval, int startTime) {
		return  driver.Read_Tag_Mode_Set(startAddr,dataLen,timeInterval,startTime);
	}

	@Override
	public int readTagModeGet() {
		// Error replies are not mapped, so "-1000" is returned as -1000.
		return Integer.valueOf(driver.Read_Tag_Mode_Get());
	}

	@Override
	public boolean sessionModeSet(int flag) {
		if(flag<0||flag>3) return false;
		// Only the first eight entries are filled from sixteen hex characters; the last two stay
		// 0.
		int[] temp = new int[10];
		String msg = driver.GetGen2Para();
		// The driver's error codes, as sessionModeGet checks them.
		if(msg.equals("-1000")||msg.equals("-1020")){
			return false;
		}
		for (int i = 0; i < 8; i++) {
			temp[i] = Integer.parseInt(msg.substring(i * 2, (i+1) * 2),16);
		}
		// Bits 4 and 5 of byte 3 hold the session: 0xCF clears them and flag<<4 sets them, so 0x25
		// with flag 1 becomes 0x15.
		temp[3] &= 0xCF;
		temp[3] += flag<<4;
		int result = driver.SetGen2Para(1, temp);
		// Both -1000 and 0 count as failure.
		return -1000 != result && 0 != result;
	}

	@Override
	public int sessionModeGet() {
		String msg = driver.GetGen2Para();
		if(msg.equals("-1000")||msg.equals("-1020")){
			return -1;
		}
		// Character 6 is the high nibble of byte 3, the same byte sessionModeSet writes; masking
		// with 3 keeps the session bits, so 0x15 gives 1.
		int session = Integer.parseInt(msg.substring(6,7),16);
		session &= 0x03;
		return session;
	}

	@Override
	public boolean inventoryModelSet(int tagMode, boolean istwoInventory) {
		return driver.Inventory_Model_Set(tagMode,istwoInventory);
	}

	@Override
	public int inventoryModelGet() {
		int inventoryModel = driver.Inventory_Model_Get();
		// Both driver error codes become -1; other values pass through.
		return (-1000 == inventoryModel||
				-1020 == inventoryModel)?-1:inventoryModel;
	}

	/**
	 * Same call as writeTag, exposed without an override.
	 */
	public boolean write1KData(String accessPwd, int filterBank, int filterAddress, int filterLength,
							  String filterData, int area, int start, int words, String writeData) {
		return 0 == driver.Write_Data_Tag(accessPwd,filterBank,filterAddress,filterLength,filterData,area,start,words,writeData);
	}

	@Override
	public boolean inventoryWaitTime_Set(int time, int model, boolean is) {
		return driver.ScanWaitTime_Set(time,model,is);
	}

	@Override
	public int[] inventoryWaitTime_Get() {
		 String msg = driver.ScanWaitTime_Get();
		 if(msg == null || "-1000".equals(msg) ||
		 		"-1020".equals(msg)){
			 return null;
		 }
		 int[] data = new int[2];
		 // Skips the first two characters, then reads two big-endian 16-bit values; "xx00C80064"
		 // gives 200 and 100.
		 msg = msg.substring(2);
		 String text = msg.substring(0,2);
		 data[0] = Integer.parseInt(text,16)*0x100+Integer.parseInt(msg.substring(2,4),16);
		data[1] = Integer.parseInt(msg.substring(4,6),16)*0x100+Integer.parseInt(msg.substring(6,8),16);
		return data;
	}

	@Override
	public int frequenceRange_Set(int spaceType, int freStartHigh, int[] freStartLow,
			int freqSpace) {
		return driver.SetFreqTable(spaceType, freStartHigh, freStartLow);
	}

	@Override
	public int[] frequenceRange_Get() {
		String frequence = driver.GetFreqTable();
		int equalIndex = frequence.indexOf("=");
		int right = frequence.indexOf("}");
		// Digits after "}" are the comma-separated decimal frequencies returned below.
		String table = frequence.substring(right + 1);//取出规定频点内容
		// Takes the text after "=" up to but not including the character just before "}"; "0"
		// there gives null instead of an array.
		String rightBrackets = frequence.substring(equalIndex + 1, right - 1);//“0”代表使用固定频点
		if (rightBrackets.equals("0")){
			return null;
		}
		String[] strFrequence = table.split(",");
		int length = strFrequence.length;//获取频点个数
		int[] frequenceTable = new int[length];//创建频点数组
		for (int i = 0; i < length; i++) {
			int shenzhenFre = Integer.valueOf(strFrequence[i]);
			frequenceTable[i] = shenzhenFre;
		}
		return frequenceTable;
	}

	/**
	 * SLR inventory hooks are not backed by this driver: setting is ignored and the other two
	 * report false and -1.
	 */
	@Override
	public void slrSetEPCData(EPCData mInventoryData) {
	}

	@Override
	public boolean slrInventoryModeSet(int tagMode) {
		return false;
	}

	@Override
	public int slrInventoryModelGet() {
		return -1;
	}
}
