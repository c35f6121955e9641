/*
 * Holds one saved account: its row id, the platform's user id, name, picture URL, app type, a
 * deletion timestamp and the API key for that user. The full constructor fills every field at
 * once. The empty constructor plus the setters let a caller fill it field by field.
 */
package com.ixtanix.picstatistics.Apis;

/**
 * One stored account, as DataBaseHandler reads it from the account table.
 */
public class AccountDB {

    /**
     * id is the database row id. It can be set here but has no getter in this class.
     */
    private int id;
    private String userId;
    private String userName;
    private String urlImg;
    private ApiConfigBase.AppType appType;
    private long deletedTimestamp;
    private String userApiKey;

    public AccountDB() {
    }

    public AccountDB(int id, String userId, String userName, String urlImg, ApiConfigBase.AppType appType,
                     long deletedTimestamp, String userApiKey) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.urlImg = urlImg;
        this.appType = appType;
        this.deletedTimestamp = deletedTimestamp;
        this.userApiKey = userApiKey;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public ApiConfigBase.AppType getAppType() {
        return appType;
    }

    public void setAppType(ApiConfigBase.AppType appType) {
        this.appType = appType;
    }

    public void setDeletedTimestamp(long deletedTimestamp) {
        this.deletedTimestamp = deletedTimestamp;
    }

    public String getUserApiKey() {
        return userApiKey;
    }

    public void setUserApiKey(String userApiKey) {
        this.userApiKey = userApiKey;
    }
}
