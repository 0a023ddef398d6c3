/*
 * Adapts a serial-port UHF RFID reader to the UHFManager interface. powerOn powers the module and
 * opens the Reader; the setters then configure power, region, session, filters and inventory
 * timing, and startInventoryTag, readTagFromBuffer and stopInventory run an inventory. Tags reach
 * the caller through the shared list Alstr, guarded by lockobj: the listener RL or a polling
 * thread appends "embedded,epc,rssi" strings, and readTagFromBuffer splits and drains them, except
 * in model 3, where tags are pulled straight from the reader's async buffer. Lock, unlock, read,
 * write and kill first set a select filter on the target EPC, run on antenna opant with timeout
 * optime, then clear the filter.
 */
package slr.rfidlib;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.uhf.api.cls.BackReadOption;
import com.uhf.api.cls.ErrInfo;
import com.uhf.api.cls.ReadExceptionListener;
import com.uhf.api.cls.ReadListener;
import com.uhf.api.cls.Reader;
import com.uhf.base.UHFManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SLRLib extends UHFManager{
	/**
	 * Gen2 memory bank numbers 0 to 3; readTagModeSet uses bank 2 for TID and bank 3 for user
	 * data.
	 */
	public final int RESERVED = 0;
	public final int EPC =1;
	public final int TID =2;
	public final int USR =3;

	/**
	 * Single reader handle used by every method; powerOn must initialise it before any parameter
	 * or tag call can succeed.
	 */
	private Reader slreader = new Reader();
	/**
	 * Passed as the antenna count to InitReader_Notype, and used by powerSet as antcnt so that
	 * every antenna from 1 to rtype gets the same power.
	 */
	private int rtype = 1;//天线数量
	private int opant = 1;//操作天线
	private int optime = 1000; //锁、读写、杀标签超时时间
	private int readTagMode=0; //0:只读EPC 1：读取TID 2：读取User
	private int inventoryModel=2;//0:原始盘点 1：快速盘点 2：IT 盘点 3：Ex10盘点 4：Ex10 TagInventory_Raw盘点
	/**
	 * Set only by inventoryWaitTime_Set; the ratio sleep/readtimout picks the duty step in
	 * startInventoryTag.
	 */
	private int readtimout= 200;
	private int sleep = 0;
 	EPCData epcData;

	/**
	 * Each entry is "embedded,epc,rssi"; the embedded field is empty when no embedded data was
	 * read.
	 */
	ArrayList<String> Alstr = new ArrayList<String>();
	Lock lockobj = new ReentrantLock();
	/**
	 * Holds the last word built for the IT and Ex10 starts: the duty step ORed into the low bits
	 * of a constant.
	 */
	private int option = 0;//IT 盘点参数
	/**
	 * Loop flag for the model 4 polling thread; stopInventory clears it.
	 */
	private boolean ifPost = false;//Ex10 获取标签

	public SLRLib(Context context) {
		super();
		// Keeps the application context rather than the one passed in, so the manager does not
		// hold a short-lived Activity.
		con=context.getApplicationContext();
	}

	public SLRLib() {
		super();
	}

	@Override
	public boolean powerOn(){
		boolean flag = super.powerOn();
		// Waits 800 ms after powering, so the module is up before the serial port is opened.
		SystemClock.sleep(800);
		Reader.READER_ERR er = slreader.InitReader_Notype(mKeyInfo.getSerialPortName(), rtype);
		if(er==Reader.READER_ERR.MT_OK_ERR)
		{
			// Listeners are attached only after a successful init, so RL and REL are registered
			// once per successful powerOn.
			slreader.addReadListener(RL);
			slreader.addReadExceptionListener(REL);
		}
		boolean init_ok=er==Reader.READER_ERR.MT_OK_ERR;
		// One retry after a further second; a second failure is not retried.
		if(!init_ok)
		{   SystemClock.sleep(1000);
			er = slreader.InitReader_Notype(mKeyInfo.getSerialPortName(), rtype);
			init_ok=er==Reader.READER_ERR.MT_OK_ERR;
			if(init_ok)
			{
				slreader.addReadListener(RL);
				slreader.addReadExceptionListener(REL);
			}
		}
		Log.e("cyd","er = "+er+"  init = "+init_ok+" flag = "+flag+" portName = "+mKeyInfo.getSerialPortName());
		// True only if both the power and the reader init succeeded; a failed init still leaves
		// the module powered.
		return flag && init_ok;
	}

	@Override
	public boolean powerOff(){
		// The base class result is ignored, and this always returns true.
		super.powerOff();
		if(slreader!=null){
			slreader.CloseReader();
		}
		return true;
	}

	@Override
	public int powerGet(){
		Reader.AntPowerConf a = slreader.new AntPowerConf();
		if(slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, a)==Reader.READER_ERR.MT_OK_ERR)
			return a.Powers[0].readPower/100;

		return 0;
	}
	/*****
	注意，默认根据天线数量，设置对应天线的功率
	功率级别是整数值。
	****/
	@Override
	public boolean powerSet(int power){
		boolean flag=true;
		// Low values are clamped up, but high values are rejected: 3 is stored as 500, while 34
		// returns false without touching the reader.
		if(power<5)
			power=5;
		if(power>33)
			return false;

		Reader.AntPowerConf a = slreader.new AntPowerConf();
		// With one antenna only Powers[0] is filled. Otherwise entries 0 to rtype-1 get antenna
		// ids 1 to rtype.
		a.antcnt=rtype;
		//单天线
		if(a.antcnt==1)
		{
			Reader.AntPower ap1 = slreader.new AntPower();
			ap1.antid=1;
			ap1.readPower=(short) (power*100);
			ap1.writePower= (short) (power*100);
			a.Powers[0]=ap1;
		}
		else//多天线
		{
			int[] rpowers=new int[a.antcnt];
			int[] wpowers=new int[a.antcnt];
			for(int i=0;i<a.antcnt;i++)
			{
				Reader.AntPower ap = slreader.new AntPower();
				ap.antid = i+1;
				ap.readPower=(short) (power*100);
				rpowers[i]=ap.readPower;
				ap.writePower= (short) (power*100);
				wpowers[i]=ap.writePower;

				a.Powers[i]=ap;
			}
		}

		if(slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, a)==Reader.READER_ERR.MT_OK_ERR)
		{
			flag= true;
		}
		else {
			flag= false;
		}
		return flag;
	}

	/**
	 *@param region region==0表示中国2；region==1表示中国1；region==2表示欧洲；region==3表示美标  
	 */
	@Override
	public boolean frequencyModeSet(int region)
	{
		Reader.Region_Conf a;
        // Maps the caller's codes 0 to 3 onto the region enum; any other code returns false before
        // any reader call.
        switch (region){
			case 0:
				a= Reader.Region_Conf.RG_PRC2;
				break;
			case 1:
				a= Reader.Region_Conf.RG_PRC;
				break;
			case 2:
				a= Reader.Region_Conf.RG_EU3;
				break;
			case 3:
				a= Reader.Region_Conf.RG_NA;
				break;
			default:
				return false;
		}
		Log.e("cyd","frequencyModeSet = "+a.value());
		boolean result=slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, a)==Reader.READER_ERR.MT_OK_ERR;
		return result;
	}
	
	@Override
	public int frequencyModeGet(){
		int region=0;
		Reader.Region_Conf[] a = new Reader.Region_Conf[1];
		// The region is returned through a one-element array. A failed read gives -1, and a region
		// outside the four known ones gives 0, the same code as RG_PRC2.
		Reader.READER_ERR result=slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, a);
		if(result==Reader.READER_ERR.MT_OK_ERR){
			Log.e("cyd","frequencyModeGet = "+a[0].value());
			switch (a[0]){
				case RG_PRC2:
				region = 0;
				break;
				case RG_PRC:
				region = 1;
				break;
				case RG_EU3:
				region = 2;
				break;
				case RG_NA:
				region = 3;
				break;
				default:
					return 0;
			}
		}else{
			return -1;
		}
		return region;
	}

	@Override
	public int frequencyModeGetNotFixedFreq() {
		return frequencyModeGet();
	}

	@Override
	public void getRFIDProtocolStandard(){

	}
	
	@Override
	public boolean startInventoryTag() {
        Log.e("TAG", "startInventoryTag: inventoryModel=  "+inventoryModel );
		// Clears tags left from an earlier run, under the same lock the producers use, so the
		// first poll sees only the new inventory.
		lockobj.lock();
		Alstr.clear();
		lockobj.unlock();

		boolean flag=true;
		// Every inventory model reads only on the current operating antenna.
		int[] opants={opant};
		BackReadOption option = new BackReadOption();
		Reader.READER_ERR result = Reader.READER_ERR.MT_OK_ERR;
		if(inventoryModel==0) {   //原始异步
			// Model 0 forces session 0, so a session set earlier through sessionModeSet does not
			// survive this start.
			sessionModeSet(0);
			option.IsFastRead = false;
			option.ReadDuration = (short) this.readtimout;
			option.ReadInterval = this.sleep;
		    result = slreader.StartReading(opants, 1, option);
		}else if(inventoryModel==1){ //快速异步
			sessionModeSet(1);
			option.IsFastRead = true;
			option.TMFlags.IsEmdData = true;
			option.TMFlags.IsRSSI = true;
			// The ratio picks a step from 0 to 10 in 0.05 increments: readtimout 200 with sleep 50
			// gives 0.25, which is step 0x05, and 0.5 or more gives 0x0A. If readtimout is 0, the
			// ratio is Infinity (0x0A), or NaN when sleep is also 0, which matches no branch.
			double temp = this.sleep*1.0/this.readtimout;
			if (temp<0.05) {
				option.FastReadDutyRation = 0x00;
			}else if(temp>=0.05&&temp<0.1){
				option.FastReadDutyRation = 0x01;
			}else if(temp>=0.1&&temp<0.15){
				option.FastReadDutyRation = 0x02;
			}else if(temp>=0.15&&temp<0.2){
				option.FastReadDutyRation = 0x03;
			}else if(temp>=0.2&&temp<0.25){
				option.FastReadDutyRation = 0x04;
			}else if(temp>=0.25&&temp<0.3){
				option.FastReadDutyRation = 0x05;
			}else if(temp>=0.3&&temp<0.35){
				option.FastReadDutyRation = 0x06;
			}else if(temp>=0.35&&temp<0.4){
				option.FastReadDutyRation = 0x07;
			}else if(temp>=0.4&&temp<0.45){
				option.FastReadDutyRation = 0x08;
			}else if(temp>=0.45&&temp<0.5){
				option.FastReadDutyRation = 0x09;
			}else if(temp>=0.5){
				option.FastReadDutyRation = 0x0A;
			}
			// Model 1 uses session 1, fast reading, and requests embedded data and RSSI with each
			// tag.
			result = slreader.StartReading(opants, 1, option);
		}else if(inventoryModel==2){   //IT1
			int duration = 0;
			double temp = this.sleep*1.0/this.readtimout;
			if (temp<0.05) {
				duration = 0x00;
			}else if(temp>=0.05&&temp<0.1){
				duration = 0x01;
			}else if(temp>=0.1&&temp<0.15){
				duration = 0x02;
			}else if(temp>=0.15&&temp<0.2){
				duration = 0x03;;
			}else if(temp>=0.2&&temp<0.25){
				duration = 0x04;;
			}else if(temp>=0.25&&temp<0.3){
				duration = 0x05;;
			}else if(temp>=0.3&&temp<0.35){
				duration = 0x06;;
			}else if(temp>=0.35&&temp<0.4){
				duration = 0x07;;
			}else if(temp>=0.4&&temp<0.45){
				duration = 0x08;;
			}else if(temp>=0.45&&temp<0.5){
				duration = 0x09;;
			}else if(temp>=0.5){
				duration = 0x0A;;
			}
			// The same ratio-to-step mapping as model 1, merged into the low bits of option.
			this.option = 0x8200|duration;
			sessionModeSet(0);
        	// Model 2 runs the IT_MODE_E7v2 inventory in session 0; readTagFromBuffer drains Alstr
        	// for models 0 to 2.
        	result=slreader.AsyncStartReading_IT(Reader.IT_MODE.IT_MODE_E7v2, opants, 1, this.option);
        	Log.e("TAG", "startInventoryTag: "+result);
		} else if(inventoryModel==3){  //EX10

			// Model 3 switches the reader's Ex10 fast mode on first, and stopInventory switches it
			// off with the same parameter. The result of this ParamSet is ignored; only
			// AsyncStartReading decides the return value.
			Reader.CustomParam_ST customparam = slreader.new CustomParam_ST();
			customparam.ParamName= "Reader/Ex10fastmode";
			byte[] fastp = new byte[22];
			fastp[0] = 1;
			fastp[1] = 0x14;
			for (int i = 0; i < 20; i++) {
				fastp[i+2] = 0;
			}
			customparam.ParamVal = fastp;
			slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_CUSTOM, customparam);

			int duration = 0x00;
			double temp = this.sleep*1.0/this.readtimout;
			if (temp<0.05) {
				duration = 0x00;
			}else if(temp>=0.05&&temp<0.1){
				duration = 0x01;
			}else if(temp>=0.1&&temp<0.15){
				duration = 0x02;
			}else if(temp>=0.15&&temp<0.2){
				duration = 0x03;;
			}else if(temp>=0.2&&temp<0.25){
				duration = 0x04;;
			}else if(temp>=0.25&&temp<0.3){
				duration = 0x05;;
			}else if(temp>=0.3&&temp<0.35){
				duration = 0x06;
			}else if(temp>=0.35&&temp<0.4){
				duration = 0x07;
			}else if(temp>=0.4&&temp<0.45){
				duration = 0x08;
			}else if(temp>=0.45&&temp<0.5){
				duration = 0x09;
			}else if(temp>=0.5){
				duration = 0x0A;;
			}
			this.option = 0x8200|duration;
			result = slreader.AsyncStartReading(opants, 1, this.option);			
		}else if(inventoryModel==4){  //Ex10 TagInventory_Raw接口
			// Model 4 polls in a background thread until stopInventory clears ifPost. result stays
			// MT_OK_ERR here, so this branch always reports success.
			ifPost = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					while(ifPost) {
						int[] readCnt = new int[1];
						readCnt[0] = 0;
						int[] ants = new int[1];
						ants[0] = opant;
						// Each round passes 50 to TagInventory_Raw and receives the number of tags
						// found in readCnt, which then bounds the GetNextTag loop.
						slreader.TagInventory_Raw(ants, 1, (short) 50, readCnt);
						if (readCnt[0] > 0) {
							Log.e("TAG", "readTagFromBuffer: ______"+readCnt[0]);
							// The lock is held while every tag from the round is fetched, so
							// readTagFromBuffer never sees a half-filled round.
							lockobj.lock();
							for (int i = 0; i < readCnt[0]; i++) {
								Reader.TAGINFO tfs = slreader.new TAGINFO();
								if(slreader.GetNextTag(tfs)== Reader.READER_ERR.MT_OK_ERR)
								{
									String[] arr_data = new String[3];
									arr_data[1] = Reader.bytes_Hexstr(tfs.EpcId);
									arr_data[0] = Reader.bytes_Hexstr(tfs.EmbededData);
									arr_data[2] = String.valueOf(tfs.RSSI);
									// Embedded data whose hex text is exactly 256 characters long
									// is cut to its first 24 characters.
									if (arr_data[0].length()==256) {
										arr_data[0] = arr_data[0].substring(0, 24);
									}
									// Same field order as RL's entries; the trailing comma yields
									// no extra field after split.
									String stphone = arr_data[0]+","+arr_data[1]+","+arr_data[2]+",";
									Alstr.add(stphone);
								}
							}
							lockobj.unlock();
						}
					}
				}
			}).start();

		}

		if(result ==Reader.READER_ERR.MT_OK_ERR) {
			flag=true;
		}
		else{
			flag=false;
		}
		return flag;
	}
	

	@Override
	public boolean stopInventory(){
		Reader.READER_ERR result = Reader.READER_ERR.MT_OK_ERR;
		boolean flag=true;
		// Models 0, 1 and 4 stop with StopReading. Clearing ifPost also ends the model 4 thread
		// after its current round.
		if(inventoryModel==0||inventoryModel==1||inventoryModel==4){
			result = slreader.StopReading();
			ifPost = false;
		}else if(inventoryModel==2){
			result = slreader.AsyncStopReading_IT();
		}else{
			// The remaining case, model 3, turns fast mode off before AsyncStopReading.
			// slrInventoryModeSet limits the model to 0 to 4.
			Reader.CustomParam_ST customparam = slreader.new CustomParam_ST();
			customparam.ParamName= "Reader/Ex10fastmode";
			byte[] fastp = new byte[22];
			fastp[0] = 0;
			fastp[1] = 0x14;
			for (int i = 0; i < 20; i++) {
				fastp[i+2] = 0;
			}
			customparam.ParamVal = fastp;
			slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_CUSTOM, customparam);
			result = slreader.AsyncStopReading();
		}

		if(result==Reader.READER_ERR.MT_OK_ERR)
		{
			flag =true;
		}
		else{
			flag =false;
		}
		return flag;
	}
	
	 // 主动读取
	@Override
	public String[] readTagFromBuffer(){
		String[] m_data =null;
		// For models 0 to 2, both readTagMode branches flatten every buffered entry into triples
		// and clear the list. For example, ",E200,-60" and "A1B2,E300,-55" give ["", "E200",
		// "-60", "A1B2", "E300", "-55"]. readTagMode 3 matches neither branch, and null is
		// returned.
		if(inventoryModel<3) {
			if(readTagMode==0) {
				lockobj.lock();
				if (Alstr.size() > 0) {
					m_data = new String[Alstr.size() * 3];
					for (int i = 0, k = 0; i < Alstr.size(); i++, k = k + 3) {
						String[] p = Alstr.get(i).split(",");
						m_data[k] = p[0];
						m_data[k + 1] = p[1];
						m_data[k + 2] = p[2];
					}
					Alstr.clear();
				}

				lockobj.unlock();
			}
			else if(readTagMode==1||readTagMode==2) {
				lockobj.lock();
				if (Alstr.size() > 0) {
					m_data = new String[Alstr.size() * 3];
					for (int i = 0, k = 0; i < Alstr.size(); i++, k = k + 3) {
						String[] m_datap = Alstr.get(i).split(",");
						m_data[k] = m_datap[0];
						m_data[k + 1] = m_datap[1];
						m_data[k + 2] = m_datap[2];
					}
					Alstr.clear();
				}
				lockobj.unlock();
			}
		}else if(inventoryModel==3){
			// Model 3 takes at most one tag per call from the reader's async buffer, so callers
			// poll until null is returned.
			int[] tagcnt = new int[1];
	        slreader.AsyncGetTagCount(tagcnt);
	        if (tagcnt[0] > 0) {
	        	Log.e("TAG", "readTagFromBuffer: "+tagcnt[0]);
				Reader.TAGINFO tfs = slreader.new TAGINFO();
				if(slreader.AsyncGetNextTag(tfs)==Reader.READER_ERR.MT_OK_ERR)
				{
					m_data = new String[3];
					m_data[1] = Reader.bytes_Hexstr(tfs.EpcId);
					m_data[0] = Reader.bytes_Hexstr(tfs.EmbededData);
					m_data[2] = String.valueOf(tfs.RSSI);
					if (m_data[0].length()==256) {//数据长度为256时只取前24位
						m_data[0] = m_data[0].substring(0, 24);
					}
				}
	        }
		}else if(inventoryModel==4){  //Ex10 TagInventory_Raw方式，每次取出一个标签
			// Model 4 hands out the oldest buffered entry, one per call.
			lockobj.lock();
			if (Alstr.size() > 0) {
				Log.e("TAG", "readTagFromBuffer: "+Alstr);
				m_data = new String[3];
				String[] m_datap = Alstr.get(0).split(",");
				m_data[0] = m_datap[0];
				m_data[1] = m_datap[1];
				m_data[2] = m_datap[2];
				Alstr.remove(0);
			}
			lockobj.unlock();
		}

		return m_data;
	}
	@Override
	public boolean filterSet(int selectBank, int selectAddr, int selectLen, String selectData, int target){
		boolean flag = true;
		// A zero length or empty data clears the reader's filter and always returns true; the
		// other operations use this to drop their filter afterwards.
		if (selectLen!=0&&selectData!=null&&!selectData.isEmpty()) {
			Reader.TagFilter_ST   filter = slreader.new TagFilter_ST();
			filter.bank=selectBank;
			filter.startaddr=selectAddr;
			filter.isInvert=0;
			int slen = selectData.length();
			// Odd-length hex text is rounded up to whole bytes: "ABC" has length 3, which becomes
			// 4, giving a 2-byte fdata.
			if (slen==1||(slen%2)==1)
			{
				slen++;
			}
			filter.fdata = new byte[slen/2];
			slreader.Str2Hex(selectData, slen, filter.fdata);
			filter.flen=selectLen;
			Reader.READER_ERR result = slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, filter);
			if(result==Reader.READER_ERR.MT_OK_ERR)
			{
				flag=true;
			}
			else{
				flag=false;
			}
		}else{
			slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, null);
			return true;
		}
		return flag;
	}
	
	@Override
	public boolean lockMen(String accpassword, int agreement,int lockWordAddr, int lockWordCount,String epc, int area, int mode){		
		// The command is restricted to the tag matching epc; if the filter cannot be set, nothing
		// is locked.
		if (!filterSet(agreement, lockWordAddr, lockWordCount, epc, 1)) {
			return false;
		}
		Reader.Lock_Obj a = null;
		Reader.Lock_Type b = null;
		// The caller's area is shifted by one before mapping, so 0 locks the kill password, 1 the
		// EPC bank, 2 TID, 3 user memory, and -1 the access password.
		area=area+1;
		if (area==0) {//锁访问密码 
			a= Reader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD;
			b= Reader.Lock_Type.ACCESS_PASSWD_LOCK;	
		}else if(area==1){ //锁销毁密码
			a= Reader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD;
			b= Reader.Lock_Type.KILL_PASSWORD_LOCK;	
		}else if(area==2){  //锁EPC
			a= Reader.Lock_Obj.LOCK_OBJECT_BANK1;
			b= Reader.Lock_Type.BANK1_LOCK;
		}else if(area==3){   //锁TID
			a= Reader.Lock_Obj.LOCK_OBJECT_BANK2;
			b= Reader.Lock_Type.BANK2_LOCK;
		}else if(area==4){   //锁USER
			a= Reader.Lock_Obj.LOCK_OBJECT_BANK3;
			b= Reader.Lock_Type.BANK3_LOCK;
		}
		// The password buffer is always 4 bytes; a non-empty accpassword is converted from hex
		// text into it.
		byte[] mAccessPassword = new byte[4];
		if(!accpassword.equals(""))
        {
           slreader.Str2Hex(accpassword, accpassword.length(), mAccessPassword);
        }
	   Reader.READER_ERR result = slreader.LockTag(opant, (byte)a.value(), (short)b.value(), mAccessPassword, (short)optime);
		// The filter is cleared whatever the lock result, so later inventories and commands see
		// all tags again.
		filterSet(agreement, lockWordAddr, 0, "", 1);
		if(result==Reader.READER_ERR.MT_OK_ERR)
		{
			return true;
		}
		else{
			return false;
		}
	}
	@Override
	public boolean unlockMen(String accpassword, int agreement,int lockWordAddr, int lockWordCount,String epc,int area, int mode){
		
		if (!filterSet(agreement, lockWordAddr, lockWordCount, epc, 1)) {
			return false;
		}
	    Reader.Lock_Type b = null;
	    Reader.Lock_Obj a = null;
		// Same area shift as lockMen, mapped to the matching unlock types.
		area=area+1;
		if (area==0) {//解锁访问密码 
			a = Reader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD;
			b = Reader.Lock_Type.ACCESS_PASSWD_UNLOCK;
		}else if(area==1){ //解锁销毁密码
			a = Reader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD;
			b = Reader.Lock_Type.KILL_PASSWORD_UNLOCK;
		}else if(area==2){  //解锁EPC
			a = Reader.Lock_Obj.LOCK_OBJECT_BANK1;
			b = Reader.Lock_Type.BANK1_UNLOCK;
		}else if(area==3){   //解锁TID
			a = Reader.Lock_Obj.LOCK_OBJECT_BANK2;
			b = Reader.Lock_Type.BANK2_UNLOCK;
		}else if(area==4){   //解锁USER
			a = Reader.Lock_Obj.LOCK_OBJECT_BANK3;
			b = Reader.Lock_Type.BANK3_UNLOCK;
		}
		byte[] mAccessPassword = new byte[4];
		if(!accpassword.equals(""))
        {
           slreader.Str2Hex(accpassword, accpassword.length(), mAccessPassword);            
        }
	    Reader.READER_ERR result = slreader.LockTag(opant, (byte)a.value(), (short)b.value(), mAccessPassword, (short)optime);
		filterSet(agreement, lockWordAddr, 0, "", 1);
	    
		if(result==Reader.READER_ERR.MT_OK_ERR)
		{
			return true;
		}
		else{			
			return false;
		}	
	}	
	@Override
	public  boolean writeDataToEpc( String accessPassword, int newselectLen,int newlength,String newEpc)
	{
		byte[] mAccessPassword = new byte[4];
		if(!accessPassword.equals(""))
        {
           slreader.Str2Hex(accessPassword, accessPassword.length(), mAccessPassword);            
        }
		// Odd-length hex is rejected: a 24-character EPC becomes 12 bytes. No select filter is set
		// for this write.
		if ((newEpc.length()%2)!=0) {
            return false;
		}else {
			byte[] mEpc = new byte[(int) (newEpc.length()/2)];
            slreader.Str2Hex(newEpc, newEpc.length(), mEpc);
			Reader.READER_ERR result = slreader.WriteTagEpcEx(opant, mEpc, mEpc.length, mAccessPassword, (short)optime);
			if(result==Reader.READER_ERR.MT_OK_ERR)
			{
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	@Override
	public  boolean writeTag( String accessPassword,int agreement,int lockWordAddr, int lockWordCount,
            String epc,int area,int startAddr,int EpcWordCount,String data)
	{
		if (!filterSet(agreement, lockWordAddr, lockWordCount, epc, 1)) {
			return false;
		}

		byte[] mAccessPassword = new byte[4];
		if(!accessPassword.equals(""))
        {
           slreader.Str2Hex(accessPassword, accessPassword.length(), mAccessPassword);            
        }
		if ((data.length()%2)!=0) {
            return false;
		}else {
			byte[] mData = new byte[data.length()/2];
            slreader.Str2Hex(data, data.length(), mData);
			// area is passed as the bank number, and startAddr and the data length go unchanged to
			// WriteTagData.
			Reader.READER_ERR result = slreader.WriteTagData(opant, (char)area, startAddr, mData, mData.length, mAccessPassword, (short)optime);
			filterSet(agreement, lockWordAddr, 0, "", 1);
			if(result==Reader.READER_ERR.MT_OK_ERR)
			{
				return true;
			}
			else{				
				return false;
			}
		}
	}
	
	@Override
	public  String readTag( String accessPassword,int agreement,int lockWordAddr, int lockWordCount,
            String epc,int area,int startAddr,int EpcWordCount)
	{
		if (!filterSet(agreement, lockWordAddr, lockWordCount, epc, 1)) {
			return null;
		}
		byte[] mAccessPassword = new byte[4];
		if(!accessPassword.equals(""))
        {
           slreader.Str2Hex(accessPassword, accessPassword.length(), mAccessPassword);            
        }
	    // Words are 2 bytes each, so reading 2 words fills 4 bytes and returns 8 hex characters.
	    // Null means either the filter or the read failed.
	    byte[] mData = new byte[EpcWordCount*2];  
		Reader.READER_ERR result = slreader.GetTagData(opant, (char)area, startAddr, EpcWordCount, mData, mAccessPassword, (short)optime);		
		filterSet(agreement, lockWordAddr, 0, "", 1);
		if(result==Reader.READER_ERR.MT_OK_ERR)
		{
			char[] out = new char[mData.length*2];
	        slreader.Hex2Str(mData, mData.length, out);
	        String Data =String.valueOf(out);	        
		    return Data;
		}
		else{			
			return null;
		}	
	}
	
	@Override
	public boolean killTag( String accessPassword,int agreement,int lockWordAddr, int lockWordCount,String epc)
	{
		if (!filterSet(agreement, lockWordAddr, lockWordCount, epc, 1)) {
			return false;
		}
		byte[] mAccessPassword = new byte[4];
		if(!accessPassword.equals(""))
        {
           slreader.Str2Hex(accessPassword, accessPassword.length(), mAccessPassword);            
        }
		// Uses the same filter-then-clear sequence as the other tag operations; the access
		// password is sent in the kill call.
		Reader.READER_ERR result = slreader.KillTag(opant, mAccessPassword, (short)optime);
		filterSet(agreement, lockWordAddr, 0, "", 1);
		if(result==Reader.READER_ERR.MT_OK_ERR)
		{
			return true;
		}
		else{			
			return false;
		}
	}
	
	@Override
	public boolean openFan() {
		return false;
	}

	@Override
	public boolean closeFan() {
		return false;
	}

	@Override
	public String hardwareVerGet() {
		Reader.ReaderVersion rvt = slreader.new ReaderVersion();
		// Both version getters issue the same query; a failed query yields an empty string, not
		// null.
		Reader.READER_ERR result = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_READER_VERSION, rvt);	
		if(result==Reader.READER_ERR.MT_OK_ERR)
		{
			return rvt.hardwareVer;
		}
		else{			
			return "";
		}
	}

	@Override
	public String firmwareVerGet() {
		Reader.ReaderVersion rvt = slreader.new ReaderVersion();
		Reader.READER_ERR result = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_READER_VERSION, rvt);	
		if(result==Reader.READER_ERR.MT_OK_ERR)
		{
			return rvt.softwareVer;
		}
		else{			
			return "";
		}
	}

	@Override
	public boolean readTagModeSet(int mode, int startAddr, int length, int area) {
		// Modes 0 to 3 are accepted. Mode 1 asks the reader to embed 12 bytes of bank 2 from
		// address 0 in each read, mode 2 the same from bank 3, and 0 or 3 clears the embedding
		// with null.
		if (mode<0||mode>3) 
			return false;

		readTagMode = mode;
		Reader.EmbededData_ST ct = slreader.new EmbededData_ST();
		if (mode==1) {
			ct.accesspwd = null;
			ct.bank = 2;
			ct.startaddr = 0;
			ct.bytecnt = 12;
		}else if(mode==2){
			ct.accesspwd = null;
			ct.bank = 3;
			ct.startaddr = 0;
			ct.bytecnt = 12;
		}else{
			ct = null;
		}

		// The ParamSet result is ignored; after the range check this always returns true, even
		// though readTagMode is already updated.
		slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, ct);
		return true;
	}

	@Override
	public int readTagModeGet() {
		return readTagMode; 
	}

	@Override
	public boolean sessionModeSet(int session) {
		// Accepts sessions 0 to 3. startInventoryTag overwrites the session for models 0, 1 and 2.
		if (session<0||session>=4) {
			return false;
		}
		int[] sessionMode = {session};
		Reader.READER_ERR result = slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, sessionMode );
		return (result==Reader.READER_ERR.MT_OK_ERR);		
	}

    @Override
    public int sessionModeGet() {
		int [] sessionMode = new int[1];
		sessionMode[0] = -1;
        Reader.READER_ERR result = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION,sessionMode);
        // -1 means the query failed, not a session value.
        if(result!=Reader.READER_ERR.MT_OK_ERR)
            return -1;
        else
            return sessionMode[0];
    }

    @Override
	public boolean slrInventoryModeSet(int Model) {
		// Change this only between stopInventory and the next start: stopInventory picks its stop
		// call from the current value.
		if (Model<0||Model>4)
		{
			return false;
		}
		inventoryModel = Model;
		return true;
	}

	@Override
	public int slrInventoryModelGet() {
		return inventoryModel;
	}

	@Override
	public void slrSetEPCData(EPCData epcData) {
		this.epcData = epcData;		
	}	
	ReadExceptionListener REL = new ReadExceptionListener() {
		@Override
		public void tagReadException(Reader reader, Reader.READER_ERR err) {

			// Only logs the reader's detailed error code in hex; reading is not stopped here.
			if(err!=Reader.READER_ERR.MT_OK_ERR){
                ErrInfo ret = new ErrInfo();
                reader.GetLastDetailError(ret);
				System.out.println("last errcode:"+Integer.toHexString(ret.derrcode) +"  errstr:"+ret.errstr);
			}

		}
	};

	ReadListener RL=new ReadListener() {	
		@Override
		public void tagRead(Reader reader, Reader.TAGINFO[] taginfo) {
			// In readTagMode 0 the embedded field is left empty, so the entry starts with a comma.
			if(readTagMode == 0){
				lockobj.lock();
				for (int i=0;i<taginfo.length;i++) {
					String stphone = ","+Reader.bytes_Hexstr(taginfo[i].EpcId)+",";
					stphone+=String.valueOf(taginfo[i].RSSI);
					// Once the list holds more than 5000 entries, the oldest is dropped for each
					// new tag, keeping at most 5001.
					if(Alstr.size()>5000)
					{
						Alstr.remove(0);						
				    }
					Alstr.add(stphone);
				}
				lockobj.unlock();
			}else if (readTagMode == 1 || readTagMode == 2) {
				lockobj.lock();
				for(int i=0;i<taginfo.length;i++) {
					// In modes 1 and 2, tags that arrive without embedded data are skipped;
					// readTagMode 3 stores nothing.
					if (taginfo[i].EmbededDatalen>0) {
						char[] out = new char[taginfo[i].EmbededDatalen*2];
						slreader.Hex2Str(taginfo[i].EmbededData, taginfo[i].EmbededDatalen, out);
						String stphone =String.valueOf(out)+",";
						stphone+=Reader.bytes_Hexstr(taginfo[i].EpcId)+",";
						stphone+=String.valueOf(taginfo[i].RSSI);
						if(Alstr.size()>5000)
						{
							Alstr.remove(0);						
					    }
						Alstr.add(stphone);
					}
			    }
				lockobj.unlock();	
			}
		}
	};
	
	@Override
	public boolean inventoryWaitTime_Set(int dutyCycle, int frameinterval, boolean tmpset) {
		// Only stored here; the values take effect at the next startInventoryTag.
		readtimout=dutyCycle;
		sleep=frameinterval;
		return true;
	}

	@Override
	public int[] inventoryWaitTime_Get() {
		int res[] = new int[2];
		res[0] = readtimout;
		res[1] = sleep;
		return res;
	}
	
	@Override
	public boolean updateFirmware(String fwPath, String fwdPath){
		
		// The reader is closed so the firmware loader can use the serial port, then it is reopened
		// with the same port and antenna count.
		if(slreader!=null){
			slreader.CloseReader();
		}
		
		Reader.READER_ERR er =Reader.FirmwareLoadFromSerialPort(mKeyInfo.getSerialPortName(), fwPath);
		if(er!=Reader.READER_ERR.MT_OK_ERR)
			return false;
		
		er = slreader.InitReader_Notype(mKeyInfo.getSerialPortName(), rtype);
		
		return er==Reader.READER_ERR.MT_OK_ERR;
	}

	@Override
	public boolean updateFirmwareRm(Context context,String fwPath, String fwdPath) {
		return false;
	}

    @Override
    public boolean inventoryModelSet(int value,boolean tmpset) {
        return false;
    }

    @Override
    public int inventoryModelGet() {
        return -1;
    }

	@Override
	public int frequenceRange_Set(int Mode, int lenhtb, int[] htb, int adjunst_order) {
		Reader.HoptableData_ST a = slreader.new HoptableData_ST();
		a.lenhtb = lenhtb;
		a.htb = htb;
		// Returns 1 on success and 0 on failure.
		return slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, a)==Reader.READER_ERR.MT_OK_ERR?1:0;
	}

	@Override
	public int[] frequenceRange_Get() {
		Reader.HoptableData_ST a = slreader.new HoptableData_ST();
		Reader.READER_ERR result = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_HOPTABLE, a);
		Log.e("TAG", "frequenceRange_Get: "+result );
        if(result==Reader.READER_ERR.MT_OK_ERR){
			int htb[] = a.htb;
			int[] res;
			int size=0;
			// Zero entries are skipped and duplicates collapse in the HashSet: {a, b, 0, 0} yields
			// two values. The order follows the set's iteration order, not the hop table.
			HashSet set = new HashSet();
			for (int temp:htb
			) {
				if (temp==0){
				}else{
					set.add(temp);
				}
			}
			res = new int[set.size()];
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				res[size++]=(int)iterator.next();
			}
			return res;
        }else {
			return null;
		}

	}

	//获取UHF模块型号
	@Override
	public String getUHFModuleType() {
		Reader.HardwareDetails hardware = slreader.new HardwareDetails();
		Reader.READER_ERR result = slreader.GetHardwareDetails(hardware);
		// Null covers a failed query, a missing module and a missing name; otherwise the module
		// enum's name is returned.
		if(result==Reader.READER_ERR.MT_OK_ERR) {
			if (hardware.module == null) {

				Log.e("11111111", "1111111111111");

				return null;

			} else {

				if (hardware.module.name() == null) {

					Log.e("222222222222", "22222222222222");

					return null;

				} else {

					return hardware.module.name();
				}

			}


		}else {

			return null;
		}
	}

	@Override
	public String getLibVer() {

		// A fixed string, not read from the reader.
		return "r4.8.10.0";
	}
}
