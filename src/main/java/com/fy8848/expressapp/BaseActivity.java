/*
 * Base for the app's screens. It keeps string settings in the preference file named by CONFIG,
 * shows toasts and alert dialogs, and keeps unsaved input in a second file named by EXTRA.
 * Subclasses react to dialog buttons by overriding dialogOk and dialogList. They store and restore
 * input by overriding saveExtraItem and loadExtraItem. loadExtraItem runs on every onResume, so
 * input stored with saveExtra comes back each time the screen returns, until clearExtra empties
 * the file.
 */
package com.fy8848.expressapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * 所有界面的基类：配置读写、提示、对话框和未保存输入的暂存
 */
public class BaseActivity extends Activity {

	/**
	 * 客户版本，决定登录界面的文字和服务器地址
	 */
	protected int FiVersion = 0;
	/**
	 * 当前对话框的用途，由 dialogOk 区分
	 */
	protected int FiDialogType = 0;

	/**
	 * SendService also reads this file for its saved server timings, so both sides depend on this
	 * exact name.
	 */
	public static final String CONFIG = "expressConfig";
	protected static final String EXTRA = "expressExtra";

	/**
	 * A missing key reads as an empty string rather than null.
	 */
	public String readConfig(String sName) {
		return getSharedPreferences(CONFIG, MODE_PRIVATE).getString(sName, "");
	}

	/**
	 * aValue must be at least as long as aName; slot i receives the value stored under aName[i].
	 */
	public void readConfig(String[] aName, String[] aValue) {
		SharedPreferences oSP = getSharedPreferences(CONFIG, MODE_PRIVATE);
		for (int i = 0; i < aName.length; i++)
			aValue[i] = oSP.getString(aName[i], "");
	}

	public void writeConfig(String sName, String sValue) {
		writeConfig(new String[] { sName }, new String[] { sValue });
	}

	/**
	 * All pairs go into one editor, and commit writes them synchronously before the method
	 * returns.
	 */
	public void writeConfig(String[] aName, String[] aValue) {
		SharedPreferences.Editor oEdit = getSharedPreferences(CONFIG, MODE_PRIVATE).edit();
		for (int i = 0; i < aName.length; i++)
			oEdit.putString(aName[i], aValue[i]);
		oEdit.commit();
	}

	public void showMess(String sMess, boolean bLong) {
		Toast.makeText(this, sMess, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示对话框，确定按钮调用 dialogOk，取消按钮只关闭；按钮文字为空时不显示该按钮
	 */
	public AlertDialog showDialog(String sTitle, String sMess, String sOk, String sCancel, int iLayout) {
		// sOk and sCancel must not be null, because their length decides whether each button
		// exists; iLayout 0 means no custom view.
		AlertDialog.Builder oBuilder = new AlertDialog.Builder(this).setTitle(sTitle).setMessage(sMess);
		if (sOk.length() > 0)
			oBuilder.setPositiveButton(sOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialogOk();
				}
			});
		if (sCancel.length() > 0)
			oBuilder.setNegativeButton(sCancel, null);
		if (iLayout != 0)
			oBuilder.setView(getLayoutInflater().inflate(iLayout, null));
		return oBuilder.show();
	}

	protected void dialogOk() {
	}

	/**
	 * 列表对话框，sItems 以逗号分隔，选中项交给 dialogList
	 */
	public void showListDialog(String sTitle, String sItems) {
		final String[] aItem = sItems.split(",");
		new AlertDialog.Builder(this).setTitle(sTitle)
				.setItems(aItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogList(aItem[which]);
					}
				}).show();
	}

	protected void dialogList(String sSelect) {
	}

	public void saveExtra() {
		SharedPreferences.Editor oEdit = getSharedPreferences(EXTRA, MODE_PRIVATE).edit();
		saveExtraItem(oEdit);
		oEdit.commit();
	}

	public void clearExtra() {
		getSharedPreferences(EXTRA, MODE_PRIVATE).edit().clear().commit();
	}

	protected void saveExtraItem(SharedPreferences.Editor oEdit) {
	}

	protected void loadExtraItem(SharedPreferences oData) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadExtraItem(getSharedPreferences(EXTRA, MODE_PRIVATE));
	}

	/**
	 * openFileOutput 写入的目录
	 */
	public String appPath() {
		return getFilesDir().getAbsolutePath();
	}
}
