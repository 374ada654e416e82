package com.zenvevo.AVTMobile.classes;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wrapper class for phone numbers with useful helpers
 *
 */
public class AvtPhoneNumber {
    /**
     * Tag passed with every exception this class reports to analytics.
     */
    private static final String CLASS_NAME = "classes.PhoneNumber";

    /**
     * Always the output of filterDigits, so it holds only digits, '#' and '+', and is never null.
     */
    private final String _value;

    /**
     * Constructor will create and instance of the phone wrapper by using the raw phone number
     * @param number - A phone number to be wrapped. Can be any format which is supported by {@link #filterDigits(String)}
     */
    public AvtPhoneNumber(String number) {
        _value = filterDigits(number);
    }

    /**
     * @return true if the current number is international.
     */
    public boolean isInternational() {
        return AvtPhoneNumber.isInternational(_value);
    }

    /**
     * Checks to see if the given number is international.
     * To check if international, we go through the predefined list of international prefixes
     * to check if the given number has one of them
     * @param number - The phone number to be checked in a string form
     * @return true if the given number has one of the predefined international prefixes.
     */
    public static boolean isInternational(String number) {
        // Prefixes come from preferences on every call, so a change there takes effect without
        // rebuilding any instance.
        JSONArray prefixArray = App.getInstance().getPreferences().getInternationalPrefixes();
        Boolean isInternational = false;
        if (prefixArray != null) {
            for(int i = 0; i < prefixArray.length(); i++) {
                String prefix = null;
                try {
                    prefix = prefixArray.getString(i);
                } catch (JSONException e) {
                    trackException(e);
                }
                // A JSON element that cannot be read as a string leaves prefix null and is
                // skipped; the first matching prefix wins.
                if (prefix != null && number.length() >= prefix.length() && number.startsWith(prefix)) {
                    isInternational = true;
                    break;
                }
            }
        }

        return isInternational;
    }

    /**
     * Strips the first matching international prefix from the filtered value; an unmatched number
     * comes back unchanged.
     */
    public String getCleanValue() {
        return cleanPrefix(_value);
    }

    public static String getCleanValue(String number) {
        return cleanPrefix(number);
    }

    /**
     * Filters before stripping, so "+1 (555)" is reduced to "+1555" before any prefix is compared.
     */
    public static String getCleanFilteredValue(String number) {
        String clean = filterDigits(number);
        return cleanPrefix(clean);
    }

    /**
     * Always adds a leading '+', even when the cleaned value is empty or already begins with '+'.
     */
    public static String getFilteredNumberWithPrefix(String number) {
        return String.format("+%s", getCleanFilteredValue(number));
    }

    public static String filterDigits(String number) {
        return filterDigits(number, false);
    }

    private static String filterDigits(String number, boolean filterOutPlus) {
        if (number == null) {
            return "";
        }
        if (filterOutPlus) {
            return number.replaceAll("[^0-9#]", "");
        } else {
            return number.replaceAll("[^0-9#+]", "");
        }
    }

    /**
     * Only one prefix is removed, the first in list order that matches, so list order matters when
     * one prefix begins another. A null number throws here.
     */
    private static String cleanPrefix(String number) {
        JSONArray prefixArray = App.getInstance().getPreferences().getInternationalPrefixes();
        if (prefixArray != null) {
            for (int i = 0; i < prefixArray.length(); i++) {
                String prefix = null;
                try {
                    prefix = prefixArray.getString(i);
                } catch (JSONException e) {
                    trackException(e);
                }
                if (prefix != null && number.length() >= prefix.length() && number.startsWith(prefix)) {
                    number = number.substring(prefix.length());
                    break;
                }
            }
        }
        return number;
    }

    /**
     * Unlike getCleanFilteredValue this strips the prefix before filtering, so the prefix is
     * matched against the raw text; any '+' left afterwards is dropped before a single '+' is
     * added.
     */
    public static String normilizeNumber(String number) {
        String result;

        result = getCleanValue(number);
        result = filterDigits(result, true);
        result = String.format("+%s", result);

        return result;

    }
    private static void trackException(Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }
}
