/*
 * Tests the upload service, the waiting and sent list screens, and server selection in ServerSet.
 * setUp writes a user, a right and a server address into the shared config and puts two XML
 * records in the app's files folder for the service to send and delete. Tests take the service
 * intent that the menu starts, run the service through Robolectric's ServiceController and poll
 * with TestServer.waitFor until the files are gone. The last test uses ServerSet on its own: it
 * checks which address get returns as times and failures are added, and that getTime and setTime
 * carry those times into a new set.
 */
package com.fy8848.expressapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fy8848.expressapp.server.ServerItem;
import com.fy8848.expressapp.server.ServerSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Upload service, waiting list and sent list. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private TestServer FoServer;
    /**
     * This is the preferences file named by BaseActivity.CONFIG, so values written here are the
     * ones the menu and the service read.
     */
    private SharedPreferences FoConfig;
    private File[] FaRecord;

    @Before
    public void setUp() throws Exception {
        FoServer = new TestServer("1.0");
        Context oApp = RuntimeEnvironment.getApplication();
        FoConfig = oApp.getSharedPreferences(BaseActivity.CONFIG, Context.MODE_PRIVATE);
        // commit writes synchronously, so the menu built later in the test already sees these
        // values.
        FoConfig.edit().putString("user", "u001").putString("right", "1").putString("url", "http://update-a.example:8090").commit();
        FaRecord = new File[] { new File(oApp.getFilesDir(), "11010100001001202612170001jdwlj.xml"),
                new File(oApp.getFilesDir(), "11010100001001202612170001jdwld.xml") };
        for (File oFile : FaRecord)
            Files.writeString(oFile.toPath(), "<package>" + oFile.getName() + "</package>");
    }

    @After
    public void tearDown() {
        FoServer.stop();
    }

    /** Opens the menu and runs the upload service it starts. */
    private ServiceController<SendService> startFromMenu() {
        // Building the menu starts the upload service; that intent must carry the stored user.
        MenuActivity oMenu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Intent oStart = shadowOf(oMenu.getApplication()).getNextStartedService();
        assertEquals("u001", oStart.getStringExtra("user"));
        // Runs the service from the menu's intent: create, then onStartCommand with flags 0 and
        // start id 1.
        return Robolectric.buildService(SendService.class, oStart).create().startCommand(0, 1);
    }

    private static ListAdapter list(BaseActivity oScreen) {
        return ((ListView) oScreen.findViewById(R.id.listView1)).getAdapter();
    }

    @Test
    public void serviceSendsWaitingRecordsLogsThemAndTheSentListShowsNewestFirst() throws Exception {
        ServiceController<SendService> oService = startFromMenu();
        // Both records disappear once they have been sent.
        assertTrue(TestServer.waitFor(() -> !FaRecord[0].exists() && !FaRecord[1].exists()));
        oService.destroy();
        for (File oFile : FaRecord)
            assertEquals("<package>" + oFile.getName() + "</package>",
                    Files.readString(new File(FoServer.FoData, "uploads/" + oFile.getName()).toPath()));

        ListAdapter oList = list(Robolectric.buildActivity(SendedActivity.class).setup().get());
        assertEquals(2, oList.getCount());
        Cursor oNewest = (Cursor) oList.getItem(0);
        // The sent list is sorted on column 2: the first row's value must not be smaller than the
        // second's, which puts the newest row first. Column 1 holds a name ending in .xml.
        String sNewest = oNewest.getString(2);
        assertTrue(sNewest.compareTo(((Cursor) oList.getItem(1)).getString(2)) >= 0);
        assertTrue(oNewest.getString(1).endsWith(".xml"));
    }

    @Test
    public void recordsWaitWhileTheServerIsDownAndGoInTheNextRound() throws Exception {
        // The server is stopped before the service starts, so the first upload round fails.
        FoServer.stop();
        ServiceController<SendService> oService = startFromMenu();
        assertTrue(TestServer.waitFor(() -> FoConfig.getString("servertime", "").length() > 0));
        // One server is configured, so the saved servertime holds a single pair recorded for the
        // failed round.
        assertEquals("10000,1", FoConfig.getString("servertime", ""));
        // The records stay on disk for the next round, and the waiting list shows both.
        assertTrue(FaRecord[0].exists() && FaRecord[1].exists());
        ListAdapter oWaiting = list(Robolectric.buildActivity(WillSendActivity.class).setup().get());
        assertEquals(2, oWaiting.getCount());

        // start binds a new free port and resets the proxy property, so the service's next round
        // reaches the server without being restarted.
        FoServer.start();
        assertTrue(TestServer.waitFor(() -> !FaRecord[0].exists() && !FaRecord[1].exists()));
        oService.destroy();
    }

    @Test
    public void emptyListsSaySoAndConfirmingCloses() {
        // With no record files and no sent log, each list screen opens with a notice and closes
        // once the notice is confirmed.
        for (File oFile : FaRecord)
            oFile.delete();
        Class<?>[] aScreen = { WillSendActivity.class, SendedActivity.class };
        String[] aMess = { "没有将要发送的数据", "没有已经发送的数据" };
        for (int i = 0; i < 2; i++) {
            BaseActivity oScreen = (BaseActivity) Robolectric.buildActivity(aScreen[i].asSubclass(BaseActivity.class)).setup().get();
            assertEquals(aMess[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            TestServer.confirm();
            assertTrue(oScreen.isFinishing());
        }
    }

    @Test
    public void serverSetPicksTheFastestAndKeepsTimesBetweenRuns() {
        ServerSet oSet = new ServerSet();
        // Addresses are separated by semicolons; a fresh set returns the first one.
        oSet.load("http://a;http://b");
        ServerItem oFirst = oSet.get();
        assertEquals("http://a", oFirst.getAddress());
        // After a failure on the first address, the second, timed at 200, becomes the pick.
        oFirst.addTime(ServerItem.FAIL_TIME);
        oSet.get().addTime(200);
        assertEquals("http://b", oSet.get().getAddress());

        ServerSet oNext = new ServerSet();
        oNext.load("http://a;http://b");
        // Times copied with getTime and setTime carry that choice into a new set.
        oNext.setTime(oSet.getTime());
        assertEquals("http://b", oNext.get().getAddress());
        // Three failures' worth on the second address makes the first the pick, and getTime then
        // reads 0,0,0,0: the times were brought back to zero.
        oNext.get().addTime(ServerItem.FAIL_TIME * 3);
        ServerItem oWorst = oNext.get();
        assertEquals("http://a", oWorst.getAddress());
        assertEquals("0,0,0,0", oNext.getTime());
        assertSame(oWorst, oNext.get());

        // Starting from zero: the first address takes 5, the next pick takes 6000, and the pick
        // after that takes a failure. The set ends at 10000,1,6000,1 with the second address
        // chosen.
        oWorst.addTime(5);
        oNext.get().addTime(6000);
        oNext.get().addTime(ServerItem.FAIL_TIME);
        assertEquals("10000,1,6000,1", oNext.getTime());
        assertEquals("http://b", oNext.get().getAddress());
    }
}
