/*
 * Requests an authorization from the configured server for the user's 10-character code and stores
 * the granted rights in the app configuration. procRight validates the input and asks for
 * confirmation. dialogOk, chosen by FiDialogType, then shows a wait dialog and starts doGetCode,
 * whose worker thread leaves the reply in FsRet and posts a code to FoHandler. The handler runs on
 * the main thread and either saves the fields and finishes with result 1, or shows FsRet in a
 * dialog.
 */
package com.fy8848.expressapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class RightActivity extends BaseActivity {

	protected String FsUser = "";
	protected String FsUrl = "";
	protected AlertDialog FoWait = null;
	protected String FsRet = "";
	protected String FsCode = "";
	protected EditText FoCode = null;
	
	/**
	 * Message 0 means the authorization was granted and FsRet holds the field list; message 1
	 * means FsRet holds text to show.
	 */
	Handler FoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String[] aData;
			String[] aName;
			String[] aValue;
			String sRet;
			switch (msg.what) {
			case 0:
				FsCode = FsRet;
				// reply is "right,user,username,userorder,spot,spotname"
				aData = FsRet.split(",");
				// Missing trailing fields stay empty: a reply of "A,u1" stores right "A", user
				// "u1" and empty strings under the other four names.
				aValue = new String[]{"", "", "", "", "", ""};
				aName = new String[]{"right", "user", "username", "userorder", "spot", "spotname"};
				if (aData.length >= 1)	aValue[0] = aData[0];
				if (aData.length >= 2)	aValue[1] = aData[1];
				if (aData.length >= 3)	aValue[2] = aData[2];
				if (aData.length >= 4)	aValue[3] = aData[3];
				if (aData.length >= 5)	aValue[4] = aData[4];
				if (aData.length >= 6)	aValue[5] = aData[5];
				sRet = writeRight(aName, aValue);
				if (sRet.length() == 0) {
					showMess("成功获取授权", true);
					if (FoWait != null)	FoWait.dismiss();
					setResult(1, getIntent());
					finish();
				} else {
					// Type 1 lets the error dialog's OK close the wait dialog that is still open.
					FiDialogType = 1;
					showDialog("错误", sRet, "", "", 0);
				}
				break;
			case 1:
				if (FoWait != null)	FoWait.dismiss();
				showDialog("密码", FsRet, "", "", 0);
				break;
			case 10:
				if (FoWait != null)	FoWait.dismiss();
				showDialog("错误", FsRet, "", "", 0);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_right);
		View.OnClickListener oClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ivback:
					RightActivity.this.finish();
					break;
				case R.id.buttonok:
					RightActivity.this.procRight();
					break;
				}
			}
		};
		ImageView oImage = findViewById(R.id.ivback);
		oImage.setOnClickListener(oClick);
		Button oBtn = findViewById(R.id.buttonok);
		oBtn.setOnClickListener(oClick);
		FsUser = readConfig("user");
		FsUrl  = readConfig("url");
		FoCode = findViewById(R.id.editText1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.right, menu);
		return true;
	}

	protected void procRight() {
		EditText oRight = findViewById(R.id.editText1);
		// Only the length is checked, so any ten characters pass; the upload address must be at
		// least six characters long.
		if (oRight.getText().toString().length() != 10) {
			showMess("请输入10位的认证码！", true);
		} else if (FsUrl.length() < 6) {
			showMess("请先在系统配置中，输入正确的上传地址！", true);
		} else {
			FiDialogType = 0;
			showDialog("确认信息", "将要进行安全认证，是否确定？", "确定", "取消", 0);
		}
	}
	
	@Override
	protected void dialogOk() {
		switch (FiDialogType) {
		case 0:
			FoWait = showDialog("授权", "", "", "", R.layout.dialog_wait);
			doGetCode();
			break;
		case 1:
			if (FoWait != null)	FoWait.dismiss();
			break;
		}
	}
	
	protected void doGetCode() {
		Thread oThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message oMess;
				String sCode;
				String sRet;
				try {
					Log.w("error", FsUrl);
					sCode = FoCode.getText().toString();
					sRet = ProcUnit.httpGetRight(FsUrl, FsUser, sCode);
					oMess = new Message();
					if ("".equals(sRet)) {
						FsRet = "错误的数据格式";
						oMess.what = 1;
					} else {
						// first character is the status, "0" means the authorization was granted
						FsRet = sRet.substring(1);
						if (sRet.substring(0, 1).equals("0")) {
							oMess.what = 0;
						} else {
							oMess.what = 1;
						}
					}
					FoHandler.sendMessage(oMess);
				} catch (Exception E) {
					oMess = new Message();
					oMess.what = 1;
					FsRet = E.getMessage();
					FoHandler.sendMessage(oMess);
				}
			}
		});
		oThread.start();
	}
	
	/**
	 * Returns an empty string on success, otherwise the exception message, which the handler shows
	 * in a dialog instead of finishing.
	 */
	public String writeRight(String[] aName, String[] aValue) {
		String sRet;
		
		try {
			writeConfig(aName, aValue);
			sRet = "";
		} catch (Exception E) {
			sRet = E.getMessage();
		}
		return sRet;
	}
}
