/*
 * An Android fragment that switches between two lists: recent calls from the app's recents content
 * provider, and device contacts limited to an id set supplied by ContactQueryHelper, shown under
 * an account balance header. Two cursor loaders (ids 0 and 1) feed RecentsAdapter and
 * ContactsAdapterSticky, while RecentItemLoader and ContactItemLoader fill in row details in the
 * background and call back so the lists redraw. Edit mode keeps the selected recent ids in
 * mSelectedIds, which is non-null only while that mode is on, and lets the user delete them.
 * Search mode is tracked only by the visibility of the contacts search header. Both modes hide the
 * tabs, the radio group and the balance header. Views are bound in onCreateView before
 * onActivityCreated builds the loaders and adapters, and listeners are added and removed in the
 * paired lifecycle callbacks.
 */
package com.zenvevo.AVTMobile;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zenvevo.AVTMobile.account.payments.BuyCreditActivity;
import com.zenvevo.AVTMobile.activities.BaseFragment;
import com.zenvevo.AVTMobile.activities.MainActivity;
import com.zenvevo.AVTMobile.asyncTasks.AvtTask;
import com.zenvevo.AVTMobile.asyncTasks.NewAsyncTaskManager;
import com.zenvevo.AVTMobile.asyncTasks.tasks.GetAccountInfoTask;
import com.zenvevo.AVTMobile.call.KeypadActivity;
import com.zenvevo.AVTMobile.contacts.ContactDetailsActivity;
import com.zenvevo.AVTMobile.contacts.ContactQueryHelper;
import com.zenvevo.AVTMobile.contacts.ContactsAdapterSticky;
import com.zenvevo.AVTMobile.contacts.contactItem.ContactItemLoader;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.providers.RecentsContentProvider;
import com.zenvevo.AVTMobile.recents.RecentsAdapter;
import com.zenvevo.AVTMobile.recents.RecentsCursorColumnIndexes;
import com.zenvevo.AVTMobile.recents.RecentsDetailsActivity;
import com.zenvevo.AVTMobile.recents.recentItem.RecentItem;
import com.zenvevo.AVTMobile.recents.recentItem.RecentItemCache;
import com.zenvevo.AVTMobile.recents.recentItem.RecentItemLoader;
import com.zenvevo.AVTMobile.slidingTabs.TabPageChangeListener;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.zenvevo.AVTMobile.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The fragment is itself the listener for clicks, both loaders, list scrolling, item clicks, the
 * tab pager and the search box, so each callback below has to work out which list or view fired
 * it.
 */
public class CallsFragment extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, RecentItemLoader.RecentItemLoadListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, RecentsCursorColumnIndexes, ContactQueryHelper.OnTaskFinishedListener,
        ContactItemLoader.ContactItemLoadListener,
        TabPageChangeListener, TextWatcher {

	public static final Uri			RECENTS_URI						= RecentsContentProvider.CONTENT_URI;
	/**
	 * Column 0 must stay "_id", because onItemClick and onItemLongClick read cursor.getString(0)
	 * as the recent item id used for selection and deletion.
	 */
	public static final String[]	RECENTS_PROJECTION				= {"_id", "date_called", "phone", "country_code",
	                                                                   "price", "contact_id", "offline_call", "call_iso_code", "call_destination" };
	/**
	 * Newest call first; when two rows share a date_called value, the _id tiebreak keeps their
	 * order stable between loads.
	 */
	private static final String		RECENTS_SORT_ORDER				= "date_called DESC, _id DESC";

	private final Uri				CONTACTS_URI					= ContactsContract.Contacts.CONTENT_URI;

	private static final int		CONTACTS_LOADER					= 1;
	private static final int		RECENTS_LOADER					= 0;

	/**
	 * Utils.hasHoneycomb picks which display-name column is used; the same column is both
	 * projected and used as the sort key below.
	 */
	private final String			CONTACTS_NAME					= Utils.hasHoneycomb() ?
														ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
														: ContactsContract.Contacts.DISPLAY_NAME;
	/**
	 * Null until onActivityCreated builds it as "_id IN (<ids>) " from ContactQueryHelper;
	 * onTaskFinished rebuilds it, and every contacts query uses it, filtered or not.
	 */
	private String					CONTACTS_SELECTION;
	/**
	 * "_id" comes first because onItemClick reads the contact id with cursor.getLong(0).
	 */
	private final String[]			CONTACTS_PROJETION				= {"_id", CONTACTS_NAME};
	/**
	 * COLLATE LOCALIZED orders the names by the device locale's rules rather than plain byte
	 * order.
	 */
	private final String			SORT_ORDER						= CONTACTS_NAME + " COLLATE LOCALIZED ASC";

	private View					refreshLoader;
	private View					balanceHeader;
	private View					refreshBtn;
	private View					recentsEmptyLayout;
	private View					contactsEmptyLayout;
	private View					mKeypadBtn;
	private View					tabs;
	private View					contactsHeaderLayout;
	private View					removeBtn;
	private View					mSearchLayout;
	private View					recentsFooterLayout;
	private View					recentsHeaderLayout;
	private RadioGroup				radioGroup;
	private RadioButton				recentsBtn;
	private RadioButton				contactsBtn;
	private View					recentsLayout;
	private View					contactsLayout;
	private ListView				contactsList;
	private ListView				recentsList;
	private TextView				contactAdd;
	private EditText				searchEdittext;
	private TextView				mSelectedCount;
	private TextView				balanceCurrency;
	private TextView				balance;

	/**
	 * Changed only in enableEditMode, and only when the host is a MainActivity; the back-key
	 * handler and both item-click handlers branch on it.
	 */
	private boolean					isInEditMode					= false;

	private RecentsAdapter			recentsAdapter;
	private ContactsAdapterSticky	contactsAdapter;
	private RecentItemLoader		recentItemLoader;
	private ContactItemLoader		contactItemLoader;
	/**
	 * Null outside edit mode, so select, unselect and isSelected all do nothing or return false
	 * until enableEditMode(true) creates a fresh list.
	 */
	private ArrayList<String>		mSelectedIds;

	/**
	 * The last text typed in the search box; null or empty makes onCreateLoader query the
	 * unfiltered contacts URI.
	 */
	private String					constraintString;
	private RecentItemCache			mRecentItemCache;

	/**
	 * Rebinds both lists, then posts itself again after 60000 ms, so while the fragment is resumed
	 * the rows are redrawn about once a minute. onResume removes any pending post before it runs
	 * this, and onPause removes it as well.
	 */
	private final Runnable			regularUpdateView				= new Runnable() {
																		@Override
																		public void run() {
																			recentsAdapter.notifyDataSetChanged();
																			contactsAdapter.notifyDataSetChanged();
																			App.getInstance().getUiHandler()
																				.postDelayed(regularUpdateView, 60000);
																		}
																	};
	/**
	 * Set by a long press that enters edit mode. The next click on a row that is already selected
	 * clears the flag and returns without unselecting that row.
	 */
	private boolean					justLongClicked					= false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View baseView = inflater.inflate(R.layout.fragment_numbers, container, false);
        // Inflated with no parent and added below as the contacts list header, so views looked up
        // through mContactsLayout live inside that header and not in baseView.
        View mContactsLayout = inflater.inflate(R.layout.contacts_header, null);

        balanceHeader = baseView.findViewById(R.id.balance_header);
        recentsEmptyLayout = baseView.findViewById(R.id.recent_empty_layout);
        contactsEmptyLayout = baseView.findViewById(R.id.contacts_empty_layout);

        TextView noRecentsDescription = baseView.findViewById(R.id.recent_empty_text);
        noRecentsDescription.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_LIGHT));

        TextView recentsHeader = baseView.findViewById(R.id.recent_header_text);
        recentsHeader.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        TextView noContactsDescription = baseView.findViewById(R.id.contacts_empty_text);
        noContactsDescription.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_LIGHT));

        TextView noContactsAdd = baseView.findViewById(R.id.empty_contacts_add_text);
        noContactsAdd.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_LIGHT));

        TextView searchEdit = baseView.findViewById(R.id.contacts_search_edittext);
        searchEdit.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        TextView balanceCurrency = baseView.findViewById(R.id.credit_currency);
        balanceCurrency.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        balance = baseView.findViewById(R.id.acc_balance);
        balance.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        this.balanceCurrency = baseView.findViewById(R.id.credit_currency);

        refreshBtn = baseView.findViewById(R.id.balance_refresh);
        refreshBtn.setOnClickListener(this);
        refreshLoader = baseView.findViewById(R.id.balance_refresh_loader);

        recentsList = baseView.findViewById(R.id.recent_listview);
        recentsList.setFastScrollEnabled(true);

        contactsList = baseView.findViewById(R.id.contacts_listview);
        contactsList.setFastScrollEnabled(true);
        // Passing false for isSelectable keeps the header from being clicked as a row. The header
        // takes position 0, which is why the click handlers use parent.getItemAtPosition, since
        // that already accounts for header rows.
        contactsList.addHeaderView(mContactsLayout, null, false);

        recentsFooterLayout = baseView.findViewById(R.id.recent_footer_layout);
        recentsHeaderLayout = baseView.findViewById(R.id.recents_header_layout);
        contactsHeaderLayout = baseView.findViewById(R.id.contacts_search);

        mKeypadBtn = baseView.findViewById(R.id.recent_keypad_btn);
        mKeypadBtn.setOnClickListener(this);

        mSelectedCount = baseView.findViewById(R.id.recent_header_selected_count);
        mSelectedCount.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        mSearchLayout = mContactsLayout.findViewById(R.id.contacts_search_layout);

        // Same view as searchEdit above; this field is the one the text watcher, the keyboard
        // helpers and the search-mode code use.
        searchEdittext = baseView.findViewById(R.id.contacts_search_edittext);
        searchEdittext.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        searchEdittext.addTextChangedListener(this);

        contactAdd = mContactsLayout.findViewById(R.id.contacts_add_text);
        contactAdd.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));

        removeBtn = baseView.findViewById(R.id.contacts_search_remove);
        removeBtn.setOnClickListener(this);

        View backBtn = baseView.findViewById(R.id.recent_header_back);
        backBtn.setOnClickListener(this);

        View selectAllBtn = baseView.findViewById(R.id.recent_select_all_btn);
        selectAllBtn.setOnClickListener(this);

        View deleteBtn = baseView.findViewById(R.id.recent_delete_btn);
        deleteBtn.setOnClickListener(this);

        View addContactBtn = baseView.findViewById(R.id.empty_contacts_add_layout);
        addContactBtn.setOnClickListener(this);

        View searchBarBtn = mContactsLayout.findViewById(R.id.contacts_search);
        searchBarBtn.setOnClickListener(this);

        View addContactLayout = mContactsLayout.findViewById(R.id.contacts_add_layout);
        addContactLayout.setOnClickListener(this);

        View backBtnSearch = baseView.findViewById(R.id.contacts_search_back);
        backBtnSearch.setOnClickListener(this);

        View addCreditBtn = baseView.findViewById(R.id.buy_credit_btn);
        addCreditBtn.setOnClickListener(this);

        recentsLayout = baseView.findViewById(R.id.recents_layout);
        contactsLayout = baseView.findViewById(R.id.contacts_layout);

        radioGroup = baseView.findViewById(R.id.numbers_header);

        recentsBtn = baseView.findViewById(R.id.recents_button);
        recentsBtn.setOnClickListener(this);
        contactsBtn = baseView.findViewById(R.id.contacts_button);
        contactsBtn.setOnClickListener(this);

        // tabs is set only when the host is a MainActivity; with any other host it stays null.
        FragmentActivity act = this.getActivity();
        if (act != null && act instanceof MainActivity) {
            MainActivity activity = (MainActivity) act;
            tabs = activity.getTabsLayout();
        }

        return baseView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needs getView(), which is non-null here because onCreateView has already returned the
		// root view.
		initLocalBackPress();

		// cache
		recentItemLoader = new RecentItemLoader();
		// The same cache is read in onItemClick, so a recent item that was already loaded for its
		// row is passed to the details screen without being rebuilt from the cursor.
		mRecentItemCache = RecentItemCache.getInstance(getActivity().getSupportFragmentManager(), 0.2f);
		recentItemLoader.addCache(mRecentItemCache);
		recentItemLoader.setRecentItemLoadListener(this);

		// The adapter starts with no cursor; the recents loader supplies one through
		// onLoadFinished.
		recentsAdapter = new RecentsAdapter(getActivity(), this, null, 0, recentItemLoader);
		recentsList.setOnScrollListener(this);
		recentsList.setOnItemClickListener(this);
		recentsList.setOnItemLongClickListener(this);

		ContactQueryHelper contactQueryHelper = ContactQueryHelper.getInstance(App.getInstance()
			.getApplicationContext());
		// Limits the contacts list to the ids ContactQueryHelper holds at this moment;
		// onTaskFinished rebuilds the string once the helper's scan finishes.
		CONTACTS_SELECTION = "_id IN (" + contactQueryHelper.getInternationIdsQueryString()
			+ ") ";
		// Paired with removeTaskFinishedListener in onDestroyView.
		contactQueryHelper.addTaskFinishedListener(this);

		contactItemLoader = new ContactItemLoader();
		contactItemLoader.addCache(getActivity().getSupportFragmentManager(), 0.2f);
		contactItemLoader.setContactItemLoadLisener(this);

		setHasOptionsMenu(true);

		contactsAdapter = new ContactsAdapterSticky(getActivity(), null, 0, contactQueryHelper, contactItemLoader);

		contactsList.setOnItemClickListener(this);
		contactsList.setOnScrollListener(this);

		// load balance
		setBalance();
		NewAsyncTaskManager.getInstance()
			.addAsyncTaskStatusListener(this);
		NewAsyncTaskManager.getInstance()
			.runAsyncTask(new GetAccountInfoTask(
				getContext()));

		// initLoader reuses an existing loader with the same id, so recreating the view does not
		// start a second recents or contacts query.
		getLoaderManager().initLoader(RECENTS_LOADER, null, this);
		getLoaderManager().initLoader(CONTACTS_LOADER, null, this);

		// hasRecents runs a synchronous query on this thread to pick the starting list: recents if
		// at least one row exists, otherwise contacts.
		if (hasRecents()) {
			radioGroup.check(recentsBtn.getId());
			recentsLayout.setVisibility(View.VISIBLE);
		} else {
			radioGroup.check(contactsBtn.getId());
			contactsLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the recent-details screen only redraws the rows; every other request
		// code goes to the base class.
		if (requestCode == RecentsDetailsActivity.RECENT_DETAILS_ACTIVITY_REQUEST_CODE) {
			recentsAdapter.notifyDataSetChanged();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public void onAsyncTaskFinished(AvtTask taskName, final JSONObject response, int status) {
        // Both task types refresh the balance from preferences, which also swaps the refresh
        // spinner back to the button; every other task is ignored.
        switch (taskName) {
            case PRIVATE_STARTUP_TASKS:
            case GET_ACCOUNT_INFO:
                setBalance();
                break;
            default:
        }
    }

	@Override
	public void onPause() {
		// The periodic redraw is stopped first so it cannot touch the lists while the fragment is
		// paused.
		App.getInstance().getUiHandler().removeCallbacks(regularUpdateView);
		super.onPause();
		// Clears any pause a fling may have left set, so neither loader stays paused after the
		// fragment leaves the screen.
		recentItemLoader.setPauseWork(false);
		showHideKeypad(false);
		contactItemLoader.setPauseWork(false);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Removing before run() leaves exactly one pending post chain, because run() refreshes
		// immediately and then schedules the next redraw.
		App.getInstance().getUiHandler().removeCallbacks(regularUpdateView);
		regularUpdateView.run();

		// Rebinds the adapter of whichever list's radio button is checked.
		if (recentsBtn.isChecked()) {
			showRecent();
		} else if (contactsBtn.isChecked()) {
			showContacts();
		}

		// The keyboard comes back only if the search header is still visible, which is how
		// inSearchMode is defined.
		showHideKeypad(inSearchMode());
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentActivity act = this.getActivity();
		if (act == null) {
			return;
		}
		if (act instanceof MainActivity) {
			MainActivity activity = (MainActivity) act;
			// Paired with removeTabPageChangeListener in onStop, so tab changes reach this
			// fragment only while it is started.
			activity.addTabPageChangeListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		FragmentActivity act = this.getActivity();
		if (act == null) {
			return;
		}
		if (act instanceof MainActivity) {
			MainActivity activity = (MainActivity) act;

			activity.removeTabPageChangeListener(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the two registrations made in onActivityCreated.
		NewAsyncTaskManager.getInstance()
			.removeAsyncTaskStatusListener(this);
		ContactQueryHelper.getInstance(App.getInstance().getApplicationContext())
			.removeTaskFinishedListener(this);
	}

    @Override
    public void onClick(View v) {
        Intent addContactIntent = null;
        switch (v.getId()) {
            case R.id.recents_button:
                // Skipped when that list is already showing, so tapping the checked button does
                // not reset the adapter.
                if (recentsLayout.getVisibility() != View.VISIBLE) {
                    showRecent();
                }
                break;
            case R.id.contacts_button:
                if (contactsLayout.getVisibility() != View.VISIBLE) {
                    showContacts();
                }
                break;
            case R.id.recent_keypad_btn:
                startActivity(new Intent(getActivity(), KeypadActivity.class));
                break;
            case R.id.recent_header_back:
                enableEditMode(false);
                break;
            case R.id.recent_select_all_btn:
                // Acts as a toggle: if every row is selected the selection is cleared, otherwise
                // the missing ids are added.
                ArrayList<String> allItemIds = recentsAdapter.getAllItemIds();
                if (isAllSelected(allItemIds)) {
                    // Unselecting everything brings the count to 0, and updateSelectedCount then
                    // leaves edit mode.
                    unselectAll(allItemIds);
                } else {
                    selectAll(allItemIds);
                }
                break;
            case R.id.recent_delete_btn:
                removeRecent();
                break;
            case R.id.empty_contacts_add_layout:
                // ACTION_INSERT opens the system contact editor, and the extra asks it to close
                // after saving. The call goes through the activity with request code 200, so the
                // result returns to the activity rather than to this fragment's onActivityResult.
                addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
                try {
                    getActivity().startActivityForResult(addContactIntent, 200);
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the insert intent, the user sees a toast and the
                    // exception is reported to analytics instead of crashing.
                    Toast.makeText(getActivity(), R.string.toast_cannot_perform, Toast.LENGTH_SHORT)
                         .show();
                    AvtGoogleAnalitics.trackException(e, "CallsFragment");
                }
                break;
            case R.id.contacts_add_layout:
                addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
                try {
                    getActivity().startActivityForResult(addContactIntent, 200);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.toast_cannot_perform, Toast.LENGTH_SHORT)
                         .show();
                    AvtGoogleAnalitics.trackException(e, "CallsFragment");
                }
                break;
            case R.id.contacts_search:
                enableSearchMode(true);
                break;
            case R.id.contacts_search_back:
                enableSearchMode(false);
                break;
            case R.id.contacts_search_remove:
                // Clearing the text fires afterTextChanged, which restarts the contacts loader
                // unfiltered and hides this remove button again.
                searchEdittext.setText("");
                showHideKeypad(true);
                break;
            case R.id.contacts_listview:
                showHideKeypad(false);
                break;
            case R.id.buy_credit_btn:
                // When offline, the offline dialog is shown and the method returns before the
                // screen is tracked or the purchase screen is started.
                if (!App.getInstance().isOnline()) {
                    DialogUtils.showOfflineDialog(getActivity());
                    return;
                }

                AvtGoogleAnalitics.trackScreen(getActivity(), "AddBalance_Numbers");
                Intent buyCredit = new Intent(getActivity(), BuyCreditActivity.class);
                startActivity(buyCredit);
                break;
            case R.id.balance_refresh:
                // Swaps the refresh button for a spinner until the task finishes and
                // onAsyncTaskFinished calls setBalance, which swaps them back.
                NewAsyncTaskManager.getInstance()
                    .runAsyncTask(new GetAccountInfoTask(
                        getContext()));
                refreshBtn.setVisibility(View.GONE);
                refreshLoader.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

	/**
	 * Shows the balance and currency strings exactly as stored in preferences and always restores
	 * the refresh button.
	 */
	private void setBalance() {
		Preferences preferences = App.getInstance().getPreferences();
        refreshBtn.setVisibility(View.VISIBLE);
        refreshLoader.setVisibility(View.GONE);

		String accBalance = preferences.getBalance();
		String accBalanceCurrency = preferences.getBalanceCurrency();

        balanceCurrency.setText(accBalanceCurrency);
        balance.setText(accBalance);
	}

	/**
	 * Uses the application's content resolver and only checks whether a first row exists, closing
	 * the cursor right after.
	 */
	private static boolean hasRecents() {
		ContentResolver cr = App.getInstance().getContentResolver();
		Cursor cursor = cr.query(RECENTS_URI, RECENTS_PROJECTION, null, null, null);
		boolean hasElement = false;
		if (cursor != null) {
			hasElement = cursor.moveToFirst();
			cursor.close();
		}
		return hasElement;
	}

	/**
	 * Shows recent calls layout and performs associated operations.
	 */
	private void showRecent() {
		// The adapter is set again each time the recents list is shown, so the list rebinds to the
		// current cursor.
		recentsList.setAdapter(recentsAdapter);
		contactsLayout.setVisibility(View.GONE);
		recentsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows contacts layout and performs associated operations.
	 */
	private void showContacts() {
		contactsList.setAdapter(contactsAdapter);
		recentsLayout.setVisibility(View.GONE);
		contactsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows recent calls empty layout and performs associated operations.
	 *
	 * @param isEmpty whether is empty
	 */
	private void setRecentsEmptyMode(boolean isEmpty) {
		if (isEmpty) {
			recentsList.setVisibility(View.GONE);
			recentsEmptyLayout.setVisibility(View.VISIBLE);
			// An empty list forces edit mode off, for example after every recent call has been
			// deleted.
			enableEditMode(false);
		} else {
			recentsList.setVisibility(View.VISIBLE);
			recentsEmptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows contacts empty layout and performs associated operations.
	 *
	 * @param isEmpty whether is empty
	 */
	private void setContactsEmptyMode(boolean isEmpty) {
		if (isEmpty) {
			contactsList.setVisibility(View.GONE);
			contactsEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			contactsList.setVisibility(View.VISIBLE);
			contactsEmptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Initiates requested mode.
	 *
	 * @param enableEditMode requested mode
	 */
	private void enableEditMode(boolean enableEditMode) {
		// With no activity, or a host that is not a MainActivity, nothing changes, including
		// isInEditMode.
		final FragmentActivity actv = getActivity();
		if (actv == null || !(actv instanceof MainActivity)) {
			return;
		}
		isInEditMode = enableEditMode;
		if (enableEditMode) {
			// entering edit mode
			mSelectedIds = new ArrayList<String>();
			tabs.setVisibility(View.GONE);
			recentsHeaderLayout.setVisibility(View.VISIBLE);
			mKeypadBtn.setVisibility(View.GONE);
			recentsFooterLayout.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.GONE);
			balanceHeader.setVisibility(View.GONE);
		} else {
			// leaving edit mode
			if (mSelectedIds != null) {
				mSelectedIds.clear();
				mSelectedIds = null;
				recentsAdapter.notifyDataSetChanged();
			}
			tabs.setVisibility(View.VISIBLE);
			recentsHeaderLayout.setVisibility(View.GONE);
			mKeypadBtn.setVisibility(View.VISIBLE);
			recentsFooterLayout.setVisibility(View.GONE);
			radioGroup.setVisibility(View.VISIBLE);
			balanceHeader.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Initiates requested mode.
	 *
	 * @param showSearchMode requested mode
	 */
	private void enableSearchMode(boolean showSearchMode) {
		// Showing contactsHeaderLayout is what marks search mode on, because inSearchMode reads
		// its visibility.
		if (showSearchMode) {
			tabs.setVisibility(View.GONE);
			contactsHeaderLayout.setVisibility(View.VISIBLE);
			mSearchLayout.setVisibility(View.GONE);
			mKeypadBtn.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			balanceHeader.setVisibility(View.GONE);
			searchEdittext.requestFocus();
		} else {
			tabs.setVisibility(View.VISIBLE);
			// Clearing the text on exit restarts the contacts loader without a filter.
			searchEdittext.setText("");
			contactsHeaderLayout.setVisibility(View.GONE);
			mSearchLayout.setVisibility(View.VISIBLE);
			mKeypadBtn.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.VISIBLE);
			balanceHeader.setVisibility(View.VISIBLE);
		}
		showHideKeypad(showSearchMode);
	}

	/**
	 * Shows or hides keypad (depending on showKeypad parameter).
	 *
	 * @param showKeypad whether keypad should be shown or hidden
	 */
	private void showHideKeypad(boolean showKeypad) {
		// Both calls pass flags of 0. Hiding uses the search box's window token, so it works even
		// when the box does not have focus.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (showKeypad) {
			if (imm != null && searchEdittext != null) {
				imm.showSoftInput(searchEdittext, 0);
			}
		} else {
			if (imm != null && searchEdittext != null) {
				imm.hideSoftInputFromWindow(searchEdittext.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Leaves search mode if it is active.
	 *
	 * @return true if search mode was disabled, false otherwise
	 */
	public boolean disableSearchMode() {
		if (inSearchMode()) {
			enableSearchMode(false);
			return true;
		}
		return false;
	}

	/**
	 * Select all recent calls.
	 *
	 * @param allItemIds ids of all items
	 */
	private void selectAll(ArrayList<String> allItemIds) {
		for (String itemId : allItemIds) {
			select(itemId);
		}
	}

	/**
	 * Unselect all recent calls.
	 *
	 * @param allItemIds ids of all items
	 */
	private void unselectAll(ArrayList<String> allItemIds) {
		for (String itemId : allItemIds) {
			unselect(itemId);
		}
	}

	/**
	 * Select specified recent call.
	 *
	 * @param itemId id of item
	 */
	private void select(String itemId) {
		// Ids already in the list are not added again, which keeps sizes comparable in
		// isAllSelected; each real change updates the count.
		if (mSelectedIds != null && !isSelected(itemId)) {
			mSelectedIds.add(itemId);
			updateSelectedCount();
		}
	}

	/**
	 * Unselect specified recent call.
	 *
	 * @param itemId id of item
	 */
	private void unselect(String itemId) {
		if (mSelectedIds != null && isSelected(itemId)) {
			// remove(Object) removes the first equal string; since select never adds duplicates,
			// this takes the id out completely.
			mSelectedIds.remove(itemId);
			updateSelectedCount();
		}
	}

	/**
	 * @param itemId id of item
	 * @return true if item is selected, false otherwise
	 */
	public boolean isSelected(String itemId) {
		if (mSelectedIds != null) {
			return mSelectedIds.contains(itemId);
		}
		return false;
	}

	/**
	 * @param allItemIds ids of all items
	 * @return true if selected items are all items, false otherwise
	 */
	private boolean isAllSelected(ArrayList<String> allItemIds) {
		// Compares sizes only. For example, with 5 rows and 5 selected ids the select-all button
		// clears the selection, while 4 of 5 makes it select the rest.
		return allItemIds.size() == mSelectedIds.size();
	}

	/**
	 * Updates selected items count.
	 */
	private void updateSelectedCount() {
		// When the count reaches 0, for example after unselecting the last row, edit mode ends
		// instead of showing "0".
		recentsAdapter.notifyDataSetChanged();
		if (mSelectedIds.size() == 0) {
			enableEditMode(false);
		} else {
			mSelectedCount.setText(String.valueOf(mSelectedIds.size()));
		}
	}

	/**
	 * Removes selected recent calls.
	 */
	private void removeRecent() {
		if (mSelectedIds == null) {
			return;
		}

		// Builds one placeholder per id: three selected ids give "_id IN (?,?,?)" with args
		// holding the ids, so the ids are passed as bound arguments and not put into the SQL text.
		String args[] = new String[mSelectedIds.size()];
		StringBuilder wherePlaceholders = new StringBuilder();
		for (int i = 0 ; i < mSelectedIds.size() ; i++) {
			args[i] = mSelectedIds.get(i);

			if (i == 0) {
				wherePlaceholders.append("?");
			} else {
				wherePlaceholders.append(",?");
			}
		}

		String where = "_id IN " + "("
			+ wherePlaceholders + ")";
		// Deletes the rows through the recents provider, then redraws and leaves edit mode, which
		// also clears mSelectedIds.
		getActivity().getContentResolver().delete(RECENTS_URI, where, args);
		recentsAdapter.notifyDataSetChanged();
		enableEditMode(false);
	}

	private void vibrate() {
		Vibrator v = (Vibrator) getActivity()
			.getSystemService(Context.VIBRATOR_SERVICE);
		// Gives a short 50 ms buzz to confirm the long press.
		v.vibrate(50);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the recents list starts edit mode; when recents is not the checked list the press
		// is still consumed and nothing else happens.
		if (!recentsBtn.isChecked()) {
			return true;
		}

		// Once already in edit mode the long press is not consumed, and the row is handled as a
		// plain click.
		if (isInEditMode) {
			return false;
		}

		justLongClicked = true;
		vibrate();
		// getItemAtPosition returns the adapter's cursor moved to that row, so column 0 is that
		// row's _id.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		String itemId = cursor.getString(0);
		enableEditMode(true);
		select(itemId);
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// An unknown loader id returns null.
		CursorLoader cursorLoader = null;
		switch (id) {
			case RECENTS_LOADER:
				cursorLoader = new CursorLoader(getActivity(), RECENTS_URI, RECENTS_PROJECTION, null, null, RECENTS_SORT_ORDER);

				break;
			case CONTACTS_LOADER:

				Uri contentUri = null;

				// Contacts-Search.
				if (constraintString == null || constraintString
					.length() == 0) {
					contentUri = CONTACTS_URI;
				} else {
					contentUri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_FILTER_URI,
						Uri.encode(constraintString));
				}

				// CONTACTS_SELECTION applies in both cases, so search results are still limited to
				// the helper's id set.
				cursorLoader = new CursorLoader(getActivity(), contentUri, CONTACTS_PROJETION, CONTACTS_SELECTION, null, SORT_ORDER);
				break;
			default:
				break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case RECENTS_LOADER:
				// moveToFirst is used only to test whether the cursor has rows; the adapter
				// positions the cursor itself when binding rows.
				recentsAdapter.swapCursor(data);
				if (data != null && data.moveToFirst()) {
					setRecentsEmptyMode(false);
				} else {
					setRecentsEmptyMode(true);
				}
				break;
			case CONTACTS_LOADER:
				contactsAdapter.swapCursor(data);
				if (data != null && data.moveToFirst()) {
					setContactsEmptyMode(false);
				} else {
					setContactsEmptyMode(true);
				}
			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader id is not checked, so a reset of either loader detaches the cursors from both
		// adapters.
		contactsAdapter.swapCursor(null);
		recentsAdapter.swapCursor(null);
	}

	@Override
	public void afterRecentItemLoaded() {
		// Called when a recent item finishes loading in the background; redrawing lets its row
		// show the loaded details.
		recentsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		/*
		 * Stop queuing up item loads while the list is flinging (or we would be querying database
		 * continuously and slow down list scrolling)
		 */
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			recentItemLoader.setPauseWork(true);
			contactItemLoader.setPauseWork(true);
		} else {
			// resume loading once the list is no longer flinging
			recentItemLoader.setPauseWork(false);
			contactItemLoader.setPauseWork(false);
		}

		// Any scroll that is not idle, whether a touch drag or a fling, hides the keyboard.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			showHideKeypad(false);
		}
	}

	private void initLocalBackPress() {
		// The root view has to be focusable and focused to get key events. The listener consumes
		// BACK only in edit mode and returns false otherwise, so the activity still handles a
		// normal back press.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener((v, keyCode, event) -> {
			boolean consumed = false;
			if (KeyEvent.KEYCODE_BACK == keyCode && isInEditMode) {
				enableEditMode(false);
				consumed = true;
			}
			return consumed;
		});
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Do nothing
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both lists share this listener, so the checked radio button decides which kind of row
		// was clicked.
		if (recentsBtn.isChecked()) {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			String itemId = cursor.getString(0);
			if (isInEditMode) {
				if (isSelected(itemId)) {
					if (justLongClicked) {
						justLongClicked = false;
						return;
					} else {
						unselect(itemId);
					}
				} else {
					select(itemId);
				}
			} else {
				// Reuses the item already cached for this id, and builds one from the current
				// cursor row only on a cache miss.
				RecentItem recentItem = mRecentItemCache.getItemFromMemCache(itemId);
				if (recentItem
					== null) {
					recentItem = new RecentItem(cursor);
				}

				Intent details = new Intent(getActivity(), RecentsDetailsActivity.class);
				details.putExtra("bluee.RecentItem", recentItem);
				// This request code is the one onActivityResult checks to redraw the recents list
				// when the details screen closes.
				startActivityForResult(details, RecentsDetailsActivity.RECENT_DETAILS_ACTIVITY_REQUEST_CODE);
			}
		} else if (contactsBtn.isChecked()) {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			// A null cursor means there is no row to open, so nothing is started.
			if (cursor == null) {
				return;
			}
			long contactID = cursor.getLong(0);

			Intent details = new Intent(getActivity(), ContactDetailsActivity.class);

			Bundle bundle = new Bundle();
			bundle.putLong("id", contactID);
			details.putExtras(bundle);

			// Started through the activity without a request code, so no result comes back here.
			getActivity().startActivity(details);
		}

	}

	@Override
	public void onTabPageSelected(int tabPage) {
		// Switching pager tabs closes both edit mode and search mode, which also brings the hidden
		// headers back.
		enableEditMode(false);
		enableSearchMode(false);
	}

	@Override
	public void onTaskFinished() {
		// The callback can arrive after the fragment has been detached, when getLoaderManager
		// would not be usable, so it is ignored then.
		if (!isAdded()) {
			return;
		}
		// Rebuilt from the ids the scan just found; the selection made in onActivityCreated only
		// holds the ids saved by an earlier run.
		CONTACTS_SELECTION = "_id IN (" + ContactQueryHelper.getInstance(App.getInstance()
			.getApplicationContext()).getInternationIdsQueryString() + ") ";
		// restartLoader drops the previous query and runs again with the rebuilt selection and the
		// current search text.
		getLoaderManager().restartLoader(CONTACTS_LOADER, null, this);
	}

	@Override
	public void onAlphabetUpdated() {
		// Tells the sticky adapter its alphabet changed before redrawing, so the section headers
		// are rebuilt.
		contactsAdapter.setAlphabetUpdated();
		contactsAdapter.notifyDataSetChanged();
	}

	@Override
	public void afterContactItemLoaded() {
		// Redraws after a contact item loads in the background so its row shows the loaded
		// details.
		contactsAdapter.notifyDataSetChanged();
	}

	/**
	 * @return true if is in search mode, false otherwise
	 */
	private boolean inSearchMode() {
		return contactsHeaderLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing.
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every change to the text restarts the contacts loader with the new filter, and the
		// adapter gets the same string.
		constraintString = s.toString();
		contactsAdapter.setSearchString(constraintString);
		getLoaderManager().restartLoader(CONTACTS_LOADER, null, this);

		// INVISIBLE keeps the remove button's space in the layout, so the search box does not
		// resize as text is typed or cleared.
		if (s.length() > 0) {
			removeBtn.setVisibility(View.VISIBLE);
		} else {
			removeBtn.setVisibility(View.INVISIBLE);
		}
	}

}
