/*
 * Drives PostActivity and DeliverActivity through their field checks and confirmed sends, then
 * parses the XML records they write into the files directory. It also covers the photo slots, ID
 * card capture, barcode scan, city picker, GPS with geocoded address, the two camera screens and
 * the scanner. Pictures pass through photo.jpg and scan.jpg in external storage: answer leaves the
 * picture a started screen would write and hands back its result. authorize stores the ids that
 * begin every record name, and native graphics mode gives real bitmap sizes and pixels.
 */
package com.fy8848.expressapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fy8848.expressapp.camera.CameraActivity;
import com.fy8848.expressapp.camera.CertCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/** Take-in and delivery records with their photos, camera screens, ID card, scan, city and location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {
    /**
     * A valid number: the weighted sum is 167, 167 % 11 = 2, and the check character is X.
     */
    private static final String ID_NO = "11010519491231002X";
    /**
     * Today's date as yyyyMMdd, the date part of every record id.
     */
    private String FsDay;

    /** The device's geocoder backend: one address for any position. */
    @Implements(Geocoder.class)
    public static class AddressShadow {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double fLatitude, double fLongitude, int iMax) {
            Address oAddress = new Address(Locale.CHINA);
            oAddress.setAddressLine(0, "中国北京市东城区东华门大街1号");
            return Collections.singletonList(oAddress);
        }
    }

    @Before
    public void authorize() {
        FsDay = ProcUnit.formatDate(new java.util.Date(), "yyyyMMdd");
        // spot 11010100001 and userorder 001 form the first 14 characters of each record id;
        // clearing them leads to the ID error.
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.CONFIG, Context.MODE_PRIVATE).edit()
                .putString("spot", "11010100001").putString("userorder", "001").putString("user", "u001").commit();
    }

    private static File external(String sName) {
        return new File(Environment.getExternalStorageDirectory(), sName);
    }

    /**
     * PNG is lossless, so the blue background reads back unchanged and only drawn text differs in
     * the pixel checks.
     */
    private static void writePicture(String sName, Bitmap oBmp) throws Exception {
        try (FileOutputStream oOut = new FileOutputStream(external(sName))) {
            oBmp.compress(Bitmap.CompressFormat.PNG, 100, oOut);
        }
    }

    /**
     * The picture is solid blue, so anything drawn onto it shows up as non-blue pixels.
     */
    private static Bitmap picture(int iWidth, int iHeight) {
        Bitmap oBmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        oBmp.eraseColor(Color.BLUE);
        return oBmp;
    }

    private static void set(Activity oAct, int iId, String sText) {
        ((EditText) oAct.findViewById(iId)).setText(sText);
    }

    private static String text(Activity oAct, int iId) {
        return ((EditText) oAct.findViewById(iId)).getText().toString();
    }

    private static Bitmap shown(Activity oAct, int iId) {
        return ((BitmapDrawable) ((ImageView) oAct.findViewById(iId)).getDrawable()).getBitmap();
    }

    /** Clicks iId, lets the started screen leave oPhoto in photo.jpg and hands its result back. */
    private static Intent answer(Activity oAct, int iId, Intent oData, Bitmap oPhoto) throws Exception {
        // The click comes first so the screen is started. The picture is then left as that screen
        // would leave it, and the started intent is returned so callers can check which screen was
        // asked for.
        oAct.findViewById(iId).performClick();
        if (oPhoto != null)
            writePicture("photo.jpg", oPhoto);
        Intent oStarted = shadowOf(oAct).getNextStartedActivityForResult().intent;
        shadowOf(oAct).receiveResult(oStarted, Activity.RESULT_OK, oData);
        return oStarted;
    }

    private static Element record(Activity oAct, String sFile) throws Exception {
        File oFile = new File(((BaseActivity) oAct).appPath(), sFile);
        // Asserting existence first names the missing file instead of failing inside the parser.
        assertTrue(sFile, oFile.exists());
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(oFile).getDocumentElement();
    }

    private static String tag(Element oRecord, String sTag) {
        return oRecord.getElementsByTagName(sTag).item(0).getTextContent();
    }

    private static void sendExpecting(Activity oAct, int iButton, String sMess) {
        // Each invalid form must produce exactly this toast as the latest one.
        oAct.findViewById(iButton).performClick();
        assertEquals(sMess, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takeInChecksEachFieldBeforeAskingToConfirm() {
        // Each step fixes the field behind the last toast and expects the next message, so the
        // message order follows the order of the checks.
        PostActivity oPost = Robolectric.buildActivity(PostActivity.class).setup().get();
        sendExpecting(oPost, R.id.ivsendone, "请输入正确的物品名称");
        set(oPost, R.id.editText1, "1234567890123456789012345678901");
        // A 31-character name is rejected just like an empty one.
        sendExpecting(oPost, R.id.ivsendone, "请输入正确的物品名称");
        set(oPost, R.id.editText1, "衣服");
        set(oPost, R.id.editText5, "110105194912310021");
        sendExpecting(oPost, R.id.ivsendone, "请输入正确的身份证号码");
        ((Spinner) oPost.findViewById(R.id.spcerttype)).setSelection(2);
        set(oPost, R.id.editText5, "");
        // Spinner position 2 switches the number check to the household-register message, and here
        // the number is empty.
        sendExpecting(oPost, R.id.ivsendone, "请输入正确的户口簿号码");
        ((Spinner) oPost.findViewById(R.id.spcerttype)).setSelection(0);
        set(oPost, R.id.editText5, ID_NO);
        sendExpecting(oPost, R.id.ivsendone, "请输入运单编号！");
        set(oPost, R.id.editText6, "YT0099");
        sendExpecting(oPost, R.id.ivsendone, "寄件人联系电话错误");
        set(oPost, R.id.etfromtel, "1381234567a");
        sendExpecting(oPost, R.id.ivsendone, "寄件人联系电话错误");
        set(oPost, R.id.etfromtel, "13812345678");
        sendExpecting(oPost, R.id.ivsendone, "请输入寄件地址！");
        set(oPost, R.id.editText7, "东城区1号");
        sendExpecting(oPost, R.id.ivsendone, "请输入发往城市！");
        set(oPost, R.id.etcity, "310100-上海市");
        set(oPost, R.id.ettotel, "021-123");
        sendExpecting(oPost, R.id.ivsendone, "收件人联系电话位数或格式错误");
        // No confirmation dialog appears while any check fails.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        set(oPost, R.id.ettotel, "021-12345678");
        oPost.findViewById(R.id.ivsendone).performClick();
        assertEquals("收寄快递数据将要上传，是否确定？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is written until the dialog is confirmed.
        assertEquals(0, new File(oPost.appPath()).list().length);
    }

    /**
     * These are the fields each send needs besides the waybill number and address; those two carry
     * over from the earlier record.
     */
    private static void fillPost(PostActivity oPost, String sName) {
        set(oPost, R.id.editText1, sName);
        set(oPost, R.id.editText5, ID_NO);
        set(oPost, R.id.etfromtel, "13812345678");
        set(oPost, R.id.etcity, "310100-上海市");
    }

    @Test
    @Config(shadows = AddressShadow.class)
    public void takeInWritesRecordsWithPhotosLocationAndFollowingIds() throws Exception {
        // The GPS fix is simulated before the screen is built, and idling the main looper delivers
        // it along with the geocoded address.
        Location oPos = new Location(LocationManager.GPS_PROVIDER);
        oPos.setLongitude(116.4);
        oPos.setLatitude(39.9);
        LocationManager oManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(oManager).simulateLocation(oPos);
        ActivityController<PostActivity> oScreen = Robolectric.buildActivity(PostActivity.class).setup();
        PostActivity oPost = oScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("北京市东城区东华门大街1号", text(oPost, R.id.editText7));

        fillPost(oPost, "衣服");
        set(oPost, R.id.editText6, "YT0099");
        // Without syscamera, the photo slot opens CameraActivity, and the 1600x1200 picture is
        // shown scaled to 640x480.
        assertEquals(CameraActivity.class.getName(), answer(oPost, R.id.imageView3, null, picture(1600, 1200)).getComponent().getClassName());
        assertEquals(640, shown(oPost, R.id.imageView4).getWidth());
        oPost.findViewById(R.id.imageView8).performClick();
        // imageView8 turns the photo so that 640x480 becomes 480 wide; photo.jpg has already been
        // removed by then.
        assertEquals(480, shown(oPost, R.id.imageView4).getWidth());
        assertFalse(external("photo.jpg").exists());

        // ivsendmore writes the record and keeps the screen open for the next one.
        oPost.findViewById(R.id.ivsendmore).performClick();
        TestServer.confirm();
        // The record id is spot 11010100001, userorder 001, yyyyMMdd and sequence 0001, 26
        // characters in all. With jdwlj.xml the name has 35, a length SendService sends.
        String sFirst = "11010100001001" + FsDay + "0001";
        Element oRecord = record(oPost, sFirst + "jdwlj.xml");
        // The record element carries 26 child nodes, and ifid is A01 followed by the spot.
        assertEquals(26, ((Element) oRecord.getElementsByTagName("ylcs_jdwlj").item(0)).getChildNodes().getLength());
        assertEquals("A0111010100001", tag(oRecord, "ifid"));
        assertEquals("衣服", tag(oRecord, "wpmc"));
        assertEquals("YT0099", tag(oRecord, "ydh"));
        // Only the code parts are stored: 11 from the certificate type list and 310100 from
        // 310100-上海市.
        assertEquals("11", tag(oRecord, "zjlx"));
        assertEquals("310100", tag(oRecord, "fwcs"));
        assertEquals("116.4", tag(oRecord, "jd"));
        assertEquals("39.9", tag(oRecord, "wd"));
        // A plain click stores 0 in kyqk, and a long click stores 1.
        assertEquals("0", tag(oRecord, "kyqk"));
        // No certificate photo was taken, so sfzzp is empty, while the goods photo is stored as
        // base64 text.
        assertEquals("", tag(oRecord, "sfzzp"));
        assertTrue(tag(oRecord, "wpzp").length() > 100);
        // postid keeps the last id, so the next record continues at 0002.
        assertEquals(sFirst, oPost.readConfig("postid"));
        assertFalse(oPost.isFinishing());
        // The waybill number has been stepped by stringInc and the goods name cleared.
        assertEquals("YT0100", text(oPost, R.id.editText6));
        assertEquals("", text(oPost, R.id.editText1));

        fillPost(oPost, "书");
        oPost.findViewById(R.id.ivsendone).performLongClick();
        TestServer.confirm();
        oRecord = record(oPost, "11010100001001" + FsDay + "0002jdwlj.xml");
        assertEquals("1", tag(oRecord, "kyqk"));
        assertEquals("YT0100", tag(oRecord, "ydh"));

        fillPost(oPost, "鞋");
        // ivsendone writes the third record and then closes the screen.
        oPost.findViewById(R.id.ivsendone).performClick();
        TestServer.confirm();
        assertEquals("0", tag(record(oPost, "11010100001001" + FsDay + "0003jdwlj.xml"), "kyqk"));
        assertTrue(oPost.isFinishing());

        // Once the screen is destroyed, GPS positions no longer reach it.
        oScreen.pause().stop().destroy();
        oPos.setLongitude(117.2);
        shadowOf(oManager).simulateLocation(oPos);
        shadowOf(Looper.getMainLooper()).idle();
        // FsPosition holds the longitude and latitude joined by a comma, the same values written
        // to jd and wd.
        assertEquals("116.4,39.9", oPost.FsPosition);
    }

    @Test
    public void takeInBeforeAuthorizationShowsTheIdErrorAndWritesNothing() {
        // Without spot, userorder and user, the confirmed send stops at the ID error dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.CONFIG, Context.MODE_PRIVATE).edit().clear().commit();
        PostActivity oPost = Robolectric.buildActivity(PostActivity.class).setup().get();
        fillPost(oPost, "衣服");
        set(oPost, R.id.editText6, "YT0099");
        set(oPost, R.id.editText7, "东城区1号");
        oPost.findViewById(R.id.ivsendone).performClick();
        TestServer.confirm();
        assertEquals("ID错误，请检查是否进行授权操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new File(oPost.appPath()).list().length);
    }

    @Test
    public void photoSlotsIdCardScanAndCityChoiceFillTheForm() throws Exception {
        PostActivity oPost = Robolectric.buildActivity(PostActivity.class).setup().get();
        // The certificate scan returns the number in the "no" extra, and its 800x500 photo is
        // shown at full width.
        Intent oCert = answer(oPost, R.id.btncertnoscan, new Intent().putExtra("no", ID_NO), picture(800, 500));
        assertEquals(CertCaptureActivity.class.getName(), oCert.getComponent().getClassName());
        assertEquals(ID_NO, text(oPost, R.id.editText5));
        assertEquals(800, shown(oPost, R.id.imageView2).getWidth());
        answer(oPost, R.id.imageView1, null, picture(1600, 1200));
        Bitmap oCertPhoto = shown(oPost, R.id.imageView2);
        assertEquals(640, oCertPhoto.getWidth());
        boolean bNumber = false;
        for (int x = 4; x < 200; x++)
            bNumber |= oCertPhoto.getPixel(x, 460) != Color.BLUE;
        assertTrue("number written on the certificate photo", bNumber);

        answer(oPost, R.id.imageView5, null, picture(800, 500));
        // This slot keeps an 800-pixel-wide picture at 800, and imageView9 turns it to 500 wide.
        assertEquals(800, shown(oPost, R.id.imageView6).getWidth());
        oPost.findViewById(R.id.imageView9).performClick();
        assertEquals(500, shown(oPost, R.id.imageView6).getWidth());

        // With syscamera set to 1, the slot starts the system camera intent instead of
        // CameraActivity.
        oPost.writeConfig("syscamera", "1");
        oPost.findViewById(R.id.imageView1).performClick();
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(oPost).getNextStartedActivityForResult().intent.getAction());

        // The scanner leaves no photo, so none is given; its "code" extra fills the waybill field.
        Intent oScan = answer(oPost, R.id.btnpostscan, new Intent().putExtra("code", "YT123456"), null);
        assertEquals(CaptureActivity.class.getName(), oScan.getComponent().getClassName());
        assertEquals("YT123456", text(oPost, R.id.editText6));

        oPost.findViewById(R.id.btncity).performClick();
        AlertDialog oProvince = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("110000-北京市", oProvince.getListView().getAdapter().getItem(0));
        // Picking the eleventh province opens its city list after a short delay on the main
        // looper, which idleFor lets through.
        shadowOf(oProvince).clickOnItem(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog oCity = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("330100-杭州市", oCity.getListView().getAdapter().getItem(0));
        shadowOf(oCity).clickOnItem(1);
        // The full code-name entry lands in the city field.
        assertEquals("330200-宁波市", text(oPost, R.id.etcity));
    }

    @Test
    public void deliverySignedBySelfChecksTheIdAndByProxyDoesNot() throws Exception {
        // Signing in person needs a valid ID number; once rdother is checked, the number is no
        // longer checked.
        DeliverActivity oDeliver = Robolectric.buildActivity(DeliverActivity.class).setup().get();
        set(oDeliver, R.id.editText1, "123");
        sendExpecting(oDeliver, R.id.buttonok, "请输入正确的身份证号码");
        ((RadioButton) oDeliver.findViewById(R.id.rdother)).setChecked(true);
        sendExpecting(oDeliver, R.id.buttonok, "请输入运单编号！");
        set(oDeliver, R.id.editText2, "YT0001");
        set(oDeliver, R.id.etfromtel, "1381234567a");
        // Phone messages are the party prefix plus the checkTelNo reason; the sender phone is then
        // emptied, which checkTelNo accepts.
        sendExpecting(oDeliver, R.id.buttonok, "寄件人联系电话只能包含数字");
        set(oDeliver, R.id.etfromtel, "");
        set(oDeliver, R.id.ettelephone, "12345");
        sendExpecting(oDeliver, R.id.buttonok, "收件人联系电话位数或格式错误");
        set(oDeliver, R.id.ettelephone, "13912345678");
        oDeliver.findViewById(R.id.buttonok).performClick();
        TestServer.confirm();
        String sFirst = "11010100001001" + FsDay + "0001";
        Element oRecord = record(oDeliver, sFirst + "jdwld.xml");
        // Delivery records end in jdwld.xml and carry 17 child nodes, and one send finishes the
        // screen.
        assertEquals(17, ((Element) oRecord.getElementsByTagName("ylcs_jdwld").item(0)).getChildNodes().getLength());
        assertEquals("代收", tag(oRecord, "tdlx"));
        assertEquals("13912345678", tag(oRecord, "lxdh"));
        assertEquals(sFirst, oDeliver.readConfig("deliverid"));
        assertTrue(oDeliver.isFinishing());

        // A new screen still continues at 0002, because deliverid is kept in the shared config.
        oDeliver = Robolectric.buildActivity(DeliverActivity.class).setup().get();
        set(oDeliver, R.id.editText1, ID_NO);
        set(oDeliver, R.id.editText2, "YT0002");
        // A long click stores 1 in kyqk here too.
        oDeliver.findViewById(R.id.buttonok).performLongClick();
        TestServer.confirm();
        oRecord = record(oDeliver, "11010100001001" + FsDay + "0002jdwld.xml");
        assertEquals("本人签收", tag(oRecord, "tdlx"));
        assertEquals(ID_NO, tag(oRecord, "sjrsfz"));
        assertEquals("1", tag(oRecord, "kyqk"));
    }

    /**
     * Robolectric's fake surface holder does not report creation by itself, so each registered
     * callback is called to hand the camera screen its holder.
     */
    private static <T extends CameraActivity> T capture(Class<T> oClass, int iSurface) {
        T oCamera = Robolectric.buildActivity(oClass).setup().get();
        SurfaceView oSurface = oCamera.findViewById(iSurface);
        for (SurfaceHolder.Callback oCallback : shadowOf(oSurface).getFakeSurfaceHolder().getCallbacks())
            oCallback.surfaceCreated(oSurface.getHolder());
        return oCamera;
    }

    @Test
    public void cameraScreensWritePhotoAndCertCaptureReturnsTheNumber() {
        CameraActivity oCamera = capture(CameraActivity.class, R.id.surfaceView1);
        oCamera.findViewById(R.id.ivtake).performClick();
        // The shadow camera runs the picture callback during the click, so photo.jpg, the result
        // and finish all follow at once.
        assertTrue(external("photo.jpg").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(oCamera).getResultCode());
        assertTrue(oCamera.isFinishing());

        // Deleting the photo first makes its reappearance prove that the certificate screen wrote
        // it.
        external("photo.jpg").delete();
        CertCaptureActivity oCert = capture(CertCaptureActivity.class, R.id.surfaceView2);
        set(oCert, R.id.editText1, ID_NO);
        oCert.findViewById(R.id.ivtake).performClick();
        assertTrue(external("photo.jpg").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(oCert).getResultCode());
        assertEquals(ID_NO, shadowOf(oCert).getResultIntent().getStringExtra("no"));
    }

    @Test
    public void scannerDecodesTheBarcodeInScanJpgAndCancelsWithoutOne() throws Exception {
        // A 200x200 QR code is drawn pixel by pixel in black and white, then saved as scan.jpg.
        BitMatrix oMatrix = new QRCodeWriter().encode("YT9876543210", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap oCode = picture(200, 200);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                oCode.setPixel(x, y, oMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
        writePicture("scan.jpg", oCode);
        CaptureActivity oScan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(oScan).getResultCode());
        assertEquals("YT9876543210", shadowOf(oScan).getResultIntent().getStringExtra("code"));

        // A blank picture holds no code, so the scanner cancels without a result intent.
        writePicture("scan.jpg", picture(200, 200));
        oScan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oScan).getResultCode());
        assertNull(shadowOf(oScan).getResultIntent());
        assertNotNull(oScan);
    }
}
