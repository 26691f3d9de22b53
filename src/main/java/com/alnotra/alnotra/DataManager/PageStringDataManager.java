/*
 * Fetches the registration button title and subtitle for the welcome page and caches them in one
 * shared instance. fetchWelcomePageString marks the fetch as done only when the response has a
 * title, then reports success or failure to the optional callback. The getters return the last
 * cached strings, which are null until a response supplies them.
 */
package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONObject;

public class PageStringDataManager {

    private static PageStringDataManager manager = new PageStringDataManager();

    private String mRegistrationButtonTitle = null;
    private String mRegistrationButtonSubTitle = null;
    private boolean mIsFetchedWelcomePageString = false;

    public interface PageStringDataManagerCallback {
        void finish();
        void error(String errorCode, String errorMessage);
    }

    private PageStringDataManager() {}

    public static PageStringDataManager getInstance() {
        return manager;
    }

    public boolean isFetchedWelcomePageString() {
        return mIsFetchedWelcomePageString;
    }

    public void fetchWelcomePageString(NetworkHelper networkHelper, final PageStringDataManagerCallback callback) {
        networkHelper.requestWelcomePageStrings(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // The title alone decides success: a missing or null title clears the flag, while
                // a missing subtitle leaves the flag set and keeps any earlier subtitle.
                mIsFetchedWelcomePageString = true;
                if(!jsonObject.isNull("registration_button_title")) {
                    mRegistrationButtonTitle = jsonObject.optString("registration_button_title");
                }
                else {
                    // Strings cached by an earlier fetch are kept, so the getters can still return
                    // old values while the flag reads false.
                    mIsFetchedWelcomePageString = false;
                }
                if(!jsonObject.isNull("registration_button_subtitle")) {
                    mRegistrationButtonSubTitle = jsonObject.optString("registration_button_subtitle");
                }

                if(mIsFetchedWelcomePageString) {
                    if(callback != null) callback.finish();
                }
                else {
                    // A missing title is reported as JSON_exception with a null message.
                    if(callback != null) callback.error("JSON_exception", null);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // Network errors reach the caller with their original code and message.
                if(callback != null) callback.error(errorCode, errorMessage);
            }
        });
    }

    public String getRegistrationButtonTitle() {
        return mRegistrationButtonTitle;
    }

    public String getRegistrationButtonSubTitle() {
        return mRegistrationButtonSubTitle;
    }
}
