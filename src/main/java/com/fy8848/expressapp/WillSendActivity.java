/*
 * Lists the files in the app directory that are waiting to be sent, or shows a notice when there
 * are none. Dismissing that notice with OK finishes the screen through dialogOk.
 */
package com.fy8848.expressapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

public class WillSendActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_will_send);
		showList();
		ImageView oBtn = findViewById(R.id.ivback);
		oBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.will_send, menu);
		return true;
	}

	protected void showList() {
		try {
			int i = 0;
			int j = 0;
			File oDir = new File(appPath());
			String[] aFile;
			// listFiles returns null when the path is not a readable directory; the loop then
			// throws and the catch shows the exception message.
			File[] oFiles = oDir.listFiles();
			// files waiting to be sent are recognised by a name length of 35 or 38
			for (i = 0; i < oFiles.length; i++) {
				if (oFiles[i].getName().length() == 35 || oFiles[i].getName().length() == 38) {
					j++;
				}
			}
			// The first pass only counts matches so the array can be sized exactly; the second
			// pass fills it in directory order, so both passes must use the same test.
			if (j > 0) {
				aFile = new String[j];
				j = 0;
				for (i = 0; i < oFiles.length; i++) {
					if (oFiles[i].getName().length() == 35 || oFiles[i].getName().length() == 38) {
						aFile[j] = oFiles[i].getName();
						j += 1;
					}
				}
				ListView oList = findViewById(R.id.listView1);
				ArrayAdapter<String> oAdapter = new ArrayAdapter<String>(this, R.layout.will_send_list, aFile);
				oList.setAdapter(oAdapter);
			} else {
				showDialog("提示信息", "没有将要发送的数据", "确定", "", 0);
			}
		} catch (Exception E) {
			showDialog("", E.getMessage(), "", "", 0);
		}
	}
	
	@Override
	protected void dialogOk() {
		finish();
	}
}
