/*
 * Activity that lets the user choose how a verification PIN is delivered, with one button per
 * method described in the caller's map. It reads AVAILABLE_CAREERS only when PHONE_NUMBER is also
 * in the extras, and that map goes from a method key to a map of method data. The phone number is
 * displayed, and without a usable map an error dialog appears and no buttons are built. Tapping a
 * button returns its method key under SELECTED_VALIDATION_METHOD with RESULT_OK and finishes.
 */
package com.zenvevo.AVTMobile.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.activities.BaseActivity;
import com.zenvevo.AVTMobile.utils.DialogUtils;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

public class SelectPinSendTypeActivity extends BaseActivity {

    public static final String AVAILABLE_CAREERS = "com.zenvevo.AVTMobile.available_careers";
    public static final String PHONE_NUMBER = "com.zenvevo.AVTMobile.phoneNumber";
    public static final String SELECTED_VALIDATION_METHOD = "com.zenvevo.AVTMobile.SelectedValidationMethod";

    /**
     * Maps a method key to a pair of drawables, with the icon at index 0 and the button background
     * at index 1.
     */
    private final static Map<String, Integer[]> PROVIDER_STYLES = ImmutableMap.<String, Integer[]>builder()
            .put("sms", new Integer[]{R.drawable.ic_sms, R.drawable.round_corner_bg_blue})
            .put("viber", new Integer[]{R.drawable.ic_viber, R.drawable.round_corner_bg_viber})
            .put("voice", new Integer[]{R.drawable.ic_whatsapp, R.drawable.round_corner_bg_whatsapp})
            .put("whatsapp", new Integer[]{R.drawable.ic_whatsapp, R.drawable.round_corner_bg_whatsapp})
            .build();


    private Map availableTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_send_pin_activity);

        configureToolbar(R.id.activity_select_send_pin_toolbar, R.mipmap.toolbar_close);

        Bundle bundle = getIntent().getExtras();
        // If either key is missing, nothing is read, availableTypes stays null and the error path
        // below runs.
        if(bundle != null && bundle.containsKey(AVAILABLE_CAREERS) && bundle.containsKey(PHONE_NUMBER)) {
            // cast to Map.
            Serializable types = bundle.getSerializable(AVAILABLE_CAREERS);
            // A non-Map extra is ignored the same way, leaving availableTypes null.
            if(types instanceof Map) {
                this.availableTypes = (Map) types;
            }

            // phoneNumber
            String phoneNumber = (String) bundle.getSerializable(PHONE_NUMBER);
            TextView pnTxt = findViewById(R.id.verify_by_phone_number_text);
            pnTxt.setText(phoneNumber);
        }


        if(availableTypes == null) {
            DialogUtils.showSomethingWentWrong(this, true);
            return;
        }


        ViewGroup cont = findViewById(R.id.select_pin_send_type_container);
        // Only entries whose value is a Map holding a "title" become buttons, and the title must
        // be a String for the cast below.
        for(Map.Entry<String, Object> e: ((Map<String, Object>)this.availableTypes).entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();

            // the value is expected to be a map
            if(!(value instanceof Map)) {
                continue;
            }

            Map methodData = (Map) value;
            // validate if the method contain title key (for UI)
            if(!methodData.containsKey("title")) {
                continue;
            }

            // With attachToRoot false the view gets the container's layout params but is added
            // only after it is styled.
            View navBtn = getLayoutInflater().inflate(R.layout.verification_provider_button_template, cont, false);
            TextView txtView = navBtn.findViewById(R.id.btntxt);
            txtView.setText((String) methodData.get("title"));

            // Adding UI Styles for each button.
            Integer stylesForButton[] = PROVIDER_STYLES.get(key);
            ImageView imgView = navBtn.findViewById(R.id.btnimg);
            // For example, {"viber": {"title": "Viber"}, "email": {"title": "Email"}} yields one
            // button, because "email" has no style pair and lands in this empty branch without
            // being added.
            if(stylesForButton == null || stylesForButton.length != 2) {

            } else {
                // set style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    imgView.setImageDrawable(getResources().getDrawable(stylesForButton[0], getApplicationContext().getTheme()));
                    navBtn.setBackground(getResources().getDrawable(stylesForButton[1], getApplicationContext().getTheme()));
                } else {
                    imgView.setImageDrawable(getResources().getDrawable(stylesForButton[0]));
                    navBtn.setBackground(getResources().getDrawable(stylesForButton[1]));
                }

                // add listener
                navBtn.setOnClickListener(view -> {
                    Intent returnIntent = new Intent();
                    // The map key is returned, so the caller receives a value such as "sms" rather
                    // than the displayed title.
                    returnIntent.putExtra(SELECTED_VALIDATION_METHOD, key);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                });

                // Add button to container
                cont.addView(navBtn);
            }
        }

    }
}
