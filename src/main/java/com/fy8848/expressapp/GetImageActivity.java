/*
 * Base activity for screens that take photos, scan barcodes, read certificates and need the device
 * location. onCreate creates and configures a Baidu LocationClient that subclasses start with
 * startLocation; its listener forwards accepted fixes to onLocation, and onDestroy unregisters and
 * stops it. photoCapture, readScan and readCert start activities with request codes 0, 1 and 2.
 * onActivityResult routes their results to the procBitmap, onScanSucc and onReadCert hooks, which
 * do nothing here until subclasses override them. getDataID builds the day-based sequential record
 * IDs used for output files.
 */
package com.fy8848.expressapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetImageActivity extends BaseActivity {
	public LocationClient oLocationClient = null;
	/**
	 * Created during field initialization with this activity as its target; registered in onCreate
	 * and unregistered in onDestroy.
	 */
	public BDLocationListener oListener = new MyLocationListener(this);
	
	/**
	 * Chooses the starting counter in getDataID: 5001 when set, 0001 otherwise.
	 */
	public boolean FbBack = false;//是否退件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the application context, while the listener keeps a reference to the activity
		// itself.
		oLocationClient = new LocationClient(getApplicationContext());
		oLocationClient.registerLocationListener(oListener);
		
		iniLocation();
	}
	
	protected void iniLocation(){
		LocationClientOption option = new LocationClientOption();
		 
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		//设置定位模式
		 
		option.setCoorType("gcj02");
		//设置返回的坐标系为gcj02
		 
		option.setScanSpan(0);
		//设置发起定位请求的间隔时间为0
		 
		option.setIsNeedAddress(true);
		//返回的定位结果包含地址信息
		 
		option.setOpenGps(true);
		//打开GPS
		 
		option.setLocationNotify(true);
		//设置是否当GPS有效时按照1S1次频率输出GPS结果
		 
		option.setIgnoreKillProcess(true);
		//设置是否在stop的时候杀死定位进程
		 
		option.setIsNeedLocationDescribe(true);
		//设置是否包含位置描述
		 
		oLocationClient.setLocOption(option);
	}
	
	/**
	 * Must run after onCreate, which creates the client.
	 */
	protected void startLocation(){
		oLocationClient.start();
	}
	
	@Override
	protected void onDestroy() {
		oLocationClient.unRegisterLocationListener(oListener);
		oLocationClient.stop();
		super.onDestroy();
	}
	
	protected void photoCapture(){
		// Config "syscamera" equal to "1" uses the system camera writing straight to photo.jpg on
		// external storage; anything else, including an empty value, opens the in-app
		// CameraActivity. Both use request code 0, so onActivityResult handles them the same way.
		if(readConfig("syscamera").compareTo("1") == 0){
			File oFile = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
            // Deleting the old file first means a capture that saves nothing cannot hand back a
            // stale photo.
            if (oFile.exists()) {
            	oFile.delete();
            }
            
            Uri oUri = Uri.fromFile(oFile);
			Intent oInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			oInt.putExtra(MediaStore.EXTRA_OUTPUT, oUri);
			startActivityForResult(oInt, 0);
		}else{
			File oFile = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
	        if (oFile.exists()) {
	        	oFile.delete();
	        }
	        
	        Intent oInt = new Intent(this, com.fy8848.expressapp.camera.CameraActivity.class);
			startActivityForResult(oInt, 0);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        Bitmap oBmp;
        
        // resultCode is not checked; for code 0 an absent photo just decodes to null, and codes 1
        // and 2 only act when data is non-null.
        switch (requestCode)
        {
            case 0: //Take Photo
                try{
                	//计算SampleSize
                	BitmapFactory.Options options = new BitmapFactory.Options();
                	// First pass reads only the dimensions, so the full-size image is not loaded
                	// just to size it.
                	options.inJustDecodeBounds = true;
                	BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/photo.jpg", options);
                	
                	int iWidth = options.outWidth;
                	int iHeight = options.outHeight;
                	// Sample size is the longer side divided by 1000 with integer division:
                	// 4000x3000 gives 4, 1999x1500 gives 1, and anything up to 1000 keeps 1.
                	if(iWidth>iHeight){
                		if(iWidth>1000){
                    		options.inSampleSize = iWidth/1000;
                    	}else{
                    		options.inSampleSize = 1;
                    	}
                	}else{
                		if(iHeight>1000){
                    		options.inSampleSize = iHeight/1000;
                    	}else{
                    		options.inSampleSize = 1;
                    	}
                	}
                	options.inJustDecodeBounds = false;
                	String sPath = Environment.getExternalStorageDirectory() + "/photo.jpg";
                    oBmp = BitmapFactory.decodeFile(sPath, options);
                    
                	// A missing or undecodable file yields null and procBitmap is skipped.
                	if(oBmp != null){
                        procBitmap(oBmp);
                    }
                	
                	// The file is removed after use so the next capture starts clean.
                	File oFile = new File(sPath);
                	if (oFile.exists()) {
                		oFile.delete();
                    }
                }catch(Exception e){
                	showMess("获取照片时候发生错误" + e.getMessage(), true);
                }
                break;
            case 1: //scan
            	if(data != null){
            		String sCode = data.getStringExtra("code");
            		onScanSucc(sCode);
            	}
            	break;
            case 2:	//read cert from CertCaptureActivity
            	if(data != null){
            		// Reads the certificate image from the same photo.jpg path, at full size, and
            		// pairs it with the "no" extra.
            		Bitmap oCert = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/photo.jpg");
                	String sNo = data.getStringExtra("no");
                	onReadCert(sNo, oCert);
            	}
            	break;
        }
    }
	
	/* 读取输入流的全部字节 */
	protected byte[] readStream(InputStream inStream) throws Exception {
		// Copies the stream 1024 bytes at a time until read returns -1, then closes both streams,
		// including the caller's input stream.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	/**
	 * Null bytes give null; null options decode with defaults.
	 */
	protected Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes != null) {
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		}
		return null;
	}
	
	/**
	 * Receives each decoded capture; subclasses decide where it goes.
	 */
	protected void procBitmap(Bitmap oBmp){
		
	}
	
	/**
	 * Builds the next record ID: spot plus userorder plus today's yyyyMMdd form a prefix that must
	 * be 22 or 25 characters, or the result is empty. The ID is that prefix plus a four-digit
	 * counter, continuing from the ID stored under config key sID when that ID has the matching
	 * length and the same prefix, and restarting otherwise. Example: stored prefix+"0007" today
	 * gives prefix+"0008"; the same stored ID on the next day gives prefix+"0001", or
	 * prefix+"5001" with FbBack.
	 */
	protected String getDataID(String sID){
		String[] aName = {"","spot","userorder"};
		String[] aValue = {"","",""};
		if(sID.length()>0){
			aName[0] = sID;
		}
		readConfig(aName, aValue);
		
		SimpleDateFormat oFormat = new SimpleDateFormat("yyyyMMdd");
		Date oDate = new Date();
		StringBuilder oStr = new StringBuilder();
		oStr.append(String.format("%s%s", aValue[1], aValue[2]));
		oStr.append(oFormat.format(oDate));
		String sRet = "";
		if(oStr.length()==22 || oStr.length()==25){
			if(aValue[0].length()==26){
				if(aValue[0].substring(0, 22).compareTo(oStr.toString())==0){
					String sNo = aValue[0].substring(22);
					// A non-numeric stored suffix throws NumberFormatException out of this method.
					int iNo = Integer.parseInt(sNo);
					sNo = Integer.toString(iNo+1);
					// sNo is not changed inside the loop, so it pads to four digits: "8" gets
					// three zeros, and a counter of 10000 or more gets none.
					for(int i=0;i<4-sNo.length();i++){
						oStr.append("0");
					}
					oStr.append(sNo);
					sRet = oStr.toString();
				}else{
					if(FbBack){
						oStr.append("5001");
					}else{
						oStr.append("0001");
					}
					sRet = oStr.toString();
				}
			}else if(aValue[0].length()==29){
				if(aValue[0].substring(0, 25).compareTo(oStr.toString())==0){
					String sNo = aValue[0].substring(25);
					int iNo = Integer.parseInt(sNo);
					sNo = Integer.toString(iNo+1);
					for(int i=0;i<4-sNo.length();i++){
						oStr.append("0");
					}
					oStr.append(sNo);
					sRet = oStr.toString();
				}else{
					if(FbBack){
						oStr.append("5001");
					}else{
						oStr.append("0001");
					}
					sRet = oStr.toString();
				}
			}else{
				if(FbBack){
					oStr.append("5001");
				}else{
					oStr.append("0001");
				}
				sRet = oStr.toString();
			}
		}else{
			sRet = "";
		}
		
		return sRet;
	}
	
	
	/**
	 * The result arrives as request code 1 with the scanned text in the "code" extra.
	 */
	protected void readScan(){
		Intent oInt = new Intent(this, com.google.zxing.client.android.CaptureActivity.class);
		startActivityForResult(oInt, 1);
	}
	
	public class MyLocationListener implements BDLocationListener {
		private GetImageActivity FoContext = null;
		
		public MyLocationListener(GetImageActivity oContext){
			FoContext = oContext;
		}
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			//Receive Location 
	        int iError = location.getLocType();
	        
	        //161、66为定位成功的结果类型
	        if(iError == BDLocation.TypeNetWorkLocation ||
	        		iError == BDLocation.TypeOffLineLocation){
	        	// Only network and offline fix types pass the check above; other types, including
	        	// failures, are ignored.
	        	String sAddress = location.getAddrStr();
	        	if(sAddress == null){
	        		sAddress = "";
	        	}
	        	
	        	// Formatted as "longitude,latitude", the order DeliverActivity splits into its two
	        	// coordinate fields.
	        	String sPosition = Double.toString(location.getLongitude()) + "," +
	        		Double.toString(location.getLatitude());
	        	if(FoContext != null){
	        		FoContext.onLocation(sAddress, sPosition);
	        	}
		    }
		}
	}
	
	/**
	 * Hook for subclasses; receives the address (empty when none) and the position string.
	 */
	public void onLocation(String sAddress, String sPosition){

	}
	
	/**
	 * The result arrives as request code 2; the image itself is read from photo.jpg, not from the
	 * intent.
	 */
	protected void readCert(){
		Intent oInt = new Intent(this, com.fy8848.expressapp.camera.CertCaptureActivity.class);
        startActivityForResult(oInt, 2);
	}
	
	protected void onScanSucc(String sCode){
		
	}
	
	public void onReadCert(String sNo, Bitmap oCert){
		
	}

}
