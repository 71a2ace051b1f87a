/*
 * Runs the login screen. Tapping the login image hashes the typed password with ProcUnit.md5 and
 * compares it with the stored "password" value; on a match, or when no password is stored, it
 * opens MenuActivity. The footer texts are set from FiVersion.
 */
package com.fy8848.expressapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends BaseActivity {

	/**
	 * 记录当前是第几次登录出错
	 */
	private int FiError = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ImageView oBtn = findViewById(R.id.loginbtn);
		if (oBtn != null)
			oBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String sPass = readConfig("password");
					// An empty stored password skips the check entirely, so anyone can log in
					// until a password is set.
					if (sPass.length() > 0) {
						EditText oPass = findViewById(R.id.editText2);
						if (sPass.compareTo(ProcUnit.md5(oPass.getText()
								.toString())) != 0) {
							showMess("密码错误！", true);
							// The count lives only in this activity instance: wrong tries one to
							// three just show the message, and the fourth makes FiError 4, which
							// is above 3, so the screen closes.
							FiError++;
							if (FiError > 3)
								finish();
							return;
						};
						// Clears the typed password before the menu opens, so it is gone if the
						// user comes back to this screen.
						oPass.setText("");
					}
					Intent oInt = new Intent();
					oInt.setClass(MainActivity.this, MenuActivity.class);
					oInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(oInt);
				}
			});
		TextView oCompany = findViewById(R.id.tvcompany);
		TextView oOther = findViewById(R.id.tvother);
		TextView oThird = findViewById(R.id.tvthird);

		// FiVersion values other than 0 and 5 leave the three footer texts as the layout sets
		// them.
		switch (FiVersion) {
		case 0:
			oCompany.setText("示例企业 @2016  版权所有");
			oOther.setText("甲地客户单位");
			oThird.setText("");
			break;
		case 5:
			oCompany.setText("示例企业 @2016  版权所有");
			oOther.setText("乙地客户单位");
			oThird.setText("");
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
