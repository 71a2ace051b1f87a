/*
 * A background service uploads the data files in the app's files directory every three seconds,
 * then logs and deletes each file the server accepts. onStartCommand takes the user and the server
 * address list from the intent and starts a single worker thread. That thread loops on sendAll
 * until onDestroy clears FbRun and interrupts its sleep. Server timings are read from and written
 * back to the servertime key of the shared config on every round.
 */
package com.fy8848.expressapp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.fy8848.expressapp.server.ServerItem;
import com.fy8848.expressapp.server.ServerSet;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;

/**
 * 后台上传服务：把待发送的数据文件逐个发到服务器，记入 sendlog 后删除
 */
public class SendService extends Service {
	/**
	 * 两轮发送之间的间隔（毫秒）
	 */
	public static final int INTERVAL = 3000;

	protected String FsUser = "";
	protected String FsUrl = "";
	/**
	 * This field is volatile so the worker thread sees the false written by onDestroy.
	 */
	protected volatile boolean FbRun = false;
	protected Thread FoThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			FsUser = intent.getStringExtra("user");
			FsUrl = intent.getStringExtra("url");
		}
		// Later starts only refresh the user and address; the running thread picks up the new
		// values on its next round.
		if (FoThread == null) {
			FbRun = true;
			FoThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (FbRun) {
						sendAll();
						try {
							Thread.sleep(INTERVAL);
						} catch (InterruptedException E) {
							return;
						}
					}
				}
			});
			FoThread.start();
		}
		// Asks the system to restart the service with the last intent if its process is killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		FbRun = false;
		if (FoThread != null)
			FoThread.interrupt();
		super.onDestroy();
	}

	/**
	 * 发送一轮：每个待发送文件选最快的服务器发送，服务器的用时保存在配置中
	 */
	protected void sendAll() {
		// listFiles returns null when the directory cannot be listed, and then the round is
		// skipped.
		File[] oFiles = getFilesDir().listFiles();
		if (oFiles == null)
			return;
		SharedPreferences oConfig = getSharedPreferences(BaseActivity.CONFIG, MODE_PRIVATE);
		ServerSet oSet = new ServerSet();
		oSet.load(FsUrl == null ? "" : FsUrl);
		oSet.setTime(oConfig.getString("servertime", ""));
		for (File oFile : oFiles) {
			String sName = oFile.getName();
			// Only names of 35 or 38 characters are sent, such as a 26-character record id plus
			// jdwlj.xml. Stopping mid-round skips the remaining files but still saves the timings.
			if (!FbRun || (sName.length() != 35 && sName.length() != 38))
				continue;
			ServerItem oItem = oSet.get();
			long iStart = System.currentTimeMillis();
			try {
				String sRet = ProcUnit.httpPost(oItem.getAddress() + "/upload?user="
						+ URLEncoder.encode(FsUser == null ? "" : FsUser, "UTF-8") + "&file="
						+ URLEncoder.encode(sName, "UTF-8"), Files.readAllBytes(oFile.toPath()));
				oItem.addTime(System.currentTimeMillis() - iStart);
				// A reply beginning with 0 counts as accepted; any other reply leaves the file in
				// place for the next round.
				if (sRet.startsWith("0")) {
					log(sName);
					oFile.delete();
				} else {
					Log.w("send", sName + " " + sRet);
				}
			} catch (Exception E) {
				oItem.addTime(ServerItem.FAIL_TIME);
				Log.w("send", sName + " " + E.getMessage());
			}
		}
		oConfig.edit().putString("servertime", oSet.getTime()).commit();
	}

	protected void log(String sName) {
		// The sendlog database is opened and closed for each accepted file, and its table is
		// created on first use.
		SQLiteDatabase oDB = openOrCreateDatabase("sendlog", MODE_PRIVATE, null);
		try {
			oDB.execSQL("create table if not exists log (id integer primary key autoincrement, filename text, sendtime text)");
			oDB.execSQL("insert into log (filename, sendtime) values (?, ?)",
					new Object[] { sName, ProcUnit.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") });
		} finally {
			oDB.close();
		}
	}
}
