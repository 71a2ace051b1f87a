/*
 * Shows the stored configuration: readConfig fills FaValue from the keys in FaName, then showData
 * copies the user, name, courier number, station fields and camera flag into the views. The back
 * image and the OK button both just finish the screen, and confirming a dialog does the same.
 */
package com.fy8848.expressapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class SysConfigActivity extends BaseActivity {

	private EditText FoUrl;
	private EditText FoUser;
	private TextView FoUserName;
	private TextView FoUserOrder;
	private TextView FoSpotName;
	private TextView FoSpot;
	private CheckBox FoCamera;
	/**
	 * Names and values pair by index, so FaValue[i] holds the setting named FaName[i]; the url at
	 * index 0 is read but showData does not display it.
	 */
	private String[] FaName = new String[]{"url", "user", "username", "userorder", "spot", "spotname", "syscamera"};
	private String[] FaValue = new String[7];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_config);
		FoUser  = findViewById(R.id.editText2);
		FoUserName = findViewById(R.id.textView4);
		FoUserOrder = findViewById(R.id.textView5);
		FoSpot = findViewById(R.id.textView6);
		FoSpotName = findViewById(R.id.textView7);
		FoCamera = findViewById(R.id.checkBox1);
		// Must run before showData, which reads every slot from index 1 to 6.
		readConfig(FaName, FaValue);
		View.OnClickListener oClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ivback:
					SysConfigActivity.this.finish();
					break;
				case R.id.buttonok:
					SysConfigActivity.this.finish();
					break;
				}
			}
		};
		showData();
		ImageView oImage = findViewById(R.id.ivback);
		oImage.setOnClickListener(oClick);
		Button oBtn = findViewById(R.id.buttonok);
		oBtn.setOnClickListener(oClick);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sys_config, menu);
		return true;
	}

	protected void showData() {
		FoUser.setText(FaValue[1]);
		FoUserName.setText("员工姓名：" + FaValue[2]);
		FoUserOrder.setText("快递员编号：" + FaValue[3]);
		FoSpot.setText("站点编号：" + FaValue[4]);
		FoSpotName.setText("站点名称：" + FaValue[5]);
		// Only the exact value "1" ticks the camera box; any other value leaves it as the layout
		// set it.
		if (FaValue[6].compareTo("1") == 0) {
			FoCamera.setChecked(true);
		}
	}
	
	protected void saveData() {
		if (FoUrl.getText().toString().length() == 0) {
			showMess("请输入上传数据的url地址", true);
		} else {
			showDialog("保存确认", "配置信息将要保存，是否确定？", "确定", "取消", 0);
		}
	}
	
	@Override
	protected void dialogOk() {
		finish();
	}
}
