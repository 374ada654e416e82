/*
 * Runs the account-settings task through NewAsyncTaskManager and checks which status the test,
 * registered as its listener, receives. The cases are a good PIN, a wrong PIN, a closed port, a
 * silent port and no network. A fresh instance per test means status and expiredMessage start
 * null, and runAndWait polls until one of them is set. The server address is changed through the
 * avt.server system property. Setup logs in with the StubServers running, and teardown unregisters
 * the listener before stopping them.
 */
package com.zenvevo.AVTMobile.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.AppTestSupport;
import com.zenvevo.AVTMobile.asyncTasks.AsyncTaskStatusListener;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountSettingsTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.time.Duration;

import stubserver.StubServers;

/** The account API client and the task framework: each outcome reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest implements AsyncTaskStatusListener {
    private static final String PHONE = "+4915123456789";

    /**
     * Set by onAsyncTaskFinished. It stays null when the task ends by the session-expired path
     * instead.
     */
    private Integer status;
    private String expiredMessage;

    @Before
    public void logIn() throws Exception {
        StubServers.start();
        AppTestSupport.logIn(PHONE);
        // The listener is registered before any task runs and removed in stop, so no later test's
        // task reaches this instance.
        NewAsyncTaskManager.getInstance().addAsyncTaskStatusListener(this);
    }

    @After
    public void stop() {
        NewAsyncTaskManager.getInstance().removeAsyncTaskStatusListener(this);
        StubServers.stop();
    }

    @Override
    public void onAsyncTaskFinished(AvtTask asyncTaskName, JSONObject response, int status) {
        this.status = status;
    }

    @Override
    public void onSessionExpired(AvtTask asyncTaskName, String message) {
        expiredMessage = message;
    }

    private void runAndWait() throws InterruptedException {
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountSettingsTask());
        // Polls for up to 200 rounds of 50 ms, about 10 seconds of real time. The main looper is
        // idled each round so that listener callbacks posted to it run.
        for (int i = 0; i < 200 && status == null && expiredMessage == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theRightPinReturnsTheAccountsData() throws Exception {
        // The client is called directly with the right PIN before the task runs, so a failure is
        // seen in the raw answer first.
        JSONObject info = APIDigestClient.getInstance().getAccountInfo("udp");
        assertTrue(info.toString(), info.has("result"));
        runAndWait();
        assertEquals(Integer.valueOf(AvtAsyncTask.STAT_SUCCESSFUL), status);
    }

    @Test
    public void aWrongPinEndsInTheSessionExpiredPath() throws Exception {
        App.getInstance().getPreferences().setPinCode("0000");
        // The digests are dropped so the next request authenticates with the wrong PIN.
        AvtHttpDigestAuth.getInstance().resetDigests();
        runAndWait();
        assertTrue(expiredMessage != null);
        // A session that expires never calls onAsyncTaskFinished.
        assertEquals(null, status);
    }

    @Test
    public void anUnreachableServerIsAnError() throws Exception {
        // A free port is bound and then closed at once, so the connection is refused and the task
        // reports STAT_ERROR, not a timeout.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("avt.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        runAndWait();
        assertEquals(Integer.valueOf(AvtAsyncTask.STAT_ERROR), status);
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() throws Exception {
        // The socket stays bound but never accepts or answers, so the request waits. Moving the
        // looper by the task's own timeout brings STAT_TIMEOUT.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("avt.server", "http://127.0.0.1:" + silent.getLocalPort());
            NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountSettingsTask());
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AvtTask.GET_ACCOUNT_SETTINGS.getTimeOutMilis()));
            assertEquals(Integer.valueOf(AvtAsyncTask.STAT_TIMEOUT), status);
        }
    }

    @Test
    public void withoutNetworkTheTaskReportsOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the task report offline without sending a request.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        runAndWait();
        assertEquals(Integer.valueOf(AvtAsyncTask.STAT_OFFLINE), status);
    }
}
