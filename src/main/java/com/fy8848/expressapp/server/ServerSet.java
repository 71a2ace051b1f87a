/*
 * Keeps a list of ServerItem entries built from a ';'-separated string and picks the one with the
 * lowest getTime value. setTime restores timing state from text holding two comma-separated values
 * per item, and getTime joins each item's getStr output with commas.
 */
package com.fy8848.expressapp.server;

import java.util.ArrayList;

public class ServerSet {
    protected ArrayList<ServerItem> FaItem =new ArrayList<ServerItem>();
    public void load(String sServer){
        String[] aServer=sServer.split(";");
        FaItem.clear();
        for(int i=0;i<aServer.length;i++)
            FaItem.add(new ServerItem(aServer[i]));
    }
    protected void reset(){
        int iLen= FaItem.size();
        for(int i=0;i<iLen;i++) FaItem.get(i).reset();
    }
    public ServerItem get(){
        int iLen= FaItem.size();
        int iSel=0;
        if(iLen>0){
            double fMin= FaItem.get(0).getTime();
            for(int i=1;i<iLen;i++)
                if(FaItem.get(i).getTime()<fMin){
                    iSel=i;
                    fMin= FaItem.get(i).getTime();
                }
            // When even the best item is at or above FAIL_TIME, every item is reset, but the item
            // chosen before the reset is still returned.
            if(fMin>=ServerItem.FAIL_TIME ) reset();
            return FaItem.get(iSel);
        }
        // Reached only when the list is empty, for example before load or after loading ";".
        return null;
    }
    public void setTime(String sTime){
        String[] aTime=sTime.split(",");
        // A count mismatch, such as three values for two items, leaves all times unchanged.
        if(aTime.length!= FaItem.size()*2) return ;
        int iLen= FaItem.size();
        for(int i=0;i<iLen;i++)
            FaItem.get(i).setTime(aTime[i*2],aTime[i*2+1]);
    }
    public String getTime(){
        int iLen= FaItem.size();
        StringBuilder oStr=new StringBuilder();
        if(iLen>0) oStr.append(FaItem.get(0).getStr());
        for(int i=1;i<iLen;i++)  oStr.append(","+FaItem.get(i).getStr());
        return oStr.toString();
    }
    public int size(){
      return FaItem.size();
    }
}
