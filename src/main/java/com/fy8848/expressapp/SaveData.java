/*
 * Holds the name of a private SharedPreferences file, using "expressTmp" when given an empty name.
 * load opens that file and splits its "name" entry on commas.
 */
package com.fy8848.expressapp;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SaveData {

	protected String FsName = "";
	protected boolean FbSave = false;
	protected ArrayList<String> FoData = new ArrayList<String>();
	protected ArrayList<String> FoName = new ArrayList<String>();
	
	public SaveData(String sName) {
		FsName  = sName;
		if (FsName.length() == 0) {
			FsName = "expressTmp";
		}
	}
	
	public void load(Activity oAct) {
		SharedPreferences oSP = oAct.getSharedPreferences(FsName, Activity.MODE_PRIVATE);
		String sName = oSP.getString("name", "");
		String [] aRet = sName.split(",");
	}
	
	public void save() {
		
	}
	
	public String getValue(String sName) {
		return "";
	}
	
	public void setValue(String sName, String sValue) {
	}
}
