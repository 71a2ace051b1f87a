/*
 * Collects one shipment record from form fields and up to three photos, checks it, and after the
 * user confirms writes it as an XML file in app-private storage ready for upload. Click handlers
 * set FiCaptureType or FiListType before calling the capture, card-read, scan and list-dialog
 * helpers. The callbacks (procBitmap, onReadCert, onScanSucc, dialogList, onLocation) read those
 * fields to send each result to the right field or image. Sending runs saveData for checks, then a
 * confirmation dialog, then dialogOk with FiDialogType 0, which builds the file, stores the ID
 * under "postid" and either finishes or resets the form through readyNext.
 */
package com.fy8848.expressapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fy8848.expressapp.other.CityCode;

import java.io.FileOutputStream;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * 发件的录入
 */
public class PostActivity extends GetImageActivity {
    /**
     * Bitmaps for the three photo slots; each stays null until a capture or card read fills it,
     * and dialogOk encodes all three slots whether filled or not.
     */
    protected Bitmap FoCertPhoto = null;
    protected Bitmap FoPostPhoto = null;
    protected Bitmap FoPostNoPhoto = null;
    /**
     * Photo slot selector: 0 certificate, 1 item, 2 waybill; procBitmap and photoRotate branch on
     * it, and onPause/onResume keep it in config.
     */
    protected int FiCaptureType = 0;
    /**
     * Step of the two-level city picker: 0 while a province is being chosen, 1 while a city is
     * being chosen; dialogList advances it.
     */
    protected int FiListType = 0;
    /**
     * Province picked in the first step, kept so the delayed runnable in dialogList can look up
     * its cities.
     */
    protected String FsSelectData = "";
    /**
     * When true, a successful send resets the form through readyNext instead of finishing the
     * activity.
     */
    protected boolean FbBatch = false;
    /**
     * Position text from onLocation; dialogOk splits it on commas into the jd and wd tags.
     */
    protected String FsPosition = "";

    protected EditText FoName = null;
    protected EditText FoNumber = null;
    protected EditText FoWeight = null;
    protected EditText FoMark = null;
    protected EditText FoCert = null;
    protected EditText FoPostNo = null;
    protected EditText FoAddress = null;
    protected EditText FoFromMan = null;
    protected EditText FoFromAddress = null;
    protected EditText FoFromTel = null;
    protected EditText FoToMan = null;
    protected EditText FoToAddress = null;
    protected EditText FoToTel = null;
    protected EditText FoToCity = null;
    protected Spinner FoCertType = null;
    /**
     * Source of the province list and of each province's cities for the picker.
     */
    protected CityCode FoCity = null;
    /**
     * Set true only by a long press on the single-send button; dialogOk writes it as "1" or "0" in
     * the kyqk tag.
     */
    protected boolean FbAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        FoCity = new CityCode(this, R.array.district);

        ImageView oPhoto = null;
        // Shared by the photo, card-read and city buttons; each case sets FiCaptureType or
        // FiListType first because the later callback reads that field to decide where its result
        // goes.
        View.OnClickListener oClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                case R.id.btncertnoscan:
                    FiCaptureType = 0;
                    // Key "11" uses the card reader, whose onReadCert fills both number and photo;
                    // any other certificate type falls back to a camera photo routed to slot 0.
                    if(ProcUnit.keyValue(FoCertType.getSelectedItem().toString()).compareTo("11") == 0) {
                        saveExtra();
                        readCert();
                    } else {
                        photoCapture();
                        saveExtra();
                    }

                    break;
                case R.id.imageView1:
                    // 证件照
                    FiCaptureType = 0;
                    saveExtra();
                    photoCapture();
                    break;
                case R.id.imageView3:
                    // 寄递物品照
                    FiCaptureType = 1;
                    saveExtra();
                    photoCapture();
                    break;
                case R.id.imageView5:
                    // 运单号照
                    FiCaptureType = 2;
                    photoCapture();
                    saveExtra();
                    break;
                case R.id.btncity:
                    // 城市按钮
                    FiListType = 0;
                    showListDialog("请选择省份", FoCity.getProvince());
                    break;
                }
            }
        };

        // 证件照
        oPhoto = findViewById(R.id.imageView1);
        oPhoto.setOnClickListener(oClick);

        // 寄递物品照
        oPhoto = findViewById(R.id.imageView3);
        oPhoto.setOnClickListener(oClick);

        // 运单号照
        oPhoto = findViewById(R.id.imageView5);
        oPhoto.setOnClickListener(oClick);

        // 读卡
        oPhoto = findViewById(R.id.btncertnoscan);
        oPhoto.setOnClickListener(oClick);

        // 城市
        oPhoto = findViewById(R.id.btncity);
        oPhoto.setOnClickListener(oClick);

        // Rotate buttons only choose the slot; photoRotate then does nothing if that slot has no
        // photo yet.
        View.OnClickListener oClick1 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                case R.id.imageView7:
                    FiCaptureType = 0;
                    break;
                case R.id.imageView8:
                    FiCaptureType = 1;
                    break;
                case R.id.imageView9:
                    FiCaptureType = 2;
                    break;
                }

                photoRotate();
            }
        };

        // 证件照旋转
        oPhoto = findViewById(R.id.imageView7);
        oPhoto.setOnClickListener(oClick1);

        // 寄递物品照
        oPhoto = findViewById(R.id.imageView8);
        oPhoto.setOnClickListener(oClick1);

        // 运单号照
        oPhoto = findViewById(R.id.imageView9);
        oPhoto.setOnClickListener(oClick1);

        // The two send buttons differ only in FbBatch; both clear FbAlert so a previous long press
        // does not carry over.
        View.OnClickListener oClick2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(view.getId()) {
                case R.id.ivback:
                    // 退出
                    finish();
                    clearExtra();
                    break;
                case R.id.ivsendone:
                    FbAlert = false;
                    FbBatch = false;
                    saveData();
                    clearExtra();
                    break;
                case R.id.ivsendmore:
                    FbAlert = false;
                    FbBatch = true;
                    saveData();
                    clearExtra();
                    break;
                }
            }
        };

        // 扫描
        oPhoto = findViewById(R.id.btnpostscan);
        oPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveExtra();
                readScan();
            }
        });

        // 返回
        oPhoto = findViewById(R.id.ivback);
        oPhoto.setOnClickListener(oClick2);
        // 发送
        oPhoto = findViewById(R.id.ivsendone);
        oPhoto.setOnClickListener(oClick2);
        // Long press sends with FbAlert true; returning true consumes the event so the normal
        // click handler does not also run saveData.
        oPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FbAlert = true;
                FbBatch = false;
                saveData();
                clearExtra();
                return true;
            }
        });
        // 连续发送
        oPhoto = findViewById(R.id.ivsendmore);
        oPhoto.setOnClickListener(oClick2);

        // Labels not used on this form are hidden; the null checks let the code run with layouts
        // that lack them.
        TextView oText = findViewById(R.id.textView3);
        if(oText != null)
            oText.setVisibility(View.GONE);

        oText = findViewById(R.id.textView4);
        if(oText != null)
            oText.setVisibility(View.GONE);

        oText = findViewById(R.id.textView5);
        if(oText != null)
            oText.setVisibility(View.GONE);

        FoName = findViewById(R.id.editText1);
        FoNumber = findViewById(R.id.editText2);
        FoWeight = findViewById(R.id.editText3);
        FoMark = findViewById(R.id.editText4);
        FoCert = findViewById(R.id.editText5);
        FoPostNo = findViewById(R.id.editText6);
        FoAddress = findViewById(R.id.editText7);

        // Hidden here, though readyNext still resets their text.
        if(FoNumber != null)
            FoNumber.setVisibility(View.GONE);

        if(FoWeight != null)
            FoWeight.setVisibility(View.GONE);

        if(FoMark != null)
            FoMark.setVisibility(View.GONE);

        FoFromMan = findViewById(R.id.etfromman);
        FoFromAddress = findViewById(R.id.etfromaddress);
        FoFromTel = findViewById(R.id.etfromtel);
        FoToMan = findViewById(R.id.ettoman);
        FoToAddress = findViewById(R.id.ettoaddress);
        FoToTel = findViewById(R.id.ettotel);
        FoToCity = findViewById(R.id.etcity);
        FoCertType = findViewById(R.id.spcerttype);

        // Results arrive through onLocation, which fills the sender address and FsPosition.
        startLocation();
    }

    // 扫描成功
    @Override
    protected void onScanSucc(String sCode) {
        // An empty scan result leaves the current waybill number unchanged.
        if(sCode.length() > 0) {
            FoPostNo.setText(sCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post, menu);
        return true;
    }

    // 对图片进行处理 压缩
    @Override
    protected void procBitmap(Bitmap oBmp) {
        ImageView oPhoto = null;
        // The slot comes from FiCaptureType as set by the click that started the capture; only the
        // certificate path also passes FoCert. A value outside 0 to 2 drops the bitmap.
        switch (FiCaptureType) {
        case 0:
            FoCertPhoto = ProcUnit.certPhoto(oBmp, FoCert);
            oPhoto = findViewById(R.id.imageView2);
            oPhoto.setImageBitmap(FoCertPhoto);
            break;
        case 1:
            FoPostPhoto = ProcUnit.postPhoto(oBmp);
            oPhoto = findViewById(R.id.imageView4);
            oPhoto.setImageBitmap(FoPostPhoto);
            break;
        case 2:
            FoPostNoPhoto = ProcUnit.postNoPhoto(oBmp);
            oPhoto = findViewById(R.id.imageView6);
            oPhoto.setImageBitmap(FoPostNoPhoto);
            break;
        }
    }

    // 保存数据发送
    protected void saveData() {
        // Checks run in a fixed order and stop at the first failure with a message; only when all
        // pass does the confirmation dialog open, and its OK leads to dialogOk.
        try {
            // 物品名称
            String sText = FoName.getText().toString();
            // Item name must be 1 to 30 characters; a 31-character name shows the message and
            // returns.
            if(sText.length() == 0 || sText.length() > 30) {
                showMess("请输入正确的物品名称", true);
                return;
            }

            String sType = FoCertType.getSelectedItem().toString();
            // 证件号码
            if(ProcUnit.keyValue(sType).compareTo("11") != 0) {
                if(FoCert.getText().toString().length() == 0) {
                    showMess("请输入正确的" + ProcUnit.keyShow(sType) + "号码", true);
                    return;
                }
            } else {
                // 身份证号
                if(!ProcUnit.checkCertNo(FoCert.getText().toString())) {
                    showMess("请输入正确的身份证号码", true);
                    return;
                }
            }
            // 运单号
            if(FoPostNo.getText().toString().length() == 0) {
                showMess("请输入运单编号！", true);
                return;
            }

            // FiVersion adds version-specific checks: version 0 checks sender phone, address and
            // city, version 2 requires both phones, and any other value skips this block.
            switch(FiVersion) {
            case 0:
                // 寄件人联系电话
                String sTmp = FoFromTel.getText().toString();
                // A non-empty result from checkTelNo is treated as an error, and an empty number
                // is also rejected here.
                if(ProcUnit.checkTelNo(sTmp).length() > 0 || sTmp.length() == 0) {
                    showMess("寄件人联系电话错误", true);
                    return;
                }

                // 地址
                if(FoAddress.getText().toString().length() == 0) {
                    showMess("请输入寄件地址！", true);
                    return;
                }

                // 城市
                if(FoToCity.getText().toString().length() == 0) {
                    showMess("请输入发往城市！", true);
                    return;
                }

                break;
            case 2:
                // 寄件人联系电话
                if(FoFromTel.getText().toString().length() == 0) {
                    showMess("请输入寄件人联系电话！", true);
                    return;
                }

                // 收件人联系电话
                if(FoToTel.getText().toString().length() == 0) {
                    showMess("请输入收件人联系电话！", true);
                    return;
                }
                break;
            }

            // Receiver phone runs through checkTelNo for every version, and its returned text is
            // appended to the message.
            sText = ProcUnit.checkTelNo(FoToTel.getText().toString());
            if(sText.length() > 0) {
                showMess("收件人联系电话" + sText, true);
                return;
            }

            // FiDialogType 0 tells dialogOk that OK on this dialog means write the record.
            FiDialogType = 0;
            // 发送数据前做一个确认窗口
            showDialog("确认信息", "收寄快递数据将要上传，是否确定？", "确定", "取消", 0);
        } catch(Exception oErr) {
            showMess("发送错误：" + oErr.getMessage(), true);
        }
    }

    // 确认功能
    @Override
    protected void dialogOk() {
        try {
            switch(FiDialogType) {
            case 0:
                // 发送数据
                // 获取新的记录ID
                String sID = getDataID("postid");
                // 检查ID
                if(sID.length() != 26 && sID.length() != 29) {
                    FiDialogType = 1;
                    showDialog("错误", "ID错误，请检查是否进行授权操作", "确定", "", 0);
                    break;
                }

                // 生成数据文件
                String sFile = sID + "jdwlj.xml";

                // One 12-digit minute-precision stamp feeds both receivetime and the jjsj tag.
                String sTime = ProcUnit.formatDate(new Date(), "yyyyMMddHHmm");

                FileOutputStream oFile = openFileOutput(sFile, Context.MODE_PRIVATE);
                XmlSerializer oXml = Xml.newSerializer();
                oXml.setOutput(oFile, "UTF-8");
                oXml.startDocument("UTF-8", true);
                oXml.startTag(null, "package");
                oXml.attribute(null, "operatetype", "");
                oXml.attribute(null, "ver", "");
                oXml.attribute(null, "sendtime", "");
                oXml.attribute(null, "receivetime", sTime);
                oXml.attribute(null, "validatecode", "");

                oXml.startTag(null, "ylcs_jdwlj");
                oXml.attribute(null, "pk", "JWID");
                oXml.attribute(null, "pkvalue", sID);
                // aTag, aValue and aType are parallel arrays of 26 entries: tag i is written with
                // value i, and aType i equal to 1 adds type="base64".
                String[] aTag = {"jwid", "ifid", "wpmc", "wptz", "wpsl", "wpzl", "ydh", "jjsj",
                                 "jjrsfz", "jjdz", "kdygh", "remark", "sfzzp", "wpzp", "ydzp",
                                 "jd", "wd", "kyqk", // 17
                                 "jjrxm", "jjrdz", "jjrdh", "sjrxm", "sjrdz", "sjrdh", "zjlx", "fwcs"};
                // Every value starts empty, so slots never assigned below (wptz, wpsl, wpzl,
                // remark) and slots 18 and 19 when their views are missing are written as empty
                // elements.
                String[] aValue = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                                   "", "", "", "", "", "", "", ""};
                int[] aType = new int[26];
                // 发往城市放在fwcs里

                aType[12] = 1;
                aType[13] = 1;
                aType[14] = 1;

                aValue[0] = sID;

                // 邮政站点编号
                String sSpot = readConfig("spot");
                // An 11-character spot value gets the "A01" prefix; any other length, empty
                // included, is used as is.
                if(sSpot.length() == 11) {
                    aValue[1] = "A01" + sSpot;
                } else {
                    aValue[1] = sSpot;
                }

                aValue[2] = FoName.getText().toString();

                // 运单号
                aValue[6] = FoPostNo.getText().toString();
                aValue[7] = sTime;
                // 证件号码
                aValue[8] = FoCert.getText().toString();

                // 寄件地址
                aValue[9] = FoAddress.getText().toString();

                // 快递员工号
                aValue[10] = readConfig("user");

                // 证件照
                aValue[12] = ProcUnit.photoToBase64(FoCertPhoto, 40);

                // 物品照
                aValue[13] = ProcUnit.photoToBase64(FoPostPhoto, 40);

                // 运单照
                aValue[14] = ProcUnit.photoToBase64(FoPostNoPhoto, 40);

                // 位置
                String[] aData = FsPosition.split(",");
                if(aData.length > 0) {
                    aValue[15] = aData[0];
                } else {
                    aValue[15] = "";
                }
                if(aData.length > 1) {
                    aValue[16] = aData[1];
                } else {
                    aValue[16] = "";
                }

                if(FbAlert) {
                    aValue[17] = "1";
                } else {
                    aValue[17] = "0";
                }

                // 寄件人
                if(FoFromMan != null)
                    aValue[18] = FoFromMan.getText().toString();
                // 寄件人地址
                if(FoFromAddress != null)
                    aValue[19] = FoFromAddress.getText().toString();
                // 寄件人电话
                aValue[20] = FoFromTel.getText().toString();
                // 收件人
                aValue[21] = FoToMan.getText().toString();
                // 收件人地址
                aValue[22] = FoToAddress.getText().toString();
                // 收件人电话
                aValue[23] = FoToTel.getText().toString();
                // 证件类型
                aValue[24] = ProcUnit.keyValue(FoCertType.getSelectedItem().toString());

                // The city tag holds the key of the city text, not the text itself.
                aValue[25] = ProcUnit.keyValue(FoToCity.getText().toString());

                for(int i = 0; i < aTag.length; i++) {
                    oXml.startTag(null, aTag[i]);
                    if(aType[i] == 1) {
                        oXml.attribute(null, "type", "base64");
                    }
                    oXml.text(aValue[i]);
                    oXml.endTag(null, aTag[i]);
                }
                oXml.endTag(null, "ylcs_jdwlj");
                oXml.endTag(null, "package");

                oXml.endDocument();

                // endDocument closes open tags and flushes the serializer before the stream itself
                // is flushed and closed.
                oFile.flush();
                oFile.close();

                // 保存最后编号
                writeConfig("postid", sID);

                showMess("数据已经提交，准备上传", true);

                // Single send ends the activity; batch send keeps it open for the next item.
                if(!FbBatch) {
                    // 退出操作
                    finish();
                } else {
                    // 准备下一个发送
                    readyNext();
                }
                break;
            }
        } catch(Exception oErr) {
            // Any exception, file writing included, is shown in a dialog with its message.
            showDialog("错误", oErr.getMessage(), "", "", 0);
        }
    }

    // 准备下一个收件
    protected void readyNext() {
        // Clears per-item fields only; certificate type, certificate number, sender address
        // FoAddress and the certificate photo are kept.
        if(FoName != null)
            FoName.setText("");
        if(FoNumber != null)
            FoNumber.setText("1");
        if(FoWeight != null)
            FoWeight.setText("");
        if(FoMark != null)
            FoMark.setText("");

        if(FoPostNo != null)
            FoPostNo.setText(ProcUnit.stringInc(FoPostNo.getText().toString()));
        if(FoFromMan != null)
            FoFromMan.setText("");
        if(FoFromAddress != null)
            FoFromAddress.setText("");
        if(FoFromTel != null)
            FoFromTel.setText("");
        if(FoToMan != null)
            FoToMan.setText("");
        if(FoToAddress != null)
            FoToAddress.setText("");
        if(FoToTel != null)
            FoToTel.setText("");
        if(FoToCity != null)
            FoToCity.setText("");

        // 照片
        FoPostPhoto = null;
        FoPostNoPhoto = null;

        ImageView oPhoto = null;
        // 物品照片
        oPhoto = findViewById(R.id.imageView4);
        Bitmap oBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.postphoto);
        // decodeResource can return null, and the view lookup may fail, so both are checked before
        // use.
        if(oBmp != null && oPhoto != null) {
            oPhoto.setImageBitmap(oBmp);
        }

        // 运单照片
        oPhoto = findViewById(R.id.imageView6);
        oBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.postnophoto);
        if(oBmp != null && oPhoto != null) {
            oPhoto.setImageBitmap(oBmp);
        }
    }

    // 保存要增加的内容
    @Override
    protected void saveExtraItem(SharedPreferences.Editor oEdit) {
    }

    // 读取
    @Override
    protected void loadExtraItem(SharedPreferences oData) {
    }

    // 照片旋转
    protected void photoRotate() {
        // Each tap turns the chosen slot by -90 degrees and stores the result back, so four taps
        // return to the start.
        ImageView oPhoto = null;

        switch(FiCaptureType) {
        case 0:
            // 证件照
            if(FoCertPhoto != null) {
                FoCertPhoto = ProcUnit.rotatePhoto(FoCertPhoto, -90);
                oPhoto = findViewById(R.id.imageView2);
                oPhoto.setImageBitmap(FoCertPhoto);
            }
            break;
        case 1:
            // 物品照片
            if(FoPostPhoto != null) {
                FoPostPhoto = ProcUnit.rotatePhoto(FoPostPhoto, -90);
                oPhoto = findViewById(R.id.imageView4);
                oPhoto.setImageBitmap(FoPostPhoto);
            }
            break;
        case 2:
            // 运单照片
            if(FoPostNoPhoto != null) {
                FoPostNoPhoto = ProcUnit.rotatePhoto(FoPostNoPhoto, -90);
                oPhoto = findViewById(R.id.imageView6);
                oPhoto.setImageBitmap(FoPostNoPhoto);
            }
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved so the chosen slot survives the pause while the camera or reader is in front.
        writeConfig("capturetype", Integer.toString(FiCaptureType));
    }

    @Override
    public void onResume() {
        super.onResume();

        String sType = readConfig("capturetype");
        // An empty or unparsable value keeps the current FiCaptureType.
        if(sType.length() > 0) {
            try {
                FiCaptureType = Integer.parseInt(sType);
            } catch(Exception oErr) {

            }
        }
    }

    // 定位信息
    @Override
    public void onLocation(String sAddress, String sDetail) {
        // A leading "中国" is cut, so "中国X" shows as "X"; any other address is shown unchanged.
        if(FoAddress != null && sAddress.length() > 0) {
            // 在这里要去掉中国两个字
            if(sAddress.substring(0, 2).compareTo("中国") == 0) {
                FoAddress.setText(sAddress.substring(2));
            } else {
                FoAddress.setText(sAddress);
            }
        }

        // Replaced on every fix, even when the address is empty.
        FsPosition = sDetail;
    }

    // 身份证识别调用的函数
    @Override
    public void onReadCert(String sNo, Bitmap oCert) {
        // Card-read photos go straight into slot 0 without passing through procBitmap.
        FoCert.setText(sNo);
        FoCertPhoto = oCert;
        ImageView oPhoto = null;
        oPhoto = findViewById(R.id.imageView2);
        oPhoto.setImageBitmap(FoCertPhoto);
    }

    // 对话框中的列表
    @Override
    protected void dialogList(String sSelect) {
        switch(FiListType) {
        case 0:
            // Set to 1 before the lookup, so the next list selection is taken as a city until the
            // city button resets it.
            FiListType = 1;
            // 省份
            FsSelectData = sSelect;
            String sTmp = FoCity.getCity(sSelect);
            // A province with no city list is written straight into the city field.
            if(sTmp.length() == 0) {
                if(FoToCity != null)
                    FoToCity.setText(sSelect);
            } else {
                // The city list opens 100 ms later from a Handler rather than inside this
                // callback.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showListDialog("请选择城市", FoCity.getCity(FsSelectData));
                    }
                }, 100);
            }
            break;
        case 1:
            // Second step: the chosen city fills the destination field; FiListType stays 1 until
            // the city button resets it.
            if(FoToCity != null)
                FoToCity.setText(sSelect);
            break;
        }
    }
}
