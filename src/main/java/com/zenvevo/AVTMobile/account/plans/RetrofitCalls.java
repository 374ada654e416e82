/*
 * Declares the Retrofit endpoints the app calls: one GET for the offer list, and form-encoded
 * POSTs for device tokens, call-quality ratings, ad rewards, ad pre-show checks and area codes.
 * Each method returns an unstarted Call that the caller must execute or enqueue.
 */
package com.zenvevo.AVTMobile.account.plans;

import com.zenvevo.AVTMobile.adsIntegrator.AdsPreShowGenericResponseModel;
import com.zenvevo.AVTMobile.contacts.PromoData;
import com.zenvevo.AVTMobile.utils.AreaCodesGroup;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface RetrofitCalls {

    /**
     * Without a leading slash this path resolves against the base URL's path, unlike the rooted
     * paths below, which start at the host.
     */
    @GET("offers/get/for/Mobile")
    Call<List<PromoData>> listRepos();

    @FormUrlEncoded
    @POST("/firebase/setToken")
    Call<Void> sendToken(@Field("number") String number , @Field("token") String deviceToken);

    @FormUrlEncoded
    @POST("/set/quality")
    Call<Void> sendCallQuality(@Field("number") String number ,
                               @Field("dest_number") String destinationNumber ,
                               @Field("rating") float rating,
                               @Field("comment") String comment);

    /**
     * Every map entry is sent as one form field.
     */
    @FormUrlEncoded
    @POST("/earn/ad-provider-reward")
    Call<Void> adProviderReward(@FieldMap Map<String, String> getParamsToSend);

    @FormUrlEncoded
    @POST("/earn/ad-pre-show")
    Call<AdsPreShowGenericResponseModel> genericAdPreShow(@FieldMap Map<String, String> getParamsToSend);

    @FormUrlEncoded
    @POST("/earn/impiron-reward")
    Call<ResponseBody> adImpIronReward(@FieldMap Map<String, String> getParamsToSend);

    @FormUrlEncoded
    @POST("/asterisk/get-all-area-codes")
    Call<AreaCodesGroup[]> getAllAreaCodes(@Field("user_porta_id") String userPortaId);

}
