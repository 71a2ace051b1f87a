/*
 * Drives the app's screens under Robolectric against a local HTTP server that is started before
 * each test and stopped after it. The tests cover login, the main menu's buttons and exit,
 * password change and the settings screen. Each test builds activities directly, types into fields
 * and clicks buttons, then reads toasts, dialogs and the next started activity from Robolectric's
 * shadows. Values stored through one activity's writeConfig are read back by another activity in
 * the same test, so the screens share one config store.
 */
package com.fy8848.expressapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, main menu, password change and settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Replaced in setUp before every test, so each test gets its own data folder and port;
     * tearDown stops it after the test.
     */
    private TestServer FoServer;

    @Before
    public void setUp() throws Exception {
        FoServer = new TestServer("1.0");
    }

    @After
    public void tearDown() {
        FoServer.stop();
    }

    /**
     * Builds a new MainActivity through create, start and resume, types sPass into the password
     * box and presses login. The caller inspects the outcome, as in started(login("secret")).
     */
    private static MainActivity login(String sPass) {
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) oMain.findViewById(R.id.editText2)).setText(sPass);
        oMain.findViewById(R.id.loginbtn).performClick();
        return oMain;
    }

    /**
     * Takes the next intent off the activity's started-activity queue, so each call consumes one
     * launch. It returns null when nothing was started, which is how a refused login is asserted.
     */
    private static String started(BaseActivity oAct) {
        Intent oNext = shadowOf(oAct).getNextStartedActivity();
        return oNext == null ? null : oNext.getComponent().getClassName();
    }

    @Test
    public void launcherShowsVersionZeroTextsAndLetsAnyoneInWithoutPassword() {
        // No password has been stored yet, so an empty entry is accepted and the menu opens.
        MainActivity oMain = login("");
        assertEquals("甲地客户单位", ((TextView) oMain.findViewById(R.id.tvother)).getText().toString());
        assertEquals("示例企业 @2016  版权所有", ((TextView) oMain.findViewById(R.id.tvcompany)).getText().toString());
        assertEquals(MenuActivity.class.getName(), started(oMain));
    }

    @Test
    public void storedPasswordMustMatchAndFourthWrongTryCloses() {
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stored form is the MD5 digest, and login("secret") below passes against it.
        oMain.writeConfig("password", ProcUnit.md5("secret"));
        // Four wrong tries: each one shows the error toast, and only the fourth finishes the
        // activity, because i == 4 expects isFinishing to be true just then.
        for (int i = 1; i <= 4; i++) {
            ((EditText) oMain.findViewById(R.id.editText2)).setText("wrong");
            oMain.findViewById(R.id.loginbtn).performClick();
            assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
            assertEquals(i == 4, oMain.isFinishing());
        }
        assertNull(started(oMain));
        // A fresh MainActivity with the right password reaches the menu, so the stored hash
        // outlives the first activity.
        assertEquals(MenuActivity.class.getName(), started(login("secret")));
    }

    @Test
    public void menuButtonsOpenTheirScreensAndExitAsksThenStopsUpload() {
        MenuActivity oMenu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Parallel arrays: button i must open aScreen[i]. Both the settings button and the user
        // button lead to SysConfigActivity.
        int[] aButton = { R.id.ivset, R.id.ivuser, R.id.ivright, R.id.ivpass, R.id.ivwill, R.id.ivsend, R.id.ivpost, R.id.ivdeliver };
        Class<?>[] aScreen = { SysConfigActivity.class, SysConfigActivity.class, RightActivity.class, ModiPassActivity.class,
                WillSendActivity.class, SendedActivity.class, PostActivity.class, DeliverActivity.class };
        for (int i = 0; i < aButton.length; i++) {
            // started() consumes the launch, so each round checks only the screen its own click
            // opened.
            oMenu.findViewById(aButton[i]).performClick();
            assertEquals(aScreen[i].getName(), started(oMenu));
        }
        // Close asks for confirmation first. The menu keeps running until the positive button is
        // pressed through TestServer.confirm.
        oMenu.findViewById(R.id.ivclose).performClick();
        AlertDialog oAsk = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("将要退出系统，是否确定？", shadowOf(oAsk).getMessage().toString());
        assertFalse(oMenu.isFinishing());
        TestServer.confirm();
        assertTrue(oMenu.isFinishing());
        // Drains the stopped-service queue and keeps the last entry, which must be the upload
        // service.
        Intent oStopped = null;
        for (Intent oNext; (oNext = shadowOf(oMenu.getApplication()).getNextStoppedService()) != null;)
            oStopped = oNext;
        assertEquals(SendService.class.getName(), oStopped.getComponent().getClassName());
    }

    @Test
    public void passwordChangeChecksEntriesAndOldPasswordThenStoresMd5() {
        ModiPassActivity oPass = Robolectric.buildActivity(ModiPassActivity.class).setup().get();
        // The old password is stored as a hash before the three fields are filled.
        oPass.writeConfig("password", ProcUnit.md5("old"));
        EditText oOld = oPass.findViewById(R.id.editText1);
        EditText oNew = oPass.findViewById(R.id.editText2);
        EditText oConfirm = oPass.findViewById(R.id.editText3);
        oOld.setText("old");
        oNew.setText("new1");
        oConfirm.setText("new2");
        // The old entry is right, but the new and confirm entries differ, so only the mismatch can
        // be reported.
        oPass.findViewById(R.id.buttonok).performClick();
        assertEquals("两次输入的密码不同，请重新输入！", ShadowToast.getTextOfLatestToast());
        oConfirm.setText("new1");
        // The confirm entry now matches, but the old entry is wrong.
        oOld.setText("bad");
        oPass.findViewById(R.id.buttonok).performClick();
        assertEquals("输入的原用密码错误，请重新输入！", ShadowToast.getTextOfLatestToast());
        oOld.setText("old");
        // All three entries are valid; saving still waits on a confirmation dialog.
        oPass.findViewById(R.id.buttonok).performClick();
        TestServer.confirm();
        assertTrue(oPass.isFinishing());
        assertEquals(ProcUnit.md5("new1"), oPass.readConfig("password"));
        // The old password no longer logs in and the new one does, so the change reached the
        // shared store.
        assertNull(started(login("old")));
        assertEquals(MenuActivity.class.getName(), started(login("new1")));
    }

    @Test
    public void settingsShowStoredUserStationAndCameraChoice() {
        MainActivity oMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Writes the six keys through MainActivity; SysConfigActivity then reads them from the
        // same store when it is created.
        oMain.writeConfig(new String[] { "user", "username", "userorder", "spot", "spotname", "syscamera" },
                new String[] { "u001", "张三", "001", "11010100001", "东城站", "1" });
        SysConfigActivity oSet = Robolectric.buildActivity(SysConfigActivity.class).setup().get();
        assertEquals("u001", ((EditText) oSet.findViewById(R.id.editText2)).getText().toString());
        // Each label shows a fixed prefix followed by the stored value.
        assertEquals("员工姓名：张三", ((TextView) oSet.findViewById(R.id.textView4)).getText().toString());
        assertEquals("快递员编号：001", ((TextView) oSet.findViewById(R.id.textView5)).getText().toString());
        assertEquals("站点编号：11010100001", ((TextView) oSet.findViewById(R.id.textView6)).getText().toString());
        assertEquals("站点名称：东城站", ((TextView) oSet.findViewById(R.id.textView7)).getText().toString());
        // A syscamera value of "1" shows as a checked box.
        assertTrue(((CheckBox) oSet.findViewById(R.id.checkBox1)).isChecked());
    }
}
