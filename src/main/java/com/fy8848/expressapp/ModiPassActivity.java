/*
 * Changes the stored login password. modiPass checks that the new and confirm entries match. If a
 * password is already stored, it also checks the old entry's MD5 against it. It then keeps the new
 * hash in FsPass and asks for confirmation. The hash is written to the "password" config only in
 * dialogOk, when the user accepts.
 */
package com.fy8848.expressapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class ModiPassActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modi_pass);
		View.OnClickListener oOnClick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				switch (view.getId()){
				case R.id.ivback:
					finish();
					break;
				case R.id.buttonok:
					modiPass();
					break;
				}
			}};
		ImageView oImage = findViewById(R.id.ivback);
		oImage.setOnClickListener(oOnClick);
		Button oBtn = findViewById(R.id.buttonok);
		oBtn.setOnClickListener(oOnClick);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.modi_pass, menu);
		return true;
	}
	
	/**
	 * 密码修改确认
	 */
	public boolean modiPass(){
		EditText oOld = findViewById(R.id.editText1);
		EditText oNew = findViewById(R.id.editText2);
		EditText oConfirm = findViewById(R.id.editText3);
		// This compares the two new entries as typed, before any hashing.
		if (oNew.getText().toString().compareTo(oConfirm.getText().toString())!=0){
			showMess("两次输入的密码不同，请重新输入！", true);
			return false;
		}
		String sPass = readConfig("password");
		// When no password is stored yet, the old-password field is ignored, so a first password
		// can be set without one.
		if (sPass.length()>0){
			if (sPass.compareTo(ProcUnit.md5(oOld.getText().toString())) !=0){
				showMess("输入的原用密码错误，请重新输入！", true);
				return false;
			}
		}
		
		// The hash is computed now but held in FsPass, because writing waits for the dialog's OK.
		FsPass = oNew.getText().toString();
		if (FsPass.length()>=0){
			FsPass = ProcUnit.md5(FsPass);
		}
		
		showDialog("修改确认", "将要修改用户密码，是否确定？", "确定", "取消", 0);

		return false;
	}
	
	private String FsPass = "";
	
	@Override
	protected void dialogOk(){
		// Stores the hash that MainActivity compares at login, then closes this screen.
		writeConfig("password", FsPass);
		showMess("密码修改成功!", false);
		finish();
	}

}
