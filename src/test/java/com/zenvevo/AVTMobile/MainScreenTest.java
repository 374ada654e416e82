/*
 * Drives the app's main screen under Robolectric as a logged-in user whose phone holds three
 * contacts and two recent calls. The @Before method starts the StubServers, logs in PHONE,
 * installs DeviceContactsProvider and writes the recents rows. Screens are opened only through
 * open and next, which record each controller in opened so the @After method can close them. Each
 * test then clicks views and polls with waitFor until the UI or a content provider shows the
 * expected state. The helper queries read the area-code and recents providers directly, so UI
 * results can be checked against stored data.
 */
package com.zenvevo.AVTMobile;

import static com.zenvevo.AVTMobile.AppTestSupport.texts;
import static com.zenvevo.AVTMobile.AppTestSupport.idle;
import static com.zenvevo.AVTMobile.AppTestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.activities.RouterActivity;
import com.zenvevo.AVTMobile.contacts.ContactDetailsActivity;
import com.zenvevo.AVTMobile.contacts.ContactQueryHelper;
import com.zenvevo.AVTMobile.networking.APIDigestClient;
import com.zenvevo.AVTMobile.providers.AreaCodesContentProvider;
import com.zenvevo.AVTMobile.providers.RecentsContentProvider;
import com.zenvevo.AVTMobile.recents.RecentsDetailsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServers;

/**
 * The main screen and its Calls tab, used as a signed-up user with contacts and recent calls on
 * the phone: tabs and landing tab, account refresh on start and on a network change, the first-run
 * area-code download, the recents and contacts lists with search and delete, and the two details
 * screens with rates from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainScreenTest {

    /**
     * Used to log in and as the key when the StubServers balance and install report are set or
     * read.
     */
    private static final String PHONE = "+447700900123";

    /**
     * Kept so a test can add contacts after setup; add returns the new contact's id, which later
     * tests compare with the recents row.
     */
    private DeviceContactsProvider contacts;
    /**
     * Every controller started through open or next, closed together after each test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void signedUpUserWithContacts() throws Exception {
        // Servers start before logIn, the same order AccountTest.signUp uses.
        StubServers.start();
        AppTestSupport.logIn(PHONE);
        App.getInstance().getPreferences().setProfileCompleted(true);

        contacts = DeviceContactsProvider.install();
        // Two numbers carry a country code and one is local; the contacts list later expects only
        // Ada Obi and Bob Smith, so the local-only "555 1234" is not listed.
        contacts.add("Ada Obi", "+234 803 123 4567");
        contacts.add("Bob Smith", "+44 7700 900456");
        contacts.add("Carl Home", "555 1234");
        // Stored already normalized: "+234 803 123 4567" becomes "+2348031234567", so the recents
        // list shows Ada Obi for this row and the raw number for the German one.
        addRecent("+2348031234567", "Nigeria");
        addRecent("+4915123456789", "Germany");
    }

    /** The screens are closed, so that nothing of this test answers in the next one. */
    @After
    public void closeScreens() {
        AppTestSupport.closeAll(opened);
    }

    @Test
    public void mainScreenOpensOnItsTabsAndRefreshesTheAccount() throws Exception {
        APIDigestClient.getInstance().setUserSocialData(new JSONObject().put("fname", "Tess").put("lname", "Tester"));
        App.getInstance().getPreferences().setJwtToken("chat-token");
        // With every requested permission granted, RouterActivity is expected to start
        // MainActivity, which the next lines assert and then open with that same intent.
        Shadows.shadowOf(App.getInstance()).grantPermissions(AppTestSupport.requestedPermissions());
        RouterActivity router = open(RouterActivity.class, null);
        Intent started = AppTestSupport.waitForStartedActivity(router);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, started);

        assertEquals(Arrays.asList("Calls", "Top-Up", "Earn", "Account"), texts(main.findViewById(R.id.tabs)));
        ViewPager pager = main.findViewById(R.id.pager);
        // Without a landing_tab extra, the pager starts on index 2, the Earn tab.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Earn", main.getTitle().toString());
        tab(main, 0).performClick();
        // Runs the queued main-looper work, so the page change and title update are applied before
        // the title is read.
        idle();
        assertEquals("Calls", main.getTitle().toString());
        TextView balance = main.findViewById(R.id.acc_balance);
        // The server's starting balance is shown with two decimals.
        waitFor("the balance from the server", () -> "0.50".equals(balance.getText().toString()));

        // back on line after a network loss, the account is fetched again
        StubServers.setBalance(PHONE, 7.25);
        // Setting the new balance before the network drops and returns means the refetch triggered
        // by reconnecting reads 7.25.
        AppTestSupport.network(false);
        AppTestSupport.network(true);
        waitFor("the refreshed balance", () -> "7.25".equals(balance.getText().toString()));
        StubServers.setBalance(PHONE, 8);
        main.findViewById(R.id.balance_refresh).performClick();
        // A whole-number balance of 8 is still shown with two decimals, as "8.00".
        waitFor("the balance after a tap on refresh", () -> "8.00".equals(balance.getText().toString()));

        tab(main, 3).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Account", main.getTitle().toString());
    }

    @Test
    public void anAppPushOpensTheTabItNames() throws Exception {
        // An "app" push whose url is "top_up" selects pager index 1.
        Intent push = new Intent(App.getInstance(), MainActivity.class).putExtra("push_type", "app").putExtra("url", "top_up");
        MainActivity main = open(MainActivity.class, push);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Top-Up", main.getTitle().toString());
    }

    @Test
    public void firstRunFillsTheRatesProviderAndReportsTheInstall() throws Exception {
        // No landing tab is given; the first run downloads the area codes, and "4420" is awaited
        // because it is among the rows the next asserts read.
        openMain(null);
        waitFor("the area codes", () -> destinationOf("4420") != null);

        assertEquals("United Kingdom - Landline", destinationOf("44"));
        assertEquals("United Kingdom - London", destinationOf("4420"));
        assertEquals("United Kingdom - Mobile", destinationOf("447"));
        assertEquals("Germany - Mobile", destinationOf("4917"));
        assertEquals("Nigeria - Mobile", destinationOf("2348"));
        // A prefix the download does not contain reads back as null.
        assertEquals(null, destinationOf("4918"));
        waitFor("the install report", () -> StubServers.freshInstallOf(PHONE).containsKey("installReferrer"));
        // Once the install is reported, the fresh-install flag is cleared.
        assertFalse(App.getInstance().getPreferences().isFreshInstalled());
    }

    @Test
    public void aClosedCallsTabIsNoLongerHeldByTheContactsHelper() throws Exception {
        openMain("calls");
        AppTestSupport.closeAll(opened);

        // Reads the private callback field of the ContactQueryHelper singleton; after all screens
        // are closed it must be null, showing the Calls tab unregistered itself when it was
        // destroyed.
        Field listener = ContactQueryHelper.class.getDeclaredField("mCallBack");
        listener.setAccessible(true);
        assertNull(listener.get(ContactQueryHelper.getInstance(App.getInstance())));
    }

    @Test
    public void aRateAddedThroughTheProviderIsChangedAndRemovedByItsOwnUri() {
        ContentResolver resolver = App.getInstance().getContentResolver();
        ContentValues dublin = new ContentValues();
        dublin.put("cc", "3531");
        dublin.put("destination", "Ireland - Dublin");
        Uri row = resolver.insert(AreaCodesContentProvider.CONTENT_URI, dublin);
        ContentValues mobile = new ContentValues();
        mobile.put("cc", "3538");
        mobile.put("destination", "Ireland - Mobile");
        resolver.insert(AreaCodesContentProvider.CONTENT_URI, mobile);
        String[] both = {"3531", "3538"};

        dublin.put("destination", "Ireland - Landline");
        // The selection matches both rows, but the row URI limits the update to the inserted
        // Dublin row, so exactly 1 row changes and the mobile row keeps its destination.
        assertEquals(1, resolver.update(row, dublin, "cc = ? OR cc = ?", both));
        assertEquals("Ireland - Landline", destinationOf("3531"));
        assertEquals("Ireland - Mobile", destinationOf("3538"));
        // Delete follows the same rule: 1 row removed, and the 3538 row remains.
        assertEquals(1, resolver.delete(row, "cc = ? OR cc = ?", both));
        assertEquals(null, destinationOf("3531"));
        assertEquals("Ireland - Mobile", destinationOf("3538"));
    }

    @Test
    public void callsTabListsRecentsAndInternationalContactsAndSearchNarrowsThem() throws Exception {
        MainActivity main = openMain("calls");
        assertEquals("Calls", main.getTitle().toString());
        ListView recents = main.findViewById(R.id.recent_listview);
        // The Nigerian recent is shown by the matching contact's name, the German one by its
        // number.
        waitFor("the recent calls", () -> texts(recents).contains("Ada Obi") && texts(recents).contains("+4915123456789"));

        main.findViewById(R.id.contacts_button).performClick();
        ListView contactList = main.findViewById(R.id.contacts_listview);
        waitFor("the contacts", () -> names(contactList).equals(Arrays.asList("Ada Obi", "Bob Smith")));
        // The fast-scroll index puts "#" before the first letters of the listed names.
        assertEquals(Arrays.asList("#", "A", "B"), sections(contactList));

        // a contact saved meanwhile shows up (the contacts observer rescans the address book)
        Field throttle = MainActivity.class.getDeclaredField("onChageCalledTime");
        throttle.setAccessible(true);
        throttle.setLong(null, 0); // process-wide: a change made by an earlier test must not hold this one back
        contacts.add("Eve Martin", "+33 6 12 34 56 78");
        waitFor("the new contact", () -> names(contactList).equals(Arrays.asList("Ada Obi", "Bob Smith", "Eve Martin")));
        // Eve Martin's French number qualifies her for the list, and her initial adds section "E".
        assertEquals(Arrays.asList("#", "A", "B", "E"), sections(contactList));

        // The search control sits in the list's first child, the header row.
        contactList.getChildAt(0).findViewById(R.id.contacts_search).performClick();
        ((EditText) main.findViewById(R.id.contacts_search_edittext)).setText("bo");
        // The query "bo" narrows the list to Bob Smith only.
        waitFor("the search result", () -> names(contactList).equals(Arrays.asList("Bob Smith")));
    }

    @Test
    public void aDeletedRecentIsGone() throws Exception {
        MainActivity main = openMain("calls");
        ListView recents = main.findViewById(R.id.recent_listview);
        // One row per recent inserted in setup.
        waitFor("the recent calls", () -> recents.getChildCount() == 2);

        // Row order is not fixed, so the German call's position is found by its text.
        int position = texts(recents.getChildAt(0)).contains("+4915123456789") ? 0 : 1;
        View row = recents.getChildAt(position);
        // The long-click listener is called directly to select the row; the header then counts one
        // selected call.
        recents.getOnItemLongClickListener().onItemLongClick(recents, row, position, recents.getItemIdAtPosition(position));
        assertEquals("1", ((TextView) main.findViewById(R.id.recent_header_selected_count)).getText().toString());
        main.findViewById(R.id.recent_delete_btn).performClick();

        waitFor("the list without the call", () -> recents.getChildCount() == 1);
        assertFalse(texts(recents).contains("+4915123456789"));
        // Deleting removes the row from RecentsContentProvider as well, not just from the list.
        assertEquals(Arrays.asList("+2348031234567"), recentPhones());
    }

    @Test
    public void contactDetailsShowEachNumberWithItsRateAndTheCountryPromo() throws Exception {
        MainActivity main = openMain("calls");
        waitFor("the area codes", () -> destinationOf("2348") != null);
        main.findViewById(R.id.contacts_button).performClick();
        ListView contactList = main.findViewById(R.id.contacts_listview);
        waitFor("the contacts", () -> names(contactList).contains("Ada Obi"));

        // Position 1 is taken because child 0 is the header row; Ada Obi is the first contact
        // after it.
        View ada = contactList.getChildAt(1);
        contactList.performItemClick(ada, 1, contactList.getItemIdAtPosition(1));
        Activity details = next(main, ContactDetailsActivity.class);

        assertTrue(texts(details.getWindow().getDecorView()).contains("Ada Obi"));
        assertTrue(texts(details.getWindow().getDecorView()).contains("+2348031234567"));
        TextView price = details.findViewById(R.id.contact_details_call_price);
        waitFor("the rate", () -> price.getVisibility() == View.VISIBLE);
        // The price text is passed as the message, so a failure shows what was displayed.
        assertTrue(price.getText().toString(), price.getText().toString().contains("10.5/m"));
        View promos = details.findViewById(R.id.contact_promo_list);
        waitFor("the Nigeria promo", () -> promos.getVisibility() == View.VISIBLE);
    }

    @Test
    public void recentDetailsShowTheCalledNumberWithItsRate() throws Exception {
        MainActivity main = openMain("calls");
        waitFor("the area codes", () -> destinationOf("4915") != null);
        ListView recents = main.findViewById(R.id.recent_listview);
        waitFor("the recent calls", () -> texts(recents).contains("+4915123456789"));

        int position = texts(recents.getChildAt(0)).contains("+4915123456789") ? 0 : 1;
        recents.performItemClick(recents.getChildAt(position), position, recents.getItemIdAtPosition(position));
        Activity details = next(main, RecentsDetailsActivity.class);

        assertTrue(texts(details.getWindow().getDecorView()).contains("+4915123456789"));
        // The add button is shown because the recent was stored with contact_id -2 and is linked
        // to no contact.
        assertEquals(View.VISIBLE, details.findViewById(R.id.contact_detail_add).getVisibility());
        TextView price = details.findViewById(R.id.contact_details_call_price);
        waitFor("the rate", () -> price.getVisibility() == View.VISIBLE);
        assertTrue(price.getText().toString(), price.getText().toString().contains("4.5/m"));

        // add the caller to the contacts: the screen and the recent call take the new contact
        details.findViewById(R.id.contact_detail_add).performClick();
        // The editor intent carries the called number, which becomes the phone of the contact
        // created next; the result then returns that contact's URI.
        Intent editor = Shadows.shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, editor.getAction());
        long dana = contacts.add("Dana Weber", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        Shadows.shadowOf(details).receiveResult(editor, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, dana)));
        waitFor("the new contact's name", () -> texts(details.getWindow().getDecorView()).contains("Dana Weber"));
        assertEquals(View.GONE, details.findViewById(R.id.contact_detail_add).getVisibility());
        // The recents row is updated to carry the new contact's id.
        waitFor("the recent call linked to the contact", () -> contactIdOfRecent("+4915123456789") == dana);
    }

    // ---- helpers ----

    /** Starts the main screen as RouterActivity does for a signed-up user. */
    private MainActivity openMain(String landingTab) throws Exception {
        Intent intent = new Intent(App.getInstance(), MainActivity.class);
        // With a null tab the extra is left out entirely.
        if (landingTab != null) {
            intent.putExtra("landing_tab", landingTab);
        }
        return open(MainActivity.class, intent);
    }

    private static View tab(MainActivity main, int position) {
        // The tab strip is the first child of the tabs view, and its children are the tab views in
        // display order.
        return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position);
    }

    private Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        // Recording the screen in opened means it is closed after the test.
        return AppTestSupport.next(from, expected, opened);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return AppTestSupport.open(type, intent, opened);
    }

    /**
     * Writes one recents row; the country name goes in country_code, the price is empty, and
     * contact_id -2 leaves the row unlinked.
     */
    private static void addRecent(String number, String country) {
        ContentValues values = new ContentValues();
        values.put("phone", number);
        values.put("country_code", country);
        values.put("price", "");
        values.put("contact_id", -2);
        App.getInstance().getContentResolver().insert(RecentsContentProvider.CONTENT_URI, values);
    }

    /**
     * Returns the phone column of every recents row, in the provider's order.
     */
    private static List<String> recentPhones() {
        List<String> phones = new ArrayList<>();
        try (Cursor c = App.getInstance().getContentResolver().query(RecentsContentProvider.CONTENT_URI,
                new String[]{"phone"}, null, null, null)) {
            while (c.moveToNext()) {
                phones.add(c.getString(0));
            }
        }
        return phones;
    }

    private static long contactIdOfRecent(String number) {
        try (Cursor c = App.getInstance().getContentResolver().query(RecentsContentProvider.CONTENT_URI,
                new String[]{"contact_id"}, "phone = ?", new String[]{number}, null)) {
            // Returns 0 when no recent has that number.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private static String destinationOf(String cc) {
        try (Cursor c = App.getInstance().getContentResolver().query(AreaCodesContentProvider.CONTENT_URI,
                new String[]{"destination"}, "cc = ?", new String[]{cc}, null)) {
            // Null both when the provider returns no cursor and when no row has that prefix.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The letters of the list's fast-scroll index. */
    private static List<Object> sections(ListView list) {
        // The list has a header, so its adapter is a HeaderViewListAdapter; the section index
        // lives in the wrapped adapter.
        return Arrays.asList(((SectionIndexer) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getSections());
    }

    /** The contact names a list shows (the header row aside). */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads only the rows currently laid out, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contacts_item_name);
            // Rows without a name view, such as the header, are skipped.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
