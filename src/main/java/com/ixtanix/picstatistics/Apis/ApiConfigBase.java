/*
 * Holds per-service settings and the signed-in user's key and id, and leaves building the login
 * URL, fetching the profile and gathering statistics to each subclass. A subclass passes its app
 * type, API key, callback URL and base URL to the constructor. The user key and id stay null until
 * set through the setters.
 */
package com.ixtanix.picstatistics.Apis;

public abstract class ApiConfigBase {

    public enum AppType {
        INSTAGRAM,
        EYEEM;
        private static AppType[] allValues = values();
        /**
         * Maps a stored ordinal back to its constant through a cached values() array; any ordinal
         * other than 0 or 1 throws ArrayIndexOutOfBoundsException.
         */
        public static AppType fromOrdinal(int n) {
            return allValues[n];
        }
    }

    String apiKey;
    String loginCallbackUrl;
    String currentUserKey;
    String currentUserId;
    String baseUrl;
    AppType appType;

    public AppType getAppType(){
        return appType;
    }

    public String getLoginCallbackUrl() {
        return loginCallbackUrl;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public String getCurrentUserKey() {
        return currentUserKey;
    }

    public void setCurrentUserKey(String currentUserKey)
    {
        this.currentUserKey = currentUserKey;
    }

    public void setCurrentUserId(String currentUserId)
    {
        this.currentUserId = currentUserId;
    }

    public ApiConfigBase(AppType appType, String apiKey, String loginCallbackUrl, String baseUrl) {
        this.appType = appType;
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.loginCallbackUrl = loginCallbackUrl;
    }

    public abstract String getLoginUrl();

    public abstract UserInfo getUserInfo(String userKey);

    public abstract UserStatisticsData getUserStatistics(String userKey);

}
