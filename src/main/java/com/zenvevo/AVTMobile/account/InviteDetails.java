/*
 * Holds an invite description text and writes it into a given TextView on initItem.
 */
package com.zenvevo.AVTMobile.account;

import android.widget.TextView;

public class InviteDetails {

    private final String desc;

    public InviteDetails(String desc) {
        this.desc = desc;
    }

    public void initItem(TextView item) {
        item.setText(desc);
    }

}
