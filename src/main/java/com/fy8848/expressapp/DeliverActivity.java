/*
 * Collects a parcel delivery record on one screen and writes it as an XML file in app-private
 * storage. Photo taps start a capture through the inherited photoCapture or readCert, and results
 * come back through procBitmap, onReadCert and onScanSucc, with FiCaptureType deciding which of
 * the two photos an image belongs to. Location callbacks fill the address field and FsPosition.
 * Pressing OK runs saveData's checks and opens a confirmation dialog. Only its confirmation in
 * dialogOk builds the record, names it with the next ID from getDataID and closes the screen.
 */
package com.fy8848.expressapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Inherits the camera, scanner, certificate reader and location plumbing from GetImageActivity and
 * fills in its callback hooks.
 */
public class DeliverActivity extends GetImageActivity {
	/**
	 * Certificate-side photo, set by procBitmap for capture type 0 or by onReadCert, and written
	 * base64 into the record.
	 */
	protected Bitmap FoCertPhoto = null;
	protected Bitmap FoPostNoPhoto = null;
	/**
	 * 0 targets the certificate photo and 1 the waybill photo; it is set before each capture or
	 * rotate so procBitmap and photoRotate know which photo to change.
	 */
	protected int FiCaptureType = 0;
	/**
	 * Filled by saveData from the radio buttons and written as the last record field.
	 */
	protected String FsDeliverType = "";
	/**
	 * "longitude,latitude" text from the location listener; empty until a fix arrives.
	 */
	protected String FsPosition = "";
	
	protected EditText FoCert = null;
    protected EditText FoPostNo = null;
    protected EditText FoAddress = null;
    protected EditText FoPhone = null;
    protected Spinner FoCertType = null;
    protected EditText FoFromTel = null;
    protected RadioButton FoSelf = null;
    protected RadioButton FoOther = null;
	
	/**
	 * True only when the record was submitted by a long press on OK; becomes the "1"/"0" value of
	 * the kyqk field.
	 */
	protected boolean FbAlert = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deliver);
		
		// Handles the two photo frames and the cert scan button; each starts an external activity
		// whose result later arrives in onActivityResult.
		View.OnClickListener oClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				switch(view.getId()){
				case R.id.imageView2:
					FiCaptureType = 0;
					photoCapture();
					
					saveExtra();
					break;
				case R.id.imageView5:
					FiCaptureType = 1;
					photoCapture();
					
					saveExtra();
					break;
				case R.id.btncertnoscan:
					FiCaptureType = 0;
					String sType = FoCertType.getSelectedItem().toString();
					sType = ProcUnit.keyValue(sType);
					// Key value "11" uses the certificate reader activity, whose result goes to
					// onReadCert; every other type falls back to an ordinary photo routed to
					// procBitmap as type 0.
					if(sType.compareTo("11")==0){
						saveExtra();
						
						readCert();
					}else{
						photoCapture();
						
						saveExtra();
					}
					break;
				default:
					break;
				}
			}
		};
		ImageView oPhoto = findViewById(R.id.imageView2);
		oPhoto.setOnClickListener(oClick);
		
		oPhoto = findViewById(R.id.imageView5);
		oPhoto.setOnClickListener(oClick);
		
		oPhoto = findViewById(R.id.btncertnoscan);
		oPhoto.setOnClickListener(oClick);
		
		// Tapping a displayed photo rotates it by -90 degrees; the switch only picks which photo.
		View.OnClickListener oClick1 = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				switch(view.getId()){
				case R.id.imageView1:
					FiCaptureType = 0;
					break;
				case R.id.imageView4:
					FiCaptureType = 1;
					break;
				default:
					break;
				}
				
				photoRotate();
			}
		};
		oPhoto = findViewById(R.id.imageView1);
		oPhoto.setOnClickListener(oClick1);
		
		oPhoto = findViewById(R.id.imageView4);
		oPhoto.setOnClickListener(oClick1);
		
		// Back closes the screen; OK validates and asks for confirmation without closing, because
		// finish happens only after a successful write in dialogOk.
		View.OnClickListener oClick2 = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				switch(view.getId()){
				case R.id.ivback:
					clearExtra();
					finish();
					break;
				case R.id.buttonok:
					FbAlert = false;
					saveData();
					
					clearExtra();
					break;
				default:
					break;
				}
			}
		};
		ImageView oBack = findViewById(R.id.ivback);
		oBack.setOnClickListener(oClick2);
		
		Button oBtn = findViewById(R.id.buttonok);
		oBtn.setOnClickListener(oClick2);
		// Same path as a normal OK but with FbAlert set, so the record carries "1" instead of "0";
		// returning true keeps the plain click from also firing.
		oBtn.setOnLongClickListener(new Button.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				FbAlert = true;
				saveData();
				
				clearExtra();
				
				return true;
			}
        });
		
		ImageView oScan = findViewById(R.id.btnpostnoscan);
		oScan.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				readScan();
				
				saveExtra();
			}
		});
		
		FoCert = findViewById(R.id.editText1);
        FoPostNo = findViewById(R.id.editText2);
        FoAddress = findViewById(R.id.editText3);
        FoPhone = findViewById(R.id.ettelephone);
        
        FoCertType = findViewById(R.id.spcerttype);
        FoFromTel = findViewById(R.id.etfromtel);
        FoSelf = findViewById(R.id.rdself);
        FoOther = findViewById(R.id.rdother);
		
		// Starts the location client set up in GetImageActivity.onCreate; results arrive later
		// through onLocation.
		startLocation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.deliver, menu);
		return true;
	}
	
	@Override
	protected void procBitmap(Bitmap oBmp) {
		// Type 0 images pass through ProcUnit.certPhoto together with the cert field before
		// display in imageView3; type 1 images go through ProcUnit.postNoPhoto into imageView6.
		// Any other value drops the image.
		switch(FiCaptureType){
		case 0:
			FoCertPhoto = ProcUnit.certPhoto(oBmp, FoCert);
			
			ImageView oPhoto = findViewById(R.id.imageView3);
			oPhoto.setImageBitmap(FoCertPhoto);
			break;
		case 1:
			FoPostNoPhoto = ProcUnit.postNoPhoto(oBmp);
			
			oPhoto = findViewById(R.id.imageView6);
			oPhoto.setImageBitmap(FoPostNoPhoto);
			break;
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure with a message: certificate number
	 * (only for self-receipt), waybill number, both phone numbers when FiVersion is 2, then the
	 * format of both phone numbers via ProcUnit.checkTelNo, which returns an empty string when the
	 * number is acceptable.
	 */
	protected void saveData(){
		String sType = FoCertType.getSelectedItem().toString();
		
		// A null FoOther counts as self-receipt, so the certificate check still applies.
		if(FoOther != null && FoOther.isChecked()){
			FsDeliverType = "代收";
		}else{
			FsDeliverType = "本人签收";
			// Non-"11" types only need a non-empty number; type "11" must pass
			// ProcUnit.checkCertNo.
			if(ProcUnit.keyValue(sType).compareTo("11")!=0){
				if(FoCert.getText().toString().length()==0){
					showMess("请输入正确的" + ProcUnit.keyShow(sType) + "号码", true);
					return;
				}
			}else if(!ProcUnit.checkCertNo(FoCert.getText().toString())){
				showMess("请输入正确的身份证号码", true);
				return;
			}
        }
        
        if(FoPostNo.getText().toString().length()==0){
        	showMess("请输入运单编号！", true);
        	return;
        }
        
        if(FiVersion == 2){
        	if(FoFromTel.getText().toString().length()==0){
            	showMess("请输入寄件人联系电话！", true);
            	return;
            }
            
            if(FoPhone.getText().toString().length()==0){
            	showMess("请输入收件人联系电话！", true);
            	return;
            }
        }
        
        String sRet = ProcUnit.checkTelNo(FoFromTel.getText().toString());
        if(sRet.length()>0){
        	showMess("寄件人联系电话" + sRet, true);
        	return;
        }
        
        sRet = ProcUnit.checkTelNo(FoPhone.getText().toString());
        if(sRet.length()>0){
        	showMess("收件人联系电话" + sRet, true);
        	return;
        }
		
		// FiDialogType 0 tells dialogOk that the confirmation belongs to this submission.
		FiDialogType = 0;
		showDialog("确认信息", "投递快递数据将要上传，是否确定？", "确定", "取消", 0);
	}
	
	@Override
	protected void dialogOk(){
		try
		{
			// The error dialog below sets type 1, so confirming it falls through here and writes
			// nothing.
			if(FiDialogType == 0)
			{
				String sID = getDataID("deliverid");
				// getDataID returns an empty string when its prefix has the wrong length, and a
				// counter past 9999 gives a five-digit suffix; both fail this 26/29 length check.
				if(sID.length()!=26 && sID.length()!=29){
					FiDialogType = 1;
					showDialog("错误", "ID错误，请检查是否进行授权操作", "确定", "", 0);
					return;
				}
				
				// The file name carries the ID, so each submission gets its own file as long as
				// the counter advances.
				String sFile = String.format("%sjdwld.xml", sID);
				String sTime = ProcUnit.formatDate(new Date(), "yyyyMMddHHmm");
				FileOutputStream oFile = openFileOutput(sFile, Context.MODE_PRIVATE);
				XmlSerializer oXml = Xml.newSerializer();
				oXml.setOutput(oFile, "UTF-8");
				oXml.startDocument("UTF-8", true);
				
				oXml.startTag(null, "package");
				oXml.attribute(null, "operatetype", "");
				oXml.attribute(null, "ver", "");
				oXml.attribute(null, "sendtime", "");
				oXml.attribute(null, "receivetime", sTime);
				oXml.attribute(null, "validatecode", "");
				oXml.startTag(null, "ylcs_jdwld");
				oXml.attribute(null, "pk", "JWID");
				oXml.attribute(null, "pkvalue", sID);
				
				// The three arrays are parallel, index for index; iType 1 marks the two photo
				// fields, which get a type="base64" attribute. Index 7 stays empty.
				String sTag[] = {"jwid","ifid","ydh","sjsj","sjrsfz","sjdz","kdygh","remark","sfzzp","ydzp","lxdh","jd","wd","kyqk","zjlx","jjrdh","tdlx"};
				String sValue[] = {"","","","","","","","","","","","","","","","",""};
				int iType[] = {0,0,0,0,0,0,0,0,1,1,0,0,0,0,0,0,0};
				
				sValue[0] = sID;
				// An 11-character spot value is prefixed with "A01"; any other length is used as
				// is.
				String sSpot = readConfig("spot");
				if(sSpot.length()==11){
					sValue[1] = "A01" + sSpot;
				}else{
					sValue[1] = sSpot;
				}
				sValue[2] = FoPostNo.getText().toString();
				sValue[3] = sTime;
				sValue[4] = FoCert.getText().toString();
				sValue[5] = FoAddress.getText().toString();
				sValue[6] = readConfig("user");
				sValue[8] = ProcUnit.photoToBase64(FoCertPhoto, 40);
				sValue[9] = ProcUnit.photoToBase64(FoPostNoPhoto, 40);
				sValue[10] = FoPhone.getText().toString();
				
				// "".split(",") yields one empty element, so with no location fix both coordinates
				// are written as empty text.
				String aData[] = FsPosition.split(",");
				if(aData.length>0){
					sValue[11] = aData[0];
				}else{
					sValue[11] = "";
				}
				if(aData.length>1){
					sValue[12] = aData[1];
				}else{
					sValue[12] = "";
				}
				if(FbAlert){
					sValue[13] = "1";
				}else{
					sValue[13] = "0";
				}
				
				String sType = FoCertType.getSelectedItem().toString();
				sValue[14] = ProcUnit.keyValue(sType);
				sValue[15] = FoFromTel.getText().toString();
				
				sValue[16] = FsDeliverType;
				
				for(int iTag=0;iTag<sTag.length;iTag++){
					oXml.startTag(null, sTag[iTag]);
					if(iType[iTag] == 1){
						oXml.attribute(null, "type", "base64");
					}
					oXml.text(sValue[iTag]);
					oXml.endTag(null, sTag[iTag]);
				}
				
				oXml.endTag(null, "ylcs_jdwld");
				oXml.endTag(null, "package");
				oXml.endDocument();
				oFile.flush();
				oFile.close();
				// Stored only after the file is closed, so a failure earlier leaves the previous
				// ID in config and the next attempt reuses the same counter.
				writeConfig("deliverid", sID);
				
				showMess("数据已经提交，准备上传", true);
				
				finish();
			}
		}catch(Exception e){
			// Failures from serialization, file I/O or a non-numeric stored counter inside
			// getDataID all end here as a dialog showing the exception message.
			showDialog("", e.getMessage(), "", "", 0);
		}
	}
	
	/**
	 * Rotates whichever photo FiCaptureType selects and redisplays it; does nothing when that
	 * photo has not been taken yet.
	 */
	protected void photoRotate(){
		switch(FiCaptureType){
		case 0:
			if(FoCertPhoto != null){
				FoCertPhoto = ProcUnit.rotatePhoto(FoCertPhoto, -90);
				
				ImageView oPhoto = findViewById(R.id.imageView3);
				oPhoto.setImageBitmap(FoCertPhoto);
			}
			break;
		case 1:
			if(FoPostNoPhoto != null){
				FoPostNoPhoto = ProcUnit.rotatePhoto(FoPostNoPhoto, -90);
				
				ImageView oPhoto = findViewById(R.id.imageView6);
				oPhoto.setImageBitmap(FoPostNoPhoto);
			}
			break;
		}
	}
	
	@Override
	protected void onScanSucc(String sCode){
		// An empty scan result leaves the typed waybill number unchanged.
		if(sCode.length()>0){
			FoPostNo.setText(sCode);
		}
	}
	
	@Override
	protected void saveExtraItem(SharedPreferences.Editor oEdit){

	}
	
	@Override
	protected void loadExtraItem(SharedPreferences oData){

	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Saved on pause and read back in onResume, so the last capture target survives the
		// activity being paused.
		writeConfig("capturetype", Integer.toString(FiCaptureType));
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// A non-numeric stored value is ignored and the current FiCaptureType kept.
		String sType = readConfig("capturetype");
		if(sType.length()>0){
			try{
				FiCaptureType = Integer.parseInt(sType);
			}catch(Exception e){
				
			}
		}
	}
	
	@Override
	public void onLocation(String sAddress, String sDetail){
		if(FoAddress != null){
			if(sAddress.length()>0){
				// Drops a leading 中国 from the address; an empty address leaves the field
				// untouched.
				if(sAddress.substring(0, 2).compareTo("中国")==0){
					FoAddress.setText(sAddress.substring(2));
				}else{
					FoAddress.setText(sAddress);
				}
			}
		}
		
		// Stored even when FoAddress is null, for dialogOk to write as coordinates.
		FsPosition = sDetail;
	}
	
	@Override
	public void onReadCert(String sNo, Bitmap oCert){
		// Replaces any earlier certificate photo, including one taken with capture type 0.
		FoCert.setText(sNo);
		FoCertPhoto = oCert;
		
		ImageView oPhoto = findViewById(R.id.imageView3);
		oPhoto.setImageBitmap(FoCertPhoto);
	}
}
