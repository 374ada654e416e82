/*
 * Exercises the support chat as a signed-up user: the thread list, sending and receiving in a
 * thread, the main screen's badge, chat pushes and one-directional threads. Screens open from real
 * started intents through open and next, which record each controller in opened so closeAll can
 * destroy it. Server-side events are made through StubServers, for example a dashboard message, a
 * seen mark or a removed message. The tests then poll with waitFor until the views show the
 * change. The chat database is cleared before each test, because it outlives a single test.
 */
package com.zenvevo.mobile.chat;

import static com.zenvevo.AVTMobile.AppTestSupport.texts;
import static com.zenvevo.AVTMobile.AppTestSupport.idle;
import static com.zenvevo.AVTMobile.AppTestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.AppTestSupport;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.firebase.MessagingService;
import com.zenvevo.mobile.db.room.BlueeDatabase;
import com.zenvevo.mobile.network.ThreadsNetworkModule;
import com.zenvevo.mobile.threadsList.ThreadsListActivity;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServers;

/**
 * The support chat used as a signed-up user: the thread list, sending and receiving in a thread,
 * the main screen's badge, and a chat push.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ChatTest {

    private static final String PHONE = "+447700900123";
    /**
     * The first message of the Support thread, as shown in the thread list and in the chat.
     */
    private static final String WELCOME = "Hi! This is AVT Mobile support. Write to us here any time.";

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Set only by openFromPush. The one-directional test uses it to reach the pager of the main
     * screen that the push opened.
     */
    private MainActivity main;

    @Before
    public void signedUpUser() throws Exception {
        AppTestSupport.signedUpWithProfile(PHONE);
        // the database is a process-wide singleton: a new user starts with an empty one
        BlueeDatabase.Companion.getInstance().clearAllTables();
    }

    @After
    public void closeScreens() {
        // closeAll destroys every controller still listed in opened.
        AppTestSupport.closeAll(opened);
    }

    @Test
    public void twoMessagesSentFromTheChatReachTheServerAndShowWithTheirSeenMark() throws Exception {
        MainActivity main = openMain(null);
        main.findViewById(R.id.image_support_chat).performClick();
        ThreadsListActivity list = next(main, ThreadsListActivity.class);
        RecyclerView threads = list.findViewById(R.id.threads_list);
        // The list must show both thread names and the welcome text as a preview.
        waitFor("the threads", () -> texts(threads).containsAll(Arrays.asList("Support", "News", WELCOME)));

        row(threads, "Support").performClick();
        ChatActivity chat = next(list, ChatActivity.class);
        assertEquals("Support", chat.getTitle().toString());
        RecyclerView messages = chat.findViewById(R.id.chat_messages);
        waitFor("the welcome message", () -> texts(messages).contains(WELCOME));

        send(chat, "Hello, my call dropped");
        send(chat, "Can you check it?");
        // The server must hold the two messages in the order they were sent.
        waitFor("both messages on the server", () -> StubServers.userMessagesOf(PHONE, "Support")
                .equals(Arrays.asList("Hello, my call dropped", "Can you check it?")));
        waitFor("both messages in the chat", () -> texts(messages).containsAll(
                Arrays.asList("Hello, my call dropped", "Can you check it?", "Sent")));

        // The seen mark arrives from the server side, and the chat must then show "Seen".
        StubServers.dashboardSeen(PHONE, 0);
        waitFor("the seen mark", () -> texts(messages).contains("Seen"));
    }

    @Test
    public void aReplyRaisesTheBadgeOnTheMainScreenAndShowsInTheChat() throws Exception {
        MainActivity main = openMain(null);
        ImageView icon = main.findViewById(R.id.image_support_chat);
        // Unread welcome messages raise the badge even before any reply. Reading both threads
        // clears it.
        waitFor("the badge of the unread welcome messages", () -> badge(icon));
        readThread(main, "Support", WELCOME);
        readThread(main, "News", "Earn free credit");
        waitFor("no badge once all is read", () -> !badge(icon));

        // A new reply after everything was read must raise the badge again.
        StubServers.dashboardMessage(PHONE, 0, "plain", "We have refunded the call.");
        waitFor("the badge of the reply", () -> badge(icon));
        readThread(main, "Support", "We have refunded the call.");
        waitFor("no badge once the reply is read", () -> !badge(icon));
    }

    @Test
    public void aChatPushOpensItsThread() throws Exception {
        ChatActivity chat = openFromPush("Support", false);
        assertEquals("Support", chat.getTitle().toString());
        waitFor("the thread's messages", () -> texts(chat.findViewById(R.id.chat_messages)).contains(WELCOME));
        // A two-way thread shows its input bar.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_input_bar).getVisibility());
    }

    @Test
    public void aOneDirectionalThreadHasNoInputAndItsButtonOpensTheNamedTab() throws Exception {
        ChatActivity chat = openFromPush("News", true);
        assertEquals(View.GONE, chat.findViewById(R.id.chat_input_bar).getVisibility());
        RecyclerView messages = chat.findViewById(R.id.chat_messages);
        waitFor("the button", () -> texts(messages).contains("Earn free credit"));

        // The pager is put on tab 0 first, so the assertion that it is on tab 2 shows the button
        // moved it.
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        idle();
        row(messages, "Earn free credit").findViewById(R.id.incoming_button).performClick();
        assertTrue(chat.isFinishing());
        // The tap finishes the chat and starts MainActivity. The test delivers that intent to the
        // main screen already open through newIntent.
        Intent back = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        controllerOf(main).newIntent(back);
        idle();
        // Tab 2 is the tab the button names, with "Earn" as the screen title.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Earn", main.getTitle().toString());
    }

    @Test
    public void aButtonMessageWithoutContentShowsAndItsTapKeepsTheChatOpen() throws Exception {
        // An empty button message is followed by a plain one. Waiting for the plain text shows the
        // empty message did not stop the list from loading.
        StubServers.dashboardMessage(PHONE, 0, "button", "");
        StubServers.dashboardMessage(PHONE, 0, "plain", "Sorry, that button was empty.");
        ChatActivity chat = openFromPush("Support", false);
        RecyclerView messages = chat.findViewById(R.id.chat_messages);
        waitFor("the message after it", () -> texts(messages).contains("Sorry, that button was empty."));

        // findViewById returns the first incoming_button in the list, which belongs to the empty
        // button message.
        messages.findViewById(R.id.incoming_button).performClick();
        assertFalse(chat.isFinishing());
    }

    @Test
    public void aMessageRemovedBySupportLeavesTheThreadList() throws Exception {
        MainActivity main = openMain(null);
        long id = StubServers.dashboardMessage(PHONE, 0, "plain", "Sent by mistake");
        main.findViewById(R.id.image_support_chat).performClick();
        // The controller is built directly, instead of through open, so the test can pause and
        // resume the list. It is still added to opened for teardown.
        ActivityController<ThreadsListActivity> list = Robolectric.buildActivity(ThreadsListActivity.class,
                AppTestSupport.waitForStartedActivity(main)).setup();
        opened.add(list);
        RecyclerView threads = list.get().findViewById(R.id.threads_list);
        waitFor("the last message", () -> texts(threads).contains("Sent by mistake"));

        // The message is removed while the list is paused. On resume the list must reload, and the
        // welcome becomes the last message shown.
        list.pause();
        StubServers.removeMessage(id);
        idle();
        list.resume();
        waitFor("the message before it", () -> texts(threads).contains(WELCOME));
        assertFalse(texts(threads).contains("Sent by mistake"));
    }

    // ---- helpers ----

    /** Starts the app as the launcher does for a signed-up user, or as a push's tap does with its extras. */
    private MainActivity openMain(Intent push) throws Exception {
        // A null intent starts the app as the launcher does. A push tap's intent carries its
        // extras to RouterActivity.
        RouterActivity router = open(RouterActivity.class, push);
        return next(router, MainActivity.class);
    }

    /** A push of the CHAT channel for the thread arrives, and the user taps its notification to start the app. */
    private ChatActivity openFromPush(String threadName, boolean oneDirectional) throws Exception {
        // setupService creates the service. onMessageReceived is then called directly with the
        // fields of a chat push.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("avt@fcm.example")
                .addData("push_type", "chat")
                .addData("message", "New message from support")
                .addData("threadId", String.valueOf(StubServers.threadIdOf(PHONE, threadName)))
                .addData("threadName", threadName)
                .addData("oneDirectional", String.valueOf(oneDirectional))
                .build());
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = Shadows.shadowOf(manager).getAllNotifications();
        // Exactly one notification must exist. Its content intent is the one the user's tap would
        // send.
        assertEquals(1, notifications.size());
        Intent tap = Shadows.shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        // The field is set so that tests can reach this main screen later.
        main = openMain(tap);
        return next(main, ChatActivity.class);
    }

    /** Opens the thread from the list, waits for the text, and goes back to the main screen. */
    private void readThread(MainActivity main, String threadName, String text) throws Exception {
        main.findViewById(R.id.image_support_chat).performClick();
        // The list intent is kept, not just the screen, because the cancelled result below must be
        // delivered against this request.
        Intent listIntent = AppTestSupport.waitForStartedActivity(main);
        ThreadsListActivity list = open(ThreadsListActivity.class, listIntent);
        RecyclerView threads = list.findViewById(R.id.threads_list);
        waitFor("the thread " + threadName, () -> texts(threads).contains(threadName));
        row(threads, threadName).performClick();
        ChatActivity chat = next(list, ChatActivity.class);
        waitFor(text, () -> texts(chat.findViewById(R.id.chat_messages)).contains(text));
        // The chat is closed before the list, newest first, as the back button would do.
        close(chat);
        close(list);
        Shadows.shadowOf(main).receiveResult(listIntent, Activity.RESULT_CANCELED, null);
        // the main screen asks the server for new messages again; its answer must land before a later reply's badge
        OkHttpClient client = (OkHttpClient) ThreadsNetworkModule.INSTANCE.getRetrofit().callFactory();
        // The OkHttp dispatcher has no running call left. The short real-time sleep and the idle
        // after it let the answer's callback post to the main looper and run.
        waitFor("the main screen's check for new messages", () -> client.dispatcher().runningCallsCount() == 0);
        Thread.sleep(200);
        idle();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        // Idling after each send makes two quick sends reach the server in order.
        idle();
    }

    private static boolean badge(ImageView icon) {
        // The badge is told apart by the resource the icon's drawable was created from, not by its
        // pixels.
        return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_support_chat_with_badge;
    }

    /** The row of the list that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Only rows attached to the RecyclerView are searched, so a row scrolled out of view is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        return AppTestSupport.next(from, expected, opened);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return AppTestSupport.open(type, intent, opened);
    }

    /**
     * Controllers are matched by the identity of their activity.
     */
    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not opened: " + activity);
    }

    private void close(Activity activity) {
        ActivityController<? extends Activity> controller = controllerOf(activity);
        controller.pause().stop().destroy();
        // The controller is removed after destroying it, so closeAll does not destroy it a second
        // time.
        opened.remove(controller);
        idle();
    }
}
