/*
 * Wraps Android's UsbManager for a USB printer: listing attached devices, checking or requesting
 * access, opening a connection, picking interfaces and endpoints, and moving data by bulk or
 * control transfers. The manager and the permission PendingIntent are built once in the
 * constructor and shared by every call. Android needs permission, an open connection and a claimed
 * interface before transfers work; getPrinterID then runs a fixed request and reply exchange over
 * the given IN and OUT bulk endpoints and returns the ID bytes.
 */
package com.fendario.print;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class Daslib {
	
	private Context mContext;
	private UsbManager usbManager;
	private PendingIntent pendingIntent;
	
	public static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
	public static final String USB_STATE = "android.hardware.usb.action.USB_STATE";
	public static final String USB_CONNECTED = "connected";

	public Daslib(Context context){
		
		mContext = context;
		usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);  
		// requestPermission later reports the user's choice by sending this broadcast, so only a
		// receiver registered for USB_PERMISSION learns the outcome.
		pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(USB_PERMISSION), 0);
		}
	
	public HashMap<String, UsbDevice> getMap(){
		return usbManager.getDeviceList();
	}
	
	/* get the VendorId from the UsbDevice */
	public int getVenderId(UsbDevice usbdevice){
		return usbdevice.getVendorId();
	}
	
	/* get the DeviceId from the UsbDevice */
	public int getDeviceId(UsbDevice usbdevice){
		return usbdevice.getDeviceId();
	}
	
	/* check has permission access Usb device */
	public boolean haspermission(UsbDevice usbdevice){
		
		return usbManager.hasPermission(usbdevice);
	}
	
	/* getPermission of access Usb device */
	public boolean getPermission(UsbDevice usbdevice){
		
        // Returns true in both branches, so true means only that access is held or has been asked
        // for; the grant itself arrives through the pendingIntent broadcast.
        if(usbManager.hasPermission(usbdevice)){
        	return true;
        	}else{
        		usbManager.requestPermission(usbdevice,pendingIntent);
        		return true;
        	}
	}
	
	/* open a UsbDevice */
	public UsbDeviceConnection openusbDevice(UsbDevice usbdevice){
		
		 return usbManager.openDevice(usbdevice); 
		 }
		 
	/* Get the Usbdeivce interface */
	public UsbInterface getmyInterface(UsbDevice usbdevice,int id){
		
		return usbdevice.getInterface(id);
	}
	
	/* Get the Usbdeivce Endpoint */
	public UsbEndpoint getmyEndpoint(UsbInterface usbinterface,int id){
		
		return usbinterface.getEndpoint(id);
		}
		
	/* Return the number of Endpoints */
	public int getmyEndpointNum(UsbInterface usbinterface){
		return usbinterface.getEndpointCount();
	}
	
	/* For claim interface of a device */
	public boolean claimMyInterface(UsbDeviceConnection usbconnection,UsbInterface usbinterface){
		
		// Passing true forces the kernel driver off the interface so this connection can use it.
		return usbconnection.claimInterface(usbinterface, true);
		}
		
	/* For release interface of a device */
	public boolean releaseMyInterface(UsbDeviceConnection usbconnection,UsbInterface usbinterface){
		
		return usbconnection.releaseInterface(usbinterface);
		}

	/* For bulkTransfer in  */
	public int mybulkTransfer(UsbDeviceConnection usbconnection,
			UsbEndpoint    usbendpoint,
			byte[]         Data,
			int            size,
			int            timeoutTime){
		return usbconnection.bulkTransfer(usbendpoint, Data, size, timeoutTime);
	}
	
	/* For controlTransfer in  */
	public int mycontrolTransfer(UsbDeviceConnection usbconnection, 
			int    requestType,
			int    request,
            int    value, 
            int    index, 
            byte[] buffer, 
            int    length, 
            int    timeout){
	return usbconnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);	
	}

	/* get PrinterId Message */
	public byte[] getPrinterID(UsbDeviceConnection usbconnection,UsbEndpoint usbendpointIN,UsbEndpoint usbendpointOut) {
		int ret=0;
		byte[] data = new byte[]{};
		/* Send Get PrinterID */
		usbconnection.bulkTransfer(usbendpointOut, data, 0x000A, 3000);
		
		data = new byte[0x000A];
		// Only a positive reply to this 10-byte read starts the ID exchange; otherwise data stays
		// 10 bytes long and ret is at most 0, so the final check returns null.
		ret = usbconnection.bulkTransfer(usbendpointIN, data, 0x000A, 3000);
		if (ret > 0) {
			/* Send GetPrinterID cmd to usb */
			usbconnection.bulkTransfer(usbendpointOut, new byte[]{}, 4, 3000);
			data = new byte[6];
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			/* Read 6 bytes for id length */
			ret = usbconnection.bulkTransfer(usbendpointIN, data, 6, 3000);
			// The sixth header byte gives the ID length, masked to 0..255, so 0xC8 reads as 200
			// rather than -56.
			int idLength = data[5] & 0xFF;
			data = new byte[idLength];
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			/* Read Printer ID, once the length was read */
			if (ret == 6)
				ret = usbconnection.bulkTransfer(usbendpointIN, data, idLength, 3000);
		}
		usbconnection.bulkTransfer(usbendpointOut, new byte[]{}, 03, 3000);
		
		// A read that filled all idLength bytes returns them; a short or failed read returns null.
		if(ret==data.length)
			return data;
		else
			return null;
	}

    
}
