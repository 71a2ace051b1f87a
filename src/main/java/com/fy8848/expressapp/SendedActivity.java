/*
 * Shows the log of sent files, newest first, read from the private "sendlog" database into a list.
 * The screen closes when the user presses back or confirms one of its dialogs.
 */
package com.fy8848.expressapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class SendedActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sended);
		ImageView oBtn = findViewById(R.id.ivback);
		oBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		list();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sended, menu);
		return true;
	}

	public void list() {
		Cursor oCursor;
		SQLiteDatabase oDB = openOrCreateDatabase("sendlog", Context.MODE_PRIVATE, null);
		ListView oList;
		SimpleCursorAdapter oAdapter;
		
		try {
			// The id column is renamed _id because SimpleCursorAdapter needs a column of that
			// name; each row shows filename and sendtime.
			oCursor = oDB.rawQuery("select id as _id,filename,sendtime from log order by sendtime desc", null);
			if (oCursor != null) {
				oAdapter = new SimpleCursorAdapter(this, R.layout.sended_list, oCursor, new String[]{"filename", "sendtime"}, new int[]{R.id.sendedfile, R.id.sendtime});
				oList = findViewById(R.id.listView1);
				oList.setAdapter(oAdapter);

				// An empty log still attaches the adapter, then shows a notice whose OK, through
				// dialogOk, closes the screen.
				if (oCursor.getCount() == 0) {
					showDialog("提示信息", "没有已经发送的数据", "确定", "", 0);
				}
			} else {
				showDialog("错误", "数据查询错误", "确定", "", 0);
			}
		} catch (Exception E) {
			Log.w("error", E.getMessage());
			showDialog("错误", "没有已经发送的数据", "确定", "", 0);
		} finally {
			// Runs on every path, including after a failed query.
			oDB.close();
		}
	}
	
	/**
	 * The list's cursor is closed with the screen.
	 */
	@Override
	protected void onDestroy() {
		ListView oList = findViewById(R.id.listView1);
		if (oList.getAdapter() != null)
			((SimpleCursorAdapter) oList.getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	@Override
	protected void dialogOk() {
		finish();
	}
}
