/*
 * Gson model of the pre-show reply, which tryToShow reads to choose between an error dialog and
 * the subclass callback.
 */
package com.zenvevo.AVTMobile.adsIntegrator;

import com.google.gson.annotations.SerializedName;

public class AdsPreShowGenericResponseModel {

    @SerializedName("status")
    private int status;

    @SerializedName("errorMessage")
    private String errorMessage;

    @SerializedName("transport_type")
    private String transportType;

    @SerializedName("errorMessageTitle")
    private String errorMessageTitle;

    @SerializedName("data")
    private WhichAdResponseData[] data;

    @SerializedName("message")
    private String message;

    @SerializedName("messageTitle")
    private String messageTitle;


    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getTransportType() {
        return transportType;
    }

    public String getErrorMessageTitle() {
        return errorMessageTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public boolean isError() {
        // Status 0 means error. A reply with no status field also reads as 0 and so counts as an
        // error, and every other value counts as success.
        return status == 0;
    }

    public WhichAdResponseData[] getData() {
        return data;
    }
}
