package com.zenvevo.AVTMobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvevo.AVTMobile.R;

/**
 * The app's standard dialogs. A null listener lets a button just close the dialog.
 */
public class DialogUtils {

    public static void showAlertDialog(Context context, int title, int message) {
        // Resolves both strings with the given context and shows the same OK-only dialog as the
        // String form.
        showAlertDialog(context, context.getString(title), context.getString(message));
    }

    public static void showAlertDialog(Context context, String title, String message) {
        // A plain Context is enough here because OK has no listener and only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    public static void showAlertDialog(Activity activity, int title, int message, DialogInterface.OnClickListener okListener) {
        showAlertDialog(activity, activity.getString(title), activity.getString(message), okListener);
    }

    /**
     * The dialog closes after OK whether or not okListener is null. Back closes it without calling
     * the listener.
     */
    public static void showAlertDialog(Activity activity, String title, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, okListener)
                .show();
    }

    public static void showAlertDialog(Activity activity, int title, int message, int positiveText, int negativeText,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        // All four texts are resolved before building, so a wrong resource id throws before
        // anything is shown.
        showAlertDialog(activity, activity.getString(title), activity.getString(message), activity.getString(positiveText),
                activity.getString(negativeText), positiveListener, negativeListener);
    }

    /**
     * A question without a title.
     */
    public static void showAlertDialog(Activity activity, int message, int positiveText, int negativeText,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        showAlertDialog(activity, activity.getString(message), activity.getString(positiveText),
                activity.getString(negativeText), positiveListener, negativeListener);
    }

    /**
     * A question without a title.
     */
    public static void showAlertDialog(Activity activity, String message, String positiveText, String negativeText,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        // A null title leaves the title row out.
        showAlertDialog(activity, null, message, positiveText, negativeText, positiveListener, negativeListener);
    }

    /**
     * A null button text leaves that button out.
     */
    public static void showAlertDialog(Activity activity, String title, String message, String positiveText, String negativeText,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message);
        // A listener without its text is dropped together with the button.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    /**
     * Try again and Cancel both go to the listener, which tells them apart by the button.
     */
    public static void showTimeOutDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // The dialog stays cancelable, so Back closes it without calling the listener for either
        // button.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_time_out)
                .setMessage(R.string.time_out_message)
                .setPositiveButton(R.string.dialog_try_again, listener)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .show();
    }

    /**
     * Only Try again goes to the listener; Cancel just closes the dialog. A dialog that is not
     * cancelable cannot be closed with Back or a touch outside.
     */
    public static void showTimeOutDialog(Activity activity, DialogInterface.OnClickListener tryAgainListener, boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_time_out)
                .setMessage(R.string.time_out_message)
                .setPositiveButton(R.string.dialog_try_again, tryAgainListener)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * The dialog is already showing when returned, and the caller must dismiss it. One that is not
     * cancelable stays until then.
     */
    public static ProgressDialog showProgressDialog(Activity activity, String message, boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        return progressDialog;
    }

    public static void showSomethingWentWrong(Context context) {
        // Only OK is offered, and it only closes the dialog.
        showAlertDialog(context, R.string.dialog_title_error, R.string.something_went_wrong);
    }

    /**
     * With finishOnOk, OK also closes the screen, and the dialog cannot be dismissed otherwise.
     */
    public static void showSomethingWentWrong(final Activity activity, final boolean finishOnOk) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_error)
                .setMessage(R.string.something_went_wrong)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    // Without finishOnOk, OK only closes the dialog and the activity stays.
                    if (finishOnOk) {
                        activity.finish();
                    }
                })
                .setCancelable(!finishOnOk)
                .show();
    }

    public static void showOfflineDialog(Context context) {
        showAlertDialog(context, R.string.dialog_title_no_internet, R.string.no_internet_connection);
    }

    public static void showOfflineDialog(Activity activity, DialogInterface.OnClickListener okListener) {
        showAlertDialog(activity, R.string.dialog_title_no_internet, R.string.no_internet_connection, okListener);
    }

    /**
     * For server texts: web addresses, e-mail addresses and phone numbers in the message can be
     * tapped.
     */
    public static void showLinkifiedAlert(Activity activity, String title, String message, DialogInterface.OnClickListener okListener) {
        // Linkify needs a Spannable to attach its link spans to, so the plain message is wrapped
        // first.
        SpannableString linkified = new SpannableString(message);
        Linkify.addLinks(linkified, Linkify.ALL);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(linkified)
                .setPositiveButton(R.string.dialog_ok, okListener)
                .show();
        // The message view exists only after show(). Without the movement method the links are
        // drawn but cannot be tapped.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
