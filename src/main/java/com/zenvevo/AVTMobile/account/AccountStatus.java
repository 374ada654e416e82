/*
 * Three account status levels: regular, silver and gold.
 */
package com.zenvevo.AVTMobile.account;

public enum AccountStatus {
    REGULAR,
    SILVER,
    GOLD;
}
