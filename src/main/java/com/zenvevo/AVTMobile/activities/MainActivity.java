/*
 * Runs the app's main tabbed screen and the background connections it keeps open while it exists.
 * onCreate builds the toolbar, the ViewPager tabs and the support chat icon. It then connects the
 * shared socket, whose listeners update the local chat tables and the icon's badge, registers a
 * contacts observer and a connectivity receiver, and configures and starts the phone SDK. The
 * badge is set both by the hasNewMessage request and by the socket's showIndicator event. Ad
 * integrators load once startup or account tasks report success, and then receive this screen's
 * resume and pause calls. onAttachedToWindow handles first installs and upgrades, and onDestroy
 * undoes the registrations made in onCreate.
 */
package com.zenvevo.AVTMobile.activities;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CallsFragment;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.FreeCreditVendorsEntity;
import com.zenvevo.AVTMobile.FreeCreditsFragment;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.freeMinutes.InviteFriendActivity;
import com.zenvevo.AVTMobile.account.payments.BuyCreditActivity;
import com.zenvevo.AVTMobile.account.payments.GooglePaymentHelper;
import com.zenvevo.AVTMobile.account.plans.RetrofitCalls;
import com.zenvevo.AVTMobile.account.topUp.TopUpFragment;
import com.zenvevo.AVTMobile.adsIntegrator.AdsIntegratorFactory;
import com.zenvevo.AVTMobile.adsIntegrator.BaseAdsIntegrator;
import com.zenvevo.AVTMobile.asyncTasks.AvtAsyncTask;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.UpdateContactIdsInRecentTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.FreshInstallTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountSettingsTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetServiceInfoTask;
import com.zenvevo.AVTMobile.asyncTasks.tasks.PrivateStartupTasks;
import com.zenvevo.AVTMobile.call.KeypadActivity;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.contacts.ContactQueryHelper;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.firebase.MessagingService;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.AVTMobile.receivers.ConnectionChangeReceiver;
import com.zenvevo.AVTMobile.recents.RecentsNameCache;
import com.zenvevo.AVTMobile.slidingTabs.SlidingTabLayout;
import com.zenvevo.AVTMobile.slidingTabs.TabPageChangeListener;
import com.zenvevo.AVTMobile.utils.AreaCodesGroup;
import com.zenvevo.AVTMobile.utils.CountryRates;
import com.zenvevo.AVTMobile.utils.RateThisApp;
import com.zenvevo.AVTMobile.utils.ServerUrl;
import com.zenvevo.AVTMobile.utils.SocketManager;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageCache;
import com.zenvevo.mobile.api.ChatApi;
import com.zenvevo.mobile.chat.ChatActivity;
import com.zenvevo.mobile.classes.WebActivity;
import com.zenvevo.mobile.db.room.BlueeDatabase;
import com.zenvevo.mobile.db.room.dao.ChatItemDao;
import com.zenvevo.mobile.db.room.dao.LastSeenMessageDao;
import com.zenvevo.mobile.model.AppChannelParam;
import com.zenvevo.mobile.model.ChannelKt;
import com.zenvevo.mobile.model.ChatItem;
import com.zenvevo.mobile.model.HasNewMessageResponse;
import com.zenvevo.mobile.model.LastSeenMessage;
import com.zenvevo.mobile.model.LastSeenMessageSocketResponse;
import com.zenvevo.mobile.model.MessageRemovedSocketResponse;
import com.zenvevo.mobile.model.ShowIndicator;
import com.zenvevo.mobile.model.WebChannelParam;
import com.zenvevo.mobile.network.ThreadsNetworkModule;
import com.zenvevo.mobile.slidingTabs.ViewPagerAdapter;
import com.zenvevo.mobile.threadsList.ThreadsListActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.utils.codec.Codec;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements OnInitializeListener so the phone SDK reports its initialization outcome to
 * onInitializeState; initPhone registers this instance as that listener.
 */
public class MainActivity extends BaseActivity implements OnInitializeListener {

    /**
     * Request code for ThreadsListActivity; onActivityResult matches it to refresh the support
     * chat badge after the user leaves the threads list.
     */
    private static final int RC_THREADS_LIST = 123;
    /**
     * Both DAOs come from the database singleton when the activity is constructed, so they are
     * ready before onCreate registers socket listeners that write through them.
     */
    private final LastSeenMessageDao lastSeenMessageDao = BlueeDatabase.Companion.getInstance().lastSeenMessageDao();
    private final ChatItemDao chatItemDao = BlueeDatabase.Companion.getInstance().chatItemDao();
    private static final String TAG = MainActivity.class.getName();
    private static final Gson GSON = new GsonBuilder().create();
    private static final String CLASS_NAME = "MainActivity";

    /**
     * Static state shared with other code. checkLaunchedForCall consumes dialedPhoneNumber, and a
     * fresh install clears all three values.
     */
    public static String smsBody, dialedPhoneNumber, smsToNumber;
    /**
     * Keyed by ad network name, not by button type; getAdIntegrator converts a button type to that
     * key. It stays null until loadAdIntegrators first runs, and every user of it checks for null.
     */
    private Map<String, BaseAdsIntegrator> ads;

    private ArrayList<TabPageChangeListener> tabPageChangeListeners;
    private Toolbar mToolbar;
    private ImageView imageSupportChat;
    private ViewPagerAdapter adapter;
    private SlidingTabLayout tabs;
    private ViewPager pager;
    /**
     * Static, so the ten second throttle in MyContactsObserver is shared by every instance of this
     * activity, including one recreated after a configuration change.
     */
    private static long onChageCalledTime = 0;
    /**
     * Public static switch read by MyContactsObserver; while it is false, contact changes are
     * ignored, although the throttle timestamp is not updated.
     */
    public static boolean reactToContactChange = true;

    private MyContactsObserver contactsObserver;
    private ConnectionChangeReceiver connectionChangeReceiver;
    private AbtoPhone abtoPhone;
    private SocketManager socketManager;

    /**
     * Holds the latest in-flight hasNewMessage request so a newer request can cancel it before
     * replacing it.
     */
    private Call<HasNewMessageResponse> hasNewMessageCall = null;

    @Override
    protected void onResume() {
        // Ad integrators are paused and resumed together with this screen; before
        // loadAdIntegrators has run there is nothing to forward.
        super.onResume();
        if (null == ads) {
            return;
        }
        for (BaseAdsIntegrator adsIntegrator : ads.values()) {
            adsIntegrator.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null == ads) {
            return;
        }
        for (BaseAdsIntegrator adsIntegrator : ads.values()) {
            adsIntegrator.onPause();
        }
    }

    /**
     * Returns null when no integrators are loaded yet or when the network name mapped from
     * pButtonType has no entry, for example because its creation threw in loadAdIntegrators.
     */
    public BaseAdsIntegrator getAdIntegrator(final String pButtonType) {
        if (ads == null) {
            return null;
        }
        final String lAdsNetworkName = AdsIntegratorFactory.getAdIntegratorNameFromButtonName(pButtonType);
        return ads.get(lAdsNetworkName);
    }

    private void destroyAdIntegrators() {
        if (ads == null) {
            return;
        }
        final Iterator<BaseAdsIntegrator> lIterator = ads.values().iterator();
        while (lIterator.hasNext()) {
            final BaseAdsIntegrator lAdsIntegrator = lIterator.next();
            lAdsIntegrator.destroy();
        }
    }

    /**
     * Builds one integrator per distinct ad network named in the stored earn-free-credits JSON.
     * Several vendor buttons that map to the same network share one integrator, so existing
     * entries are skipped. A network whose creation throws is only logged and left absent, so a
     * later call retries it.
     */
    private void loadAdIntegrators() {
        if (ads == null) {
            ads = new HashMap<String, BaseAdsIntegrator>();
        }
        // The vendor list comes from preferences rather than a network call, so this works offline
        // with whatever content was last saved.
        final JSONObject jsonContent = App.getInstance().getPreferences().getEarnFreeCreditsContent();

        for (final FreeCreditVendorsEntity lFreeCreditVendorsEntity : FreeCreditsFragment.parseVendorsJson(jsonContent)) {
            final String lAdsNetworkName = AdsIntegratorFactory.getAdIntegratorNameFromButtonName(
                    lFreeCreditVendorsEntity.getmUri());
            // Makes repeated calls from onAsyncTaskFinished idempotent: an integrator created
            // earlier is kept rather than replaced by a second instance.
            if (ads.containsKey(lAdsNetworkName)) {
                continue;
            }
            try {
                final BaseAdsIntegrator lAdsIntegrator = AdsIntegratorFactory.createAdIntegrator(this, lAdsNetworkName);
                ads.put(lAdsNetworkName, lAdsIntegrator);
            } catch (final Exception pException) {
                Log.e(TAG, pException.getMessage(), pException);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored balance is cleared on each creation so no screen shows a balance from an
        // earlier session before the account data is fetched again.
        App.getInstance().getPreferences().setBalance(null);

        // The layout must be set before initToolbar, initTab and initSupportChatIcon, which all
        // look up views by id.
        setContentView(R.layout.activity_new_main);

        NewAsyncTaskManager.getInstance().runAsyncTask(new PrivateStartupTasks());

        initToolbar();
        // Setup tabs
        initTab();
        // Must run before the socket listeners and requestForHasNewMessage, because both set
        // images on imageSupportChat and would fail if it were still null.
        initSupportChatIcon();
        // connect socket
        socketManager = SocketManager.getInstance();
        socketManager.connect();
        initSocketListeners();

        // Log level 2 without a file applies only until initPhone runs below and sets level 5 with
        // file output.
        org.welrivel.utils.Log.setLogLevel(this, 2);
        org.welrivel.utils.Log.setUseFile(this, false);

        ContactQueryHelper.getInstance(this).updateCodes();
        GooglePaymentHelper.newInstanse(this).checkInventory();
        //Subscribe for notifications about phones contact changes
        contactsObserver = new MyContactsObserver();
        // The second argument true also reports changes to URIs below the contacts URI. The
        // observer is unregistered in onDestroy.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

        App.getInstance().submitRunnableTask(new UpdateContactIdsInRecentTask(this));
        // Network changes refresh the account data (onNetworkConnected). Since Android 7 a manifest
        // receiver no longer gets CONNECTIVITY_ACTION, so the receiver is registered here.
        connectionChangeReceiver = new ConnectionChangeReceiver();
        registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Requires the Application object to extend AbtoApplication; otherwise the cast throws and
        // the screen cannot be created.
        abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
        initPhone();

        Utils.setTimeZone();

        // Both checks read launch state, the static dialed number and the intent extras, so they
        // run only after the tabs exist, because a notification may switch the pager.
        checkLaunchedForCall();
        checkForNotifications();
        requestForHasNewMessage();
    }

    /**
     * Asks the server whether a newer support message exists and sets the chat icon's badge from
     * the answer. It is synchronized and cancels any earlier call, so overlapping triggers from
     * onCreate, onActivityResult and messageRemoved leave only the newest request running.
     * Failures and error responses leave the icon unchanged.
     */
    private synchronized void requestForHasNewMessage() {
        if (hasNewMessageCall != null) {
            hasNewMessageCall.cancel();
        }
        hasNewMessageCall = ThreadsNetworkModule.INSTANCE.getRetrofit().create(ChatApi.class).hasNewMessage();
        hasNewMessageCall.enqueue(new Callback<HasNewMessageResponse>() {
            @Override
            public void onResponse(Call<HasNewMessageResponse> call, Response<HasNewMessageResponse> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                if (response.body().getError() != null) {
                    return;
                }
                // A null id means the server knows no message, so the plain icon is shown without
                // touching the database.
                Long lastMessageId = response.body().getPayload().getLastMessageId();
                if (lastMessageId == null) {
                    imageSupportChat.setImageResource(R.drawable.ic_support_chat);
                } else {
                    // The newest local chat item is read with a synchronous DAO call on a new
                    // thread, and only the resulting image change is posted back to the UI thread.
                    // For example, if the server reports 42 and the newest local message is 40,
                    // the badge is shown; at 42 or above it is hidden.
                    new Thread(() -> {
                        ChatItem lastThread = chatItemDao.getLastItemSync();
                        runOnUiThread(() -> {
                            // No local chat items while the server has a last message means
                            // nothing has been seen yet, so the badge is shown.
                            if (lastThread == null) {
                                imageSupportChat.setImageResource(R.drawable.ic_support_chat_with_badge);
                            } else {
                                if (lastThread.getMessageId() < lastMessageId) {
                                    imageSupportChat.setImageResource(R.drawable.ic_support_chat_with_badge);
                                } else {
                                    imageSupportChat.setImageResource(R.drawable.ic_support_chat);
                                }
                            }
                        });
                    }).start();
                }
            }

            @Override
            public void onFailure(Call<HasNewMessageResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Registers every socket event handler this screen uses. Connection events only log, while
     * seen, showIndicator and messageRemoved change local data or the badge.
     */
    private void initSocketListeners() {
        socketOnConnect();
        socketOnConnectError();
        socketOnError();
        socketOnDisconnect();
        socketOnSeen();
        socketOnShowIndicator();
        socketOnMessageRemoved();
    }

    private void socketOnConnect() {
        socketManager.on("connect", args -> {
            Log.d(TAG, "Socket Connected");
        });
    }

    private void socketOnConnectError() {
        socketManager.on("connect_error", args -> {
            // Checking args[0] for an Exception lets the stack trace be logged; any other payload
            // is logged through its string form.
            if (args[0] instanceof Exception) {
                Log.e(TAG, "Socket EVENT_CONNECT_ERROR", (Exception) args[0]);
            } else {
                Log.e(TAG, "Socket EVENT_CONNECT_ERROR: " + args[0]);
            }
        });
    }

    private void socketOnError() {
        socketManager.on("error", args -> {
            if (args[0] instanceof Exception) {
                Log.e(TAG, "Socket EVENT_ERROR", (Exception) args[0]);
            } else {
                Log.e(TAG, "Socket EVENT_ERROR: " + args[0]);
            }
        });
    }

    private void socketOnDisconnect() {
        socketManager.on("disconnect", args -> {
            if (args[0] instanceof Exception) {
                Log.e(TAG, "Socket EVENT_DISCONNECT", (Exception) args[0]);
            } else {
                Log.e(TAG, "Socket EVENT_DISCONNECT: " + args[0]);
            }
        });
    }

    /**
     * Stores read receipts only when the reader is the "dashboard" side. The receipt is keyed by
     * the parent thread id when one is present and by the thread id otherwise, so replies in a
     * sub-thread update their parent thread's record.
     */
    private void socketOnSeen() {
        socketManager.on("seen", args -> {
            String response = args[0].toString();
            Log.d(TAG, "Socket EVENT_ON_SEEN response=" + response);
            LastSeenMessageSocketResponse lastSeenMessageSocketResponse = GSON.fromJson(response, LastSeenMessageSocketResponse.class);
            if ("dashboard".equals(lastSeenMessageSocketResponse.getWhoSawTheMessage())) {
                // The ternary unboxes the chosen id into a long, so a payload with neither a
                // parent thread id nor a thread id would throw here.
                long lastSeenThreadId = lastSeenMessageSocketResponse.getParentThreadId() == null
                        ? lastSeenMessageSocketResponse.getThreadId()
                        : lastSeenMessageSocketResponse.getParentThreadId();
                LastSeenMessage lastSeenMessage = new LastSeenMessage(
                        lastSeenThreadId,
                        lastSeenMessageSocketResponse.getLastSeenMessageId(),
                        lastSeenMessageSocketResponse.getWhoSawTheMessage()
                );
                lastSeenMessageDao.insertOrUpdate(lastSeenMessage);
            }
        });
    }

    private void socketOnShowIndicator() {
        socketManager.on("showIndicator", args -> {
            String response = args[0].toString();
            Log.d(TAG, "Socket ON_SHOW_INDICATOR response=" + response);
            ShowIndicator showIndicator = GSON.fromJson(response, ShowIndicator.class);
            // The image change is posted through runOnUiThread because socket listeners are not
            // guaranteed to run on the main thread.
            runOnUiThread(() -> {
                if (showIndicator.getShowIndicator()) {
                    imageSupportChat.setImageResource(R.drawable.ic_support_chat_with_badge);
                } else {
                    imageSupportChat.setImageResource(R.drawable.ic_support_chat);
                }
            });
        });
    }

    /**
     * Deletes the removed message from the local chat table, then asks the server again, because
     * the newest local message id used for the badge comparison may have changed.
     */
    private void socketOnMessageRemoved() {
        socketManager.on("messageRemoved", args -> {
            String response = args[0].toString();
            Log.d(TAG, "Socket EVENT_ON_MESSAGE_REMOVED response=" + response);
            MessageRemovedSocketResponse messageRemovedSocketResponse = GSON.fromJson(response, MessageRemovedSocketResponse.class);
            List<Long> itemList = new ArrayList<>();
            itemList.add(messageRemovedSocketResponse.getMessageId());
            chatItemDao.deleteItemsSync(itemList);
            requestForHasNewMessage();
        });
    }

    private void initSupportChatIcon() {
        imageSupportChat = findViewById(R.id.image_support_chat);
        // Opened for a result so that returning from the threads list triggers onActivityResult,
        // which refreshes the badge.
        imageSupportChat.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ThreadsListActivity.class);
            startActivityForResult(intent, RC_THREADS_LIST);
        });
    }

    /**
     * Acts on a push notification that launched this screen, chosen by the "push_type" extra;
     * intents without that extra are ignored. The cases switch tabs, open another screen or show a
     * toast.
     */
    private void checkForNotifications() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null || bundle.getString("push_type") == null) {
            return;
        }

        switch (MessagingService.Channel.Companion.findByName(getIntent().getStringExtra("push_type"),
                MessagingService.Channel.INFO)) {
            case INFO:
                Toast.makeText(this, "Info message", Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE:
                Toast.makeText(this, getIntent().getStringExtra("message"), Toast.LENGTH_SHORT).show();
                break;
            case WEB:
                // handleWebChannel may return null, for example when the bundle lacks what it
                // needs, and then nothing is opened.
                final WebChannelParam webChannelParam = ChannelKt.handleWebChannel(bundle);
                if (webChannelParam != null) {
                    WebActivity.openWebView(this, webChannelParam.getUrl(), webChannelParam.getLabel(), "webview");
                }
                break;
            case APP:
                final AppChannelParam appChannelParam = ChannelKt.handleAppChannel(bundle);
                if (appChannelParam != null) {
                    switch (appChannelParam.getScreen()) {
                        case TOP_UP:
                            // Screens that are tabs of this activity are shown by moving the pager
                            // to the tab's position, which is its Tab ordinal. Other screens are
                            // started as separate activities.
                            pager.setCurrentItem(ViewPagerAdapter.Tab.TOP_UP.ordinal());
                            break;
                        case RATE_US:
                            final String appPackageName = getPackageName(); // package name of the app
                            final Intent playStoreIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            startActivity(playStoreIntent);
                            break;
                        case FREE_CREDITS:
                            pager.setCurrentItem(ViewPagerAdapter.Tab.CREDITS.ordinal());
                            break;
                        case ACCOUNT:
                            pager.setCurrentItem(ViewPagerAdapter.Tab.ACCOUNT.ordinal());
                            break;
                        case BALANCE:
                            final Intent buyCreditIntent = new Intent(this, BuyCreditActivity.class);
                            startActivity(buyCreditIntent);
                            break;
                        case INVITE:
                            final Intent intent = new Intent(this, InviteFriendActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
                break;
            case CHAT:
                // The threadId extra must be a decimal number string or parseLong throws.
                // oneDirectional is true only for the text "true" in any letter case, and a
                // missing value reads as false.
                startActivity(ChatActivity.Companion.getIntent(this, Long.parseLong(bundle.getString("threadId")),
                        bundle.getString("threadName"), Boolean.parseBoolean(bundle.getString("oneDirectional"))));
                break;
        }
    }

    /**
     * Handles a number stored in the static dialedPhoneNumber before this screen started. The
     * field is cleared before the keypad starts, so a later recreation of this activity does not
     * dial it again.
     */
    private void checkLaunchedForCall() {
        if (dialedPhoneNumber != null) {
            Intent callIntent = new Intent(this, KeypadActivity.class);
            callIntent.putExtra("KeypadActivity.callNumberKey", AvtPhoneNumber.normilizeNumber(dialedPhoneNumber));
            dialedPhoneNumber = null;
            startActivity(callIntent);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fresh install and upgrade handling waits until the window is attached because the
        // first-install help popup is anchored to this screen's content view.
        checkFreshInstallOrUpdate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There is one case and no break; any result code from the threads list, including a
        // cancel, triggers a badge refresh.
        switch (requestCode) {
            case RC_THREADS_LIST:
                requestForHasNewMessage();
        }
    }

    /**
     * A chat button brings this screen back (CLEAR_TOP, SINGLE_TOP) on the tab it names, keeping
     * this instance and its socket.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getStringExtra("landing_tab") != null) {
            pager.setCurrentItem(ViewPagerAdapter.Companion.tabNameToId(intent.getStringExtra("landing_tab")));
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are handled in order: the calls tab leaves search mode, a launch from
        // another app ends with a normal back, the top-up tab closes its dial pad, and otherwise
        // the task moves to the background.
        BaseFragment currentFragment = adapter.getCurrentFragment();
        if (currentFragment instanceof CallsFragment) {
            boolean disabledSearchMode = ((CallsFragment) currentFragment).disableSearchMode();
            if (disabledSearchMode) {
                return;
            }
        }

        // The static flag is reset before the normal back handling, so the next back press in a
        // later launch is not treated as coming from another app.
        if (RouterActivity.launchedFromOtherApp) {
            RouterActivity.launchedFromOtherApp = false;
            super.onBackPressed();
        } else {
            // A visible dial pad on the top-up tab is closed first,
            // before the task is backgrounded.
            if (pager.getCurrentItem() == ViewPagerAdapter.Tab.TOP_UP.ordinal() && currentFragment instanceof TopUpFragment) {
                final TopUpFragment fragment = (TopUpFragment) currentFragment;
                if (fragment.getDialPadLayout().getVisibility() == View.VISIBLE) {
                    fragment.hideDialPad();
                    return;
                }
            }
            // Moving the task to the back keeps this activity and its socket alive instead of
            // finishing it.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but RateThisApp is only consulted while the device is online.
        showRateThisAppIfNeeded();
    }

    /**
     * The list is created in initTab, so listeners can only be added after onCreate has run.
     * Listeners get each page selection from initOnPageChangeListener.
     */
    public void addTabPageChangeListener(TabPageChangeListener tabPageChangeListener) {
        tabPageChangeListeners.add(tabPageChangeListener);
    }

    public void removeTabPageChangeListener(TabPageChangeListener tabPageChangeListener) {
        tabPageChangeListeners.remove(tabPageChangeListener);
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.main_toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_dark_blue));
        setSupportActionBar(mToolbar);
    }

    /**
     * Creates the listener list, then the adapter and pager, then picks the first tab. A
     * "landing_tab" extra selects that tab and its title; without it the free credits tab is
     * shown.
     */
    private void initTab() {
        tabPageChangeListeners = new ArrayList<TabPageChangeListener>();
        // Creating the ViewPagerAdapter instance
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Assigning ViewPager View and setting the adapter
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // The page change listener is only attached further down, so the title for the first tab
        // is set here directly rather than by onPageSelected.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("landing_tab") != null) {
            int currentTabId = ViewPagerAdapter.Companion.tabNameToId(bundle.getString("landing_tab"));
            pager.setCurrentItem(currentTabId);

            switch (ViewPagerAdapter.Companion.tabNameToTab(bundle.getString("landing_tab"))) {
                case CALLS:
                    setTitle(R.string.title_calls);
                    break;
                case TOP_UP:
                    setTitle(R.string.title_top_up);
                    break;
                case CREDITS:
                    setTitle(R.string.title_earn);
                    break;
                case ACCOUNT:
                    setTitle(R.string.title_account);
                    break;
                default:
                    break;
            }
        } else {
            pager.setCurrentItem(ViewPagerAdapter.Tab.CREDITS.ordinal());
            setTitle(R.string.title_earn);
        }

        // Assigning the Sliding Tab Layout View
        tabs = findViewById(R.id.tabs);
        tabs.enableTabsBottomLine(false);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.toolbar_dark_blue);
            }
        });
        // The listener is attached before setViewPager links the tabs to the pager.
        initOnPageChangeListener(tabs);
        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);
    }

    public SlidingTabLayout getTabsLayout() {
        return tabs;
    }


    private void initOnPageChangeListener(SlidingTabLayout tabs) {
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each selection updates the title from the adapter, sends an analytics screen
                // event and then notifies the registered listeners in the order they were added.
                setTitle(adapter.getTitleRes(position));
                trackTabSelectedEvent(position);
                if (tabPageChangeListeners != null) {
                    for (TabPageChangeListener listener : tabPageChangeListeners) {
                        listener.onTabPageSelected(position);
                    }
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Maps a tab position to its analytics screen name. A position that matches no Tab ordinal
     * leaves the label null, and it is still passed to trackScreen.
     */
    private void trackTabSelectedEvent(int position) {
        String label = null;

        if (position == ViewPagerAdapter.Tab.CALLS.ordinal()) {
            label = "Numbers";
        } else if (position == ViewPagerAdapter.Tab.TOP_UP.ordinal()) {
            label = "TopUp";
        } else if (position == ViewPagerAdapter.Tab.CREDITS.ordinal()) {
            label = "EarnFreeCredits";
        } else if (position == ViewPagerAdapter.Tab.ACCOUNT.ordinal()) {
            label = "Account";
        }
        AvtGoogleAnalitics.trackScreen(this, label);
    }

    private void showRateThisAppIfNeeded() {
        if (App.getInstance().isOnline()) {
            RateThisApp.onStart(this);
            RateThisApp.showRateDialogIfNeeded(this);
        }
    }

    /**
     * Runs once per attach. On a fresh install it clears the flag first so the branch does not run
     * again, downloads the area code table and reports the install referrer. An earlier stored
     * version code below 1656 instead drops the old database and downloads again. The current
     * version code is saved every time.
     */
    private void checkFreshInstallOrUpdate() {
        if (App.getInstance().getPreferences().isFreshInstalled()) {
            App.getInstance().getPreferences().setIsFreshInstalled(false);
            getAllRatesFromBackendAndUpdateToLocalDB();
            InstallReferrerClient mReferrerClient = InstallReferrerClient.newBuilder(App.getInstance()
                    .getApplicationContext()).build();
            try {
                mReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        // Defaults to empty, so any response code other than OK, or a
                        // RemoteException while reading, still reports the install with an empty
                        // referrer.
                        String referrer = "";
                        try {
                            switch (responseCode) {
                                case InstallReferrerClient.InstallReferrerResponse.OK:
                                    try {
                                        referrer = mReferrerClient.getInstallReferrer().getInstallReferrer();
                                    } catch (RemoteException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                    break;
                            }
                        } finally {
                            NewAsyncTaskManager.getInstance().runAsyncTask(new FreshInstallTask(referrer));
                            mReferrerClient.endConnection();
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        // The connection is ended once setup finishes, so a disconnect reports
                        // the install with an empty referrer only when setup never finished.
                        NewAsyncTaskManager.getInstance().runAsyncTask(new FreshInstallTask(""));
                    }
                });
            } catch (Exception e) {
                // If the connection cannot even be started, the install is still reported, with an
                // empty referrer.
                NewAsyncTaskManager.getInstance().runAsyncTask(new FreshInstallTask(""));
            }

            // A fresh install discards any dial or SMS data left in the static fields.
            dialedPhoneNumber = null;
            smsToNumber = null;
            smsBody = null;

            showCreditHelpDialog();

        } else if (App.getInstance().getPreferences().getAppVersionCode() < 1656) {
            // Asks the area codes provider to run its "deleteOldDatabase" call method, and then
            // the table is rebuilt from the rates service.
            getContentResolver().call(AreaCodesContentProvider.CONTENT_URI, "deleteOldDatabase", null, null);
            getAllRatesFromBackendAndUpdateToLocalDB();
        }

        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int version = pInfo.versionCode;
            // Saving the current version code here means the next launch compares against this
            // version rather than the one stored before the upgrade.
            App.getInstance().getPreferences().setAppVersionCode(version);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shows a full-screen, focusable popup explaining free credits. Its text and button use the
     * print typeface, and the button dismisses it.
     */
    private void showCreditHelpDialog() {
        View creditHelpDialogLayout = getLayoutInflater().inflate(R.layout.dialog_free_credit_help, null);
        PopupWindow popupWindow = new PopupWindow(creditHelpDialogLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Anchored to this screen's content once it is attached, as only then has it a window token.
        View anchor = findViewById(android.R.id.content);
        // Posting to the content view defers the popup until that view has been laid out, so
        // showAtLocation has a window to attach to.
        anchor.post(() -> popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0));

        if (creditHelpDialogLayout instanceof ViewGroup) {

            Typeface printTypeFace = App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.SEGOE_PRINT);

            TextView helpTextTV = creditHelpDialogLayout.findViewById(R.id.free_credit_help_text);
            helpTextTV.setText(getString(R.string.free_credit_help_text));
            helpTextTV.setTypeface(printTypeFace);

            Button nextBTN = creditHelpDialogLayout.findViewById(R.id.free_credit_help_button);
            nextBTN.setText(getString(R.string.free_credit_help_btn));
            nextBTN.setTypeface(printTypeFace);

            nextBTN.setOnClickListener(v -> popupWindow.dismiss());
        }
    }

    /**
     * Refreshes service info, account settings and account info whenever the receiver reports a
     * connection. A successful GET_ACCOUNT_INFO result reported to onAsyncTaskFinished also loads
     * the ad integrators.
     */
    @Override
    public void onNetworkConnected() {
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetServiceInfoTask());
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountSettingsTask());
        NewAsyncTaskManager.getInstance().runAsyncTask(new GetAccountInfoTask(this));
    }

    @Override
    protected void onDestroy() {
        // Undoes the observer and receiver registrations from onCreate; both objects are created
        // there, so neither is null here.
        getContentResolver().unregisterContentObserver(contactsObserver);
        unregisterReceiver(connectionChangeReceiver);
        RecentsNameCache.getInstance().resetCache();
        super.onDestroy();
        destroyAdIntegrators();
        // Replacing the map with an empty one means later lifecycle calls and getAdIntegrator find
        // no integrators that have already been destroyed.
        ads = new HashMap<String, BaseAdsIntegrator>();
        // The socket singleton is destroyed with this screen, so the listeners registered in
        // initSocketListeners stop with it.
        socketManager.destroy();
    }


    @Override
    public void onInitializeState(InitializeState state, String message) {
        // Only FAIL is handled, with a dialog showing the SDK's message; every other initialize
        // state is ignored.
        switch (state) {
            case FAIL:
                new AlertDialog.Builder(this).setTitle("Something went wrong").setMessage(message)
                        .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).create().show();
                break;

        }
    }

    /**
     * Downloads every country's rate groups for the current user and rebuilds the local area code
     * table from them. The table is changed only when the response has a body, and failures are
     * ignored.
     */
    private void getAllRatesFromBackendAndUpdateToLocalDB() {
        final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // The interceptor copies each request with the app's User-Agent header, keeping its method
        // and body, so every call made by this client carries that header.
        okHttpClientBuilder.addInterceptor(chain -> {
            Request original = chain.request();

            Request request = original.newBuilder()
                    .header("User-Agent", App.getInstance().getUserAgent())
                    .method(original.method(), original.body())
                    .build();

            return chain.proceed(request);
        });
        OkHttpClient client = okHttpClientBuilder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerUrl.of("https://api.rates-service.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        RetrofitCalls getRates = retrofit.create(RetrofitCalls.class);
        Call<AreaCodesGroup[]> call = getRates.getAllAreaCodes(Integer.toString(App.getInstance().getPreferences().getUserId()));
        call.enqueue(new retrofit2.Callback<AreaCodesGroup[]>() {
            @Override
            public void onResponse(Call<AreaCodesGroup[]> call, Response<AreaCodesGroup[]> response) {
                AreaCodesGroup[] areaCodesGroups = response.body();
                if (areaCodesGroups != null) {
                    String countryIsoCode;
                    String countryCode;
                    CountryRates[] countryRates;
                    ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
                    for (AreaCodesGroup areaCodesGroup : areaCodesGroups) {
                        countryIsoCode = areaCodesGroup.getCountryIsoCode();
                        countryCode = areaCodesGroup.getCountryCode();
                        countryRates = areaCodesGroup.getCountryRates();
                        if (countryRates != null) {
                            for (CountryRates countryRate : countryRates) {
                                String ac = countryRate.getCodes();
                                String destination = countryRate.getName();
                                // Each entry of the comma-separated codes list is an offset from a
                                // running counter i that is kept per rate and starts at 0. For
                                // country code "44", codes "0,-2,5" give "44", then "441" and
                                // "442" from the negative entry, then "447" after adding 5 to 2.
                                String[] acAndIndexes = ac.split(",");
                                int i = 0;
                                for (String acAndIndex : acAndIndexes) {
                                    // A non-numeric entry, or a space around a comma, makes
                                    // parseLong throw inside this callback.
                                    long index = Long.parseLong(acAndIndex);
                                    ContentValues contentValues = new ContentValues();
                                    // A negative entry -n adds n rows, each one step above the
                                    // last; a zero adds the bare country code; a positive entry
                                    // jumps i ahead by that amount and adds one row.
                                    if (index < 0) {
                                        for (int j = -1; j >= index; j--) {
                                            i++;
                                            contentValues = new ContentValues();
                                            contentValues.put("country_id", countryIsoCode);
                                            contentValues.put("cc", countryCode.concat(Integer.toString(i)));
                                            contentValues.put("destination", destination);
                                            contentValuesList.add(contentValues);
                                        }
                                    } else if (index == 0) {
                                        contentValues.put("country_id", countryIsoCode);
                                        contentValues.put("cc", countryCode);
                                        contentValues.put("destination", destination);
                                        contentValuesList.add(contentValues);
                                    } else {
                                        i += index;
                                        contentValues.put("country_id", countryIsoCode);
                                        contentValues.put("cc", countryCode.concat(Integer.toString(i)));
                                        contentValues.put("destination", destination);
                                        contentValuesList.add(contentValues);
                                    }
                                }
                            }
                        }
                    }
                    // The delete with selection "1" runs before the bulk insert, so, where the
                    // provider applies the selection as SQL, the new rows replace the whole
                    // earlier set rather than adding to it.
                    getContentResolver().delete(AreaCodesContentProvider.CONTENT_URI, "1", null);
                    getContentResolver().bulkInsert(AreaCodesContentProvider.CONTENT_URI, contentValuesList.toArray(new ContentValues[0]));
                }
            }

            @Override
            public void onFailure(Call<AreaCodesGroup[]> call, Throwable t) {

            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Under low memory the whole screen is finished, not just its caches.
        finish();
    }

    /**
     * Finishes the activity on a complete memory trim and clears the image caches
     * when the app is running critically low on memory.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            finish();
        }

        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            ImageCache.getInstance(getSupportFragmentManager(), 0.1f, "ContactPhotocache").resetCache();
            ImageCache.getInstance(getSupportFragmentManager(), 0.1f, "FlagCache").resetCache();
        }
    }

    public static void trackException(Throwable e) {
        AvtGoogleAnalitics.trackException(e, CLASS_NAME);
    }

    /**
     * All async task results for this activity arrive here; only the two listed cases are acted
     * on.
     */
    @Override
    public void onAsyncTaskFinished(AvtTask taskEnum, JSONObject result, int status) {
        // The ad integrators load after the startup tasks succeed or are canceled, or after account
        // info loads successfully. Repeated calls keep existing integrators, because known networks are
        // skipped.
        if (taskEnum == AvtTask.PRIVATE_STARTUP_TASKS && (status == AvtAsyncTask.STAT_SUCCESSFUL || status == AvtAsyncTask.STAT_CANCELED)
                || taskEnum == AvtTask.GET_ACCOUNT_INFO && status == AvtAsyncTask.STAT_SUCCESSFUL) {
            loadAdIntegrators();
        }
    }

    /**
     * Registers this activity for initialization callbacks, sets codec priorities and logging on
     * the SDK's config, and then initializes the phone, so the config is set before initialize
     * reads it.
     */
    protected void initPhone() {
        //init listeners
        abtoPhone.setInitializeListener(this);

        //init config
        final AbtoPhoneCfg cfg = abtoPhone.getConfig();
        // codec priorities
        cfg.setCodecPriority(Codec.G729, (short) 0);
        cfg.setCodecPriority(Codec.GSM, (short) 0);
        cfg.setCodecPriority(Codec.PCMU, (short) 200);
        cfg.setCodecPriority(Codec.PCMA, (short) 100);
        cfg.setCodecPriority(Codec.H264, (short) 220);
        cfg.setCodecPriority(Codec.H263_1998, (short) 210);

        cfg.setSipPort(0);

        //set log level
        org.welrivel.utils.Log.setLogLevel(this, 5);
        // write log to file
        org.welrivel.utils.Log.setUseFile(this, true);

        //initialize phone
        abtoPhone.initialize(true);
    }

    /**
     * Reacts to changes in the phone's contacts by refreshing the cached contact codes and the
     * contact ids stored with recent calls, at most once every ten seconds.
     */
    private class MyContactsObserver extends ContentObserver {

        MyContactsObserver() {
            // With no Handler, onChange is delivered directly rather than being posted to the main
            // thread.
            super(null);
        }

        @Override
        public void onChange(final boolean pSelf) {
            // Changes within ten seconds of the last handled one are dropped, not delayed. For
            // example, changes at 0 s, 4 s and 11 s lead to work at 0 s and 11 s only.
            if (System.currentTimeMillis() - onChageCalledTime > 10000 && reactToContactChange) {
                onChageCalledTime = System.currentTimeMillis();
                Context context = MainActivity.this;
                ContactQueryHelper.getInstance(context).updateCodes();
                App.getInstance().submitRunnableTask(new UpdateContactIdsInRecentTask(context));
            }
        }
    }
}
