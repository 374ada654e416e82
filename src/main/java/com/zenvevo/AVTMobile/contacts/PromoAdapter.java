/*
 * Shows one promo banner image per item in a RecyclerView and makes each banner open its offer
 * page in OfferWebView.
 */
package com.zenvevo.AVTMobile.contacts;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.account.plans.OfferWebView;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;

import java.util.List;

/**
 * The promo banners of the contact details screen; tapping one opens its offer in OfferWebView.
 */
public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.PromoViewHolder> {

    /**
     * Held as the list it was given, so the adapter must be notified of any change made to that
     * list.
     */
    private final List<PromoImgItem> mItems;
    private final Context mContext;

    public PromoAdapter(List<PromoImgItem> items, Context context) {
        mItems = items;
        mContext = context;
    }

    @NonNull
    @Override
    public PromoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_promo_item, parent, false);
        return new PromoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PromoViewHolder holder, int position) {
        final PromoImgItem item = mItems.get(position);
        // ImageHelper loads the banner from its URL into the row's image view.
        ImageHelper.initImageViewFromUrl(item.getBannerImgUrl(), holder.banner);
        // The listener is set on every bind and replaces the previous item's listener on a
        // recycled row, so a tap always opens the offer of the banner now shown.
        holder.banner.setOnClickListener(v -> {
            // The adapter is given the application context, so the offer page starts in a new task.
            Intent intent = new Intent(mContext, OfferWebView.class);
            // The offer page URL travels under the "buyUrl" extra key.
            intent.putExtra("buyUrl", item.getBuyUrl());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class PromoViewHolder extends RecyclerView.ViewHolder {
        final ImageView banner;

        PromoViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, then reused for every item the row is bound to.
            banner = itemView.findViewById(R.id.promo_banner_img);
        }
    }
}
