/*
 * Loads "key-value" pairs from an Android string-array resource into two parallel lists and
 * answers queries over six-character keys, returning matches as comma-joined "key-value" text.
 * Keys ending in "0000" form the top level, and getCity lists the second-level keys under a given
 * top-level prefix.
 */
package com.fy8848.expressapp.other;

import android.content.Context;

import java.util.ArrayList;

public class CityCode {
    protected ArrayList<String> FoKey=new ArrayList<String>();
    protected ArrayList<String> FoValue=new ArrayList<String>();
    public CityCode(Context oCon,int iRes){
        String[] aData=oCon.getResources().getStringArray(iRes);
        for(int i=0;i<aData.length;i++){
            int iPos=aData[i].indexOf("-");
            // Entries with no dash, or a dash at index 0, are skipped, so both lists always stay
            // the same length.
            if(iPos>0){
                String sKey= aData[i].substring(0,iPos);
                String sValue=aData[i].substring(iPos+1);
                FoKey.add(sKey);
                FoValue.add(sValue);
            }
        }
    }
    public String getProvince(){
        StringBuilder oStr=new StringBuilder();
        for(int i=0;i<FoKey.size();i++)
         if(FoKey.get(i).substring(2,6).compareTo("0000")==0) {
            if(oStr.length()>0) oStr.append(",");
             oStr.append(FoKey.get(i)+"-"+FoValue.get(i));
         }
        return oStr.toString();
    }
    public String getCity(String sPro){
        if(sPro.length()<2) return "";
        String sTmp=sPro.substring(0, 2);
        StringBuilder oStr=new StringBuilder();
         for(int i=0;i<FoKey.size();i++)
             if(FoKey.get(i).substring(0, 2).compareTo(sTmp)==0 ){
                 // With prefix "12", key "120100" matches, while "120000" (top level) and "120101"
                 // are excluded.
                 if(FoKey.get(i).substring(4,6).compareTo("00")==0 && FoKey.get(i).substring(2,6).compareTo("0000")!=0) {
                     if(oStr.length()>0) oStr.append(",");
                     oStr.append(FoKey.get(i)+"-"+FoValue.get(i));
                 }
             }
         return oStr.toString();
    }
}
