/*
 * Activity that shows a searchable list of countries passed in by the caller and returns the one
 * the user taps. The list arrives as a serializable extra under ITEMS_KEY and feeds
 * CountriesAdapter. Each edit to the search field re-filters the adapter and shows or hides the
 * clear button. A tap sends that single CountryItem back under the same key with RESULT_OK and
 * closes the screen.
 */
package com.zenvevo.AVTMobile.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.utils.DividerItemDecoration;

import java.util.ArrayList;

public class SelectCountry extends BaseActivity implements TextWatcher, CountryItem.OnCountryItemClickListener {

    /**
     * Used for both the incoming list and the single item sent back, so a caller reading the
     * result gets one CountryItem, not a list.
     */
    public static final String ITEMS_KEY = "com.zenvevo.AVTMobile.CountryItems";

    private EditText searchEdittext;
    private View removeBtn;
    private RecyclerView mRecyclerView;
    private CountriesAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ArrayList<CountryItem> mItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        configureToolbar(R.id.select_county_toolbar, R.mipmap.toolbar_close);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(ITEMS_KEY)) {
            // Without this extra mItems stays null, and the adapter below is built with null.
            mItems = (ArrayList<CountryItem>) bundle.getSerializable(ITEMS_KEY);
        }

        searchEdittext = findViewById(R.id.select_country_edittext);
        searchEdittext.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_LIGHT));
        searchEdittext.addTextChangedListener(this);

        removeBtn = findViewById(R.id.select_country_remove);
        // Clearing the text fires afterTextChanged, which resets the filter and hides this button.
        removeBtn.setOnClickListener(v -> {
            searchEdittext.setText("");
        });


        mRecyclerView = findViewById(R.id.select_country_rv);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CountriesAdapter(mItems, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's close icon behaves like the back key, and the call still falls
                // through to the superclass.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    public void afterTextChanged(Editable editable) {
        // filter your list from your input
        mAdapter.getFilter().filter(editable);

        if (editable.length() > 0) {
            removeBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the search field does not
            // shift as the button toggles.
            removeBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCountryItemClick(CountryItem item) {
        // No result is set when no list was passed in.
        if (mItems != null) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra(ITEMS_KEY, item);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }
}
