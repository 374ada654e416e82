/*
 * Builds a clickable banner view from a label, a link, an optional icon URL and two colors. The
 * view is inflated with attachToRoot false, so the caller must add the returned view to holder. A
 * click opens the URL through WebActivity with the given target. The background is a rounded shape
 * in the normal color that shows the pressed color on touch. On Lollipop and later this is a
 * ripple, and on older versions a pressed/unpressed state list. setBackground picks the setter by
 * API level, getBackground picks the drawable type, and getColorSelector and getShape supply its
 * parts.
 */
package com.zenvevo.AVTMobile.account.freeMinutes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CustomTypeFace;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;
import com.zenvevo.mobile.classes.WebActivity;

public class FreeCreditsBanner {

    public static View addFreeCreditBanner(final Activity mActivity, ViewGroup holder, String mLabel,
                                           final String mUrl, String mImageUrl, int colorNormal,
                                           int colorPressed, final String target) {

        View bannerView = mActivity.getLayoutInflater().inflate(R.layout.free_credits_banner, holder, false);
        setBackground(bannerView, colorNormal, colorPressed);
        // mUrl is parsed only when the banner is clicked, not when it is built.
        bannerView.setOnClickListener(v -> WebActivity.openWebView(mActivity, Uri.parse(mUrl), null, target));

        ImageView bannerIcon = bannerView.findViewById(R.id.free_credits_banner_icon);
        TextView bannerText = bannerView.findViewById(R.id.free_credits_banner_text);
        // Only the empty string means there is no icon. A null mImageUrl takes the else branch and
        // is passed to ImageHelper.
        if ("".equals(mImageUrl)) {
            // No icon: hide it and indent the label instead
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The new WRAP_CONTENT params replace the label's existing ones and add a 20dp left
            // margin, converted to pixels for the screen density.
            layoutParams.setMargins(Utils.dpToPx(mActivity.getApplicationContext(), 20), 0, 0, 0);
            bannerText.setLayoutParams(layoutParams);
            bannerIcon.setVisibility(View.GONE);
        } else {
            ImageHelper.initImageViewFromUrl(mImageUrl, bannerIcon);
            bannerIcon.setVisibility(View.VISIBLE);
        }
        bannerText.setTypeface(App.getInstance().getTypeface(CustomTypeFace.AVTTypeFace.ROBOTO_REGULAR));
        bannerText.setText(mLabel);
        return bannerView;
    }

    @SuppressWarnings("deprecation")
    private static void setBackground(View viewToSetBackground, int colorNormal, int colorPressed) {
        // View.setBackground exists only from API 16. Older versions fall back to the deprecated
        // setBackgroundDrawable, which is why the method carries the SuppressWarnings annotation.
        if (Utils.hasJellyBean()) {
            viewToSetBackground.setBackground(getBackground(colorNormal, colorPressed));
        } else {
            viewToSetBackground.setBackgroundDrawable(getBackground(colorNormal, colorPressed));
        }
    }

    private static Drawable getBackground(int colorNormal, int colorPressed) {
        if (Utils.hasLollipop()) {
            // The selector gives the ripple its color, and the content is the rounded shape in the
            // normal color. With a null mask, the ripple is clipped to that content, so it keeps
            // the rounded corners.
            return new RippleDrawable(getColorSelector(colorNormal, colorPressed), getShape(colorNormal), null);
        } else {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The not-pressed entry and the pressed entry each cover exactly one case, so every
            // touch state maps to one of the two shapes.
            stateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, getShape(colorNormal));
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getShape(colorPressed));
            return stateListDrawable;
        }
    }

    @TargetApi(21)
    private static ColorStateList getColorSelector(int colorNormal, int colorPressed) {
        // Rows are matched in order, and the first match wins. The empty state array is the
        // fallback. For example, a pressed-and-focused view matches the first row and gets
        // colorPressed, while a view in no listed state falls through to colorNormal.
        return new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_focused },
                new int[] { android.R.attr.state_activated },
                new int[] { } },
                new int[] { colorPressed, colorPressed, colorPressed, colorNormal });
    }

    private static ShapeDrawable getShape(int color) {
        // The 10dp radius is converted to pixels. The eight values are x/y radius pairs for the
        // four corners, all equal here. Null inset and inner radii give a solid filled rounded
        // rectangle.
        float radius = Utils.dpToPxFloat(10);
        float[] outerRadius = new float[] { radius, radius, radius, radius,
                radius, radius, radius, radius };
        RoundRectShape rr = new RoundRectShape(outerRadius, null, null);
        ShapeDrawable tabDrawable = new ShapeDrawable(rr);
        tabDrawable.getPaint().setColor(color);
        return tabDrawable;
    }
}
