/*
 * Holds a promo title and an enabled flag that starts off.
 */
package com.zenvevo.AVTMobile.account.plans;

class PlanPromoInfo {

    private static final String CLASS_NAME = "PlanPromoInfo";

    private String title;
    private boolean enabled = false;

}
