/*
 * Runs the main menu after login. Taps on the menu images open the other screens, with one shared
 * listener. The menu also starts and stops SendService around the post and deliver screens, and it
 * checks for a newer app version. getVersion fetches version text on a worker thread, stores it in
 * FsRet and posts a what-code to FoHandler, which compares versions on the main thread.
 * FiDialogType records which question the shared dialog is asking, and dialogOk acts on it.
 */
package com.fy8848.expressapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;

public class MenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		ImageView oMenu1 = findViewById(R.id.ivset);
		ImageView oMenu2 = findViewById(R.id.ivright);
		ImageView oMenu3 = findViewById(R.id.ivpass);
		ImageView oMenu4 = findViewById(R.id.ivupdate);
		ImageView oMenu5 = findViewById(R.id.ivsend);
		ImageView oMenu6 = findViewById(R.id.ivwill);
		ImageView oMenu7 = findViewById(R.id.ivpost);
		ImageView oMenu8 = findViewById(R.id.ivdeliver);
		ImageView oMenu9 = findViewById(R.id.ivclose);
		ImageView oMenu10 = findViewById(R.id.ivuser);
		// The listener switches on the view id, so ivuser and ivset share one case and both open
		// the settings screen.
		View.OnClickListener oOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.ivuser:
				case R.id.ivset:
					Intent oInt = new Intent();
					oInt.setClass(MenuActivity.this, SysConfigActivity.class);
					startActivity(oInt);
					break;
				case R.id.ivright:
					Intent oInt2 = new Intent();
					oInt2.setClass(MenuActivity.this, RightActivity.class);
					startActivityForResult(oInt2, 0);
					break;
				case R.id.ivpass:
					Intent oInt3 = new Intent();
					oInt3.setClass(MenuActivity.this, ModiPassActivity.class);
					startActivity(oInt3);
					break;
				case R.id.ivupdate:
					getVersion();
					// FbUpdate is set after the check starts, but FoHandler runs on the main
					// thread after this click returns, so it already sees true. A manual check
					// therefore also reports "already latest".
					FbUpdate = true;
					break;
				case R.id.ivwill:
					Intent oInt4 = new Intent();
					oInt4.setClass(MenuActivity.this, WillSendActivity.class);
					startActivity(oInt4);
					break;
				case R.id.ivsend:
					Intent oInt5 = new Intent();
					oInt5.setClass(MenuActivity.this, SendedActivity.class);
					startActivity(oInt5);
					break;
				case R.id.ivpost:
					Intent oInt6 = new Intent();
					oInt6.setClass(MenuActivity.this, PostActivity.class);
					// The upload service is stopped while the post and deliver screens are open.
					// onActivityResult starts it again for request codes 1 and 2.
					stopUpload();
					startActivityForResult(oInt6, 1);
					break;
				case R.id.ivdeliver:
					Intent oInt7 = new Intent();
					oInt7.setClass(MenuActivity.this, DeliverActivity.class);
					stopUpload();
					startActivityForResult(oInt7, 2);
					break;
				case R.id.ivclose:
					FiDialogType = 0;
					// FiDialogType 0 makes dialogOk stop SendService and finish this activity.
					showDialog("确定", "将要退出系统，是否确定？", "确定", "取消", 0);
					break;
				}
			}
		};
		oMenu1.setOnClickListener(oOnClick);
		oMenu2.setOnClickListener(oOnClick);
		oMenu3.setOnClickListener(oOnClick);
		oMenu4.setOnClickListener(oOnClick);
		oMenu5.setOnClickListener(oOnClick);
		oMenu6.setOnClickListener(oOnClick);
		oMenu7.setOnClickListener(oOnClick);
		oMenu8.setOnClickListener(oOnClick);
		oMenu9.setOnClickListener(oOnClick);
		oMenu10.setOnClickListener(oOnClick);

		startUpload();

		// Any FiVersion outside 0 to 5 leaves FsUrl empty, and getVersion then shows the address
		// error because the length is under 6.
		switch (FiVersion) {
		case 0:
			FsUrl = "http://update-a.example:8090";
			break;
		case 1:
			FsUrl = "http://update-b.example";
			break;
		case 2:
			FsUrl = "http://update-c.example";
			break;
		case 3:
			FsUrl = "http://update-d.example:9094";
			break;
		case 4:
			FsUrl = "http://update-e.example:9098";
			break;
		case 5:
			FsUrl = "http://update-f.example:9001";
			break;
		}

		// Saves the chosen base address under "url", which later startUpload calls read and pass
		// to the service.
		writeConfig("url", FsUrl);
		FsFile = "/sdcard/update/expressApp.apk";

		TextView oUser = findViewById(R.id.tvusername);
		if (oUser != null)
			oUser.setText(readConfig("username"));

		// Starts an automatic check with FbUpdate false, so an up-to-date app shows nothing, while
		// a newer version still prompts.
		FbUpdate = false;
		getVersion();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * 启动上传服务程序
	 */
	public void startUpload() {
		// Each key is put on the service intent as an extra of the same name, carrying the
		// matching aValue entry after readConfig.
		String[] aName = { "user", "url", "right" };
		String[] aValue = { "", "", "" };
		readConfig(aName, aValue);
		Intent oInt = new Intent(this, SendService.class);
		for (int i = 0; i < aName.length; i++)
			oInt.putExtra(aName[i], aValue[i]);
		startService(oInt);
	}

	/**
	 * 停止上传服务程序
	 */
	public void stopUpload() {
		Intent oInt = new Intent(this, SendService.class);
		stopService(oInt);
	}

	/**
	 * 获取当前APP的版本号
	 * 
	 * @return 版本名，获取失败时为空串
	 */
	public String getVersionName() {
		String sRet = "";
		try {
			PackageInfo info = this
					.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
			sRet = info.versionName;
		} catch (Exception E) {
		}
		return sRet;
	}

	@Override
	protected void dialogOk() {
		switch (FiDialogType) {
		case 0:
			// 关闭服务软件
			Intent oInt = new Intent(this, SendService.class);
			stopService(oInt);
			finish();
			break;
		case 1:
			// 下载版本
			downVersion();
			break;
		}
	}

	/**
	 * 判断系统版本，若有更新，则提示用户
	 */
	public void getVersion() {
		// An empty FsUrl, from an unmatched FiVersion, fails this length test.
		if (FsUrl.length() < 6) {
			showMess("地址错误，请在系统设置中设置上传地址。", true);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String sRet = ProcUnit.httpGetMore(FsUrl
								+ "/version.txt");
						// The reply must start with "0" for success, and the rest is the server's
						// version string. An empty reply makes substring throw, and the catch
						// below reports it with what-code 10.
						if (sRet.substring(0, 1).equals("0")) {
							FsRet = sRet.substring(1);
							FoHandler.sendMessage(newMessage(0));
						} else {
							FsRet = "获取版本信息错误，请与管理员联系！";
							FoHandler.sendMessage(newMessage(10));
						}
					} catch (Exception E) {
						// FsRet is shared with FoHandler, and what-code 10 makes the handler show
						// FsRet as a message.
						FsRet = E.getMessage();
						FoHandler.sendMessage(newMessage(10));
					}
				}

				protected Message newMessage(int iWhat) {
					Message oMess = new Message();
					oMess.what = iWhat;
					return oMess;
				}
			}).start();
		}
	}

	protected String FsUrl = "";
	protected String FsRet = "";
	protected AlertDialog FoWait = null;
	protected String FsFile = "";
	protected ProgressBar FoBar = null;
	protected String FsVersion = "";
	/**
	 * FbUpdate is true only after a tap on the update image, so the handler then also reports
	 * "already latest".
	 */
	protected boolean FbUpdate = false;

	/**
	 * 下载版本
	 */
	protected void downVersion() {
		Intent it = new Intent(Intent.ACTION_VIEW,
				Uri.parse(FsUrl + "/expressApp.apk"));
		// Asks the stock browser first. If it is not installed, the catch clears the component so
		// any app that can view the link may take it.
		it.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		try {
			startActivity(it);
		} catch (ActivityNotFoundException E) {
			// 没有系统浏览器时，交给能打开该链接的其他应用下载
			it.setComponent(null);
			startActivity(it);
		}
	}

	/**
	 * 比较版本号：按点分段，数字段按数值比较（1.10 比 1.9 新），其余按字符串比较
	 */
	protected static int compareVersion(String sA, String sB) {
		// Example: "1.10" against "1.9" splits into [1,10] and [1,9]. The first parts are equal,
		// then 10 against 9 compares as numbers, so the result is positive. A missing part counts
		// as "0", so "1.2" equals "1.2.0".
		String[] aA = sA.trim().split("\\."), aB = sB.trim().split("\\.");
		for (int i = 0; i < Math.max(aA.length, aB.length); i++) {
			String sPartA = i < aA.length ? aA[i] : "0", sPartB = i < aB.length ? aB[i] : "0";
			// BigInteger keeps very long digit runs from overflowing. Non-numeric parts use
			// String.compareTo, so the result's sign matters, not its size.
			int iRet = sPartA.matches("\\d+") && sPartB.matches("\\d+")
					? new BigInteger(sPartA).compareTo(new BigInteger(sPartB)) : sPartA.compareTo(sPartB);
			if (iRet != 0)
				return iRet;
		}
		return 0;
	}

	Handler FoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 收到服务器发来的版本，比较版本
				// An empty FsRet means the server sent exactly "0" with no version after it.
				if (FsRet.length() == 0) {
					FiDialogType = 10;
					showDialog("错误", "获取版本错误", "确定", "", 0);
					return;
				}
				String sVersion = getVersionName();
				if (sVersion.length() == 0) {
					FiDialogType = 10;
					showDialog("错误", "获取版本号错误", "关闭", "", 0);
					return;
				}
				// The prompt appears only when the installed version is older than the server's.
				// Type 1 makes dialogOk call downVersion.
				if (compareVersion(sVersion, FsRet) < 0) {
					FiDialogType = 1;
					FsVersion = FsRet;
					showDialog("更新提示", "检测到新版本，是否更新", "立刻更新", "以后再说", 0);
				} else {
					FiDialogType = 10;
					// FiDialogType 10 has no case in dialogOk, so OK on this dialog does nothing
					// further.
					if (FbUpdate)
						showDialog("提示", "已经是最新版本", "确定", "", 0);
				}
				break;
			case 1: // 下载文件成功，启动程序安装
				if (FoWait != null)
					FoWait.dismiss();
				// A message with what-code 1 installs from the fixed path FsFile. If that file is
				// missing, an error dialog appears instead of the installer.
				File oFile = new File(FsFile);
				if (!oFile.exists()) {
					FiDialogType = 10;
					showDialog("错误", "下载文件不存在", "关闭", "", 0);
					return;
				}
				Intent oInt = new Intent(Intent.ACTION_VIEW);
				oInt.setDataAndType(Uri.fromFile(oFile),
						"application/vnd.android.package-archive");
				startActivity(oInt);
				break;
			// For what-code 3, msg.arg1 carries the progress value, and it is applied only if a
			// progress bar was set.
			case 3:
				// 进度条
				if (FoBar != null)
					FoBar.setProgress(msg.arg1);
				break;
			case 10:
				if (FoWait != null)
					FoWait.dismiss();
				FiDialogType = 10;
				showMess(FsRet, true);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// For the rights screen, the service restarts only when that screen returns result
			// code 1.
			if (resultCode == 1) // 成功输入
			{
				startUpload();
				// 将上传任务交给上传服务
			}
			break;
		case 1:
			startUpload();
			break;
		case 2:
			startUpload();
			break;
		}
	}

}
