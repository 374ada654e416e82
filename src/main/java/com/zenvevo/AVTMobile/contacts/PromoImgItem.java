package com.zenvevo.AVTMobile.contacts;

/**
 * One promo banner on the contact details screen: the banner picture and the offer page it opens.
 */
public class PromoImgItem {

    /**
     * Both URLs are kept as given; nothing here checks them for null or empty values.
     */
    private final String bannerImgUrl;
    private final String buyUrl;

    public PromoImgItem(String bannerImgUrl, String buyUrl) {
        this.bannerImgUrl = bannerImgUrl;
        this.buyUrl = buyUrl;
    }

    public String getBannerImgUrl() {
        return bannerImgUrl;
    }

    public String getBuyUrl() {
        return buyUrl;
    }
}
