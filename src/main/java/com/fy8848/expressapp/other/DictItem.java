/*
 * Describes one data field. setValue checks text against the type code FiType and the FfMin/FfMax
 * bounds before storing it in FsValue, and addXml then writes the stored value as one XML element
 * named FsXmlName. A rejected value leaves FsValue unchanged.
 */
package com.fy8848.expressapp.other;

import android.app.Activity;

import org.xmlpull.v1.XmlSerializer;

public class DictItem {
    public String FsName="" ;
    public String FsField="";
    public String FsXmlName ="";
    public int FiType=1;
    public int FiSubType=0;
    public double FfMax=0;
    public double FfMin=0;
    public boolean FbEnable=true;
    public String FsValue="";
    public DictItem(){};
    public void ini(Activity oForm){
       if(FbEnable==false){

       }
    }

    //校验并保存数据，返回错误信息，成功时返回空串
    public String setValue(String sValue){
        String sErr="";
        try {
            int iData=0;
            double fData=0;
            // Type codes other than 1, 2, 6, 8 and 9 are stored without any check.
            switch (FiType) {
                case 1:
                    iData=Integer.parseInt(sValue,10);
                    // Equal bounds, such as the default 0 and 0, turn the range check off; with
                    // FfMin 1 and FfMax 10, "12" returns the over-maximum message.
                    if (FfMax != FfMin) {
                        if (iData > FfMax) return FsName + "超过最大值";
                        if (iData < FfMin) return FsName + "小于最小值";
                    }
                    break;
                case 2:
                    fData=Double.parseDouble(sValue);
                    if (FfMax != FfMin) {
                        if (fData > FfMax) return FsName + "超过最大值";
                        if (fData < FfMin) return FsName + "小于最小值";
                    }
                    break;
                case 6:
                case 8:
                case 9:
                    // Length bounds always apply to these types: with FfMax left at 0, any
                    // non-empty value is rejected.
                    if (sValue.length() > FfMax) return FsName + "的长度 超过最大值";//FfMax值为长度值
                    if (sValue.length() < FfMin) {
                        String sTail;
                        if(sValue.equals(""))
                            sTail="不能为空";
                        else sTail="的长度不够";
                        return FsName + sTail;
                    }
                    break;
            }
            FsValue=sValue;
        } catch (Exception E) {
           // A parse failure, such as "abc" for type 1, returns the exception's own message
           // instead of a message naming the field.
           sErr=E.getMessage();
        }
        return sErr;
    }

    /**
     * A null serializer is ignored; a serializer error is passed on to the caller.
     */
    public void addXml(XmlSerializer oXml){
        if(oXml!=null) {
            try {
                oXml.startTag(null, FsXmlName);
                if(FiType==9) oXml.attribute(null,"type","base64");//类型9按base64的格式传送
                oXml.text(FsValue);
                oXml.endTag(null, FsXmlName);
            }catch (Exception e){
                // The element name becomes the exception message, so the failing field can be
                // identified.
                throw new IllegalStateException(FsXmlName, e);
            }
        }
    }

}
