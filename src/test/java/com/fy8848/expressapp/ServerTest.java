/*
 * Checks the app's exchanges with the local HTTP server: the version check that the menu runs when
 * it starts and again from its update button, and the authorization screen that sends a code and
 * stores the user and station fields it gets back. Each test creates its own TestServer with the
 * version it needs, and tearDown stops it, so every test must assign FoServer. Replies are handled
 * off the main thread, so the tests poll with TestServer.waitFor, which runs the main looper
 * between checks, and press dialog buttons with TestServer.confirm.
 */
package com.fy8848.expressapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Version check and authorization against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Set inside each test rather than in a setup method, because the served version differs per
     * test.
     */
    private TestServer FoServer;

    @After
    public void tearDown() {
        FoServer.stop();
    }

    private static String message(AlertDialog oDialog) {
        return shadowOf(oDialog).getMessage().toString();
    }

    /** The newest wait dialog ("授权", layout dialog_wait) that was shown. */
    private static Dialog waitDialog() {
        // Scans every dialog shown so far and keeps the last one with the wait title, so a later
        // wait dialog replaces an earlier one. The result is null if none matched.
        Dialog oWait = null;
        for (Dialog oDialog : ShadowDialog.getShownDialogs())
            if ("授权".equals(shadowOf(oDialog).getTitle().toString()))
                oWait = oDialog;
        return oWait;
    }

    @Test
    public void versionCheckIsSilentWhenCurrentAndTellsOnTheUpdateButton() throws Exception {
        FoServer = new TestServer("1.0");
        MenuActivity oMenu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The served version equals the installed one, so waitFor polls its whole ten seconds (200
        // rounds of 50 ms) and finds no dialog: the automatic check stays silent.
        assertFalse(TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Pressing the update button repeats the check, and this time the result is reported even
        // though nothing is newer.
        oMenu.findViewById(R.id.ivupdate).performClick();
        assertTrue(TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("已经是最新版本", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void newerVersionIsOfferedAndOpensTheBrowserOnTheApk() throws Exception {
        // 1.10 is newer than the installed 1.9; the device has no stock browser, only another viewer.
        FoServer = new TestServer("1.10");
        Application oApp = RuntimeEnvironment.getApplication();
        // The installed version is 1.9 and the served version is 1.10. The test passes only if the
        // two are compared by numeric parts; compared as text, 1.10 would sort below 1.9.
        shadowOf(oApp.getPackageManager()).getInternalMutablePackageInfo(oApp.getPackageName()).versionName = "1.9";
        // With activity checking on, starting an intent that nothing resolves throws. The test
        // therefore registers a viewer activity for http VIEW intents.
        shadowOf(oApp).checkActivities(true);
        ComponentName oViewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter oFilter = new IntentFilter(Intent.ACTION_VIEW);
        oFilter.addCategory(Intent.CATEGORY_DEFAULT);
        oFilter.addDataScheme("http");
        shadowOf(oApp.getPackageManager()).addActivityIfNotPresent(oViewer);
        shadowOf(oApp.getPackageManager()).addIntentFilterForActivity(oViewer, oFilter);
        MenuActivity oMenu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertTrue(TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("检测到新版本，是否更新", message(ShadowAlertDialog.getLatestAlertDialog()));
        // Confirming the offer starts a VIEW intent on the APK address, which is taken from the
        // server address.
        TestServer.confirm();
        Intent oBrowse = shadowOf(oMenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, oBrowse.getAction());
        assertEquals("http://update-a.example:8090/expressApp.apk", oBrowse.getDataString());
    }

    /**
     * Clicks the rights button, builds RightActivity from the intent the menu started, enters
     * sCode and presses OK. It consumes that started intent, and the caller then confirms or reads
     * the toast.
     */
    private RightActivity openRight(MenuActivity oMenu, String sCode) {
        oMenu.findViewById(R.id.ivright).performClick();
        RightActivity oRight = Robolectric.buildActivity(RightActivity.class,
                shadowOf(oMenu).getNextStartedActivity()).setup().get();
        ((EditText) oRight.findViewById(R.id.editText1)).setText(sCode);
        oRight.findViewById(R.id.buttonok).performClick();
        return oRight;
    }

    @Test
    public void authorizationStoresTheSixFieldsAndRestartsUpload() throws Exception {
        FoServer = new TestServer("1.0");
        MenuActivity oMenu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        openRight(oMenu, "A1B2C3");
        // A 6-character code is rejected on the screen with a toast about the required 10
        // characters.
        assertEquals("请输入10位的认证码！", ShadowToast.getTextOfLatestToast());

        RightActivity oRight = openRight(oMenu, "A1B2C3D4E5");
        // A well-formed code first asks for confirmation before it is sent.
        TestServer.confirm();
        assertTrue(TestServer.waitFor(oRight::isFinishing));
        assertEquals("成功获取授权", ShadowToast.getTextOfLatestToast());
        assertFalse(waitDialog().isShowing());
        // The six stored keys must equal, in order, the fields after the code in rights.txt.
        String[] aValue = new String[6];
        oMenu.readConfig(new String[] { "right", "user", "username", "userorder", "spot", "spotname" }, aValue);
        assertEquals("1,u001,张三,001,11010100001,东城站", String.join(",", aValue));

        // Clears earlier service starts, so the next one seen is the restart caused by the result.
        shadowOf(oMenu.getApplication()).clearStartedServices();
        // Hands RightActivity's result code and intent back to the menu as onActivityResult would.
        // The menu then starts the upload service with the new user and the server address.
        shadowOf(oMenu).receiveResult(shadowOf(oMenu).getNextStartedActivityForResult().intent,
                shadowOf(oRight).getResultCode(), shadowOf(oRight).getResultIntent());
        Intent oUpload = shadowOf(oMenu.getApplication()).getNextStartedService();
        assertEquals(SendService.class.getName(), oUpload.getComponent().getClassName());
        assertEquals("u001", oUpload.getStringExtra("user"));
        assertEquals("http://update-a.example:8090", oUpload.getStringExtra("url"));
    }

    @Test
    public void unknownCodeShowsTheServersReasonAndNoServerShowsTheError() throws Exception {
        FoServer = new TestServer("1.0");
        MenuActivity oMenu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // A 10-character code that rights.txt does not contain.
        RightActivity oRight = openRight(oMenu, "ZZZZZZZZZZ");
        TestServer.confirm();
        // Waits for the dialog titled 密码, which carries the reason the server sent.
        assertTrue(TestServer.waitFor(() -> "密码".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog oReason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("认证码无效", message(oReason));
        assertFalse(waitDialog().isShowing());
        // A refused code stores nothing, so right stays empty.
        assertEquals("", oRight.readConfig("right"));

        // With the server stopped, the same code is sent again and the connection fails.
        FoServer.stop();
        oRight.findViewById(R.id.buttonok).performClick();
        TestServer.confirm();
        // The identity check ensures this is a new dialog and not the earlier reason.
        assertTrue(TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != oReason
                && "密码".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Only checks that some error text is shown, because the exception's message is not fixed.
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).length() > 0);
        assertFalse(waitDialog().isShowing());
        // The screen stays open with RESULT_CANCELED, so the user can try again.
        assertFalse(oRight.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(oRight).getResultCode());
    }
}
