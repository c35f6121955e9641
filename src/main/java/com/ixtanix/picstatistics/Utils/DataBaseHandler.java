/*
 * SQLite store with two tables: one for tracked accounts, keyed by user id and app type, and one
 * for snapshots of follower, following and media counts. Every public method takes the same lock,
 * opens the database, runs its query and closes the database again. AddAccount and AddTotalData
 * call other locked methods while already holding the lock, which works because Java monitors are
 * reentrant. App types are stored as enum ordinals, so reordering the enum constants would change
 * the meaning of stored rows.
 */
package com.ixtanix.picstatistics.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixtanix.picstatistics.Apis.AccountDB;
import com.ixtanix.picstatistics.Apis.ApiConfigBase;
import com.ixtanix.picstatistics.Apis.UserInfo;
import com.ixtanix.picstatistics.Apis.UserInfoDB;

import java.util.ArrayList;

public class DataBaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "PicStatistics";

    // Table names
    private static final String TABLE_TOTAL_DATA = "totalData";
    private static final String TABLE_ACCOUNT = "account";

    // Total Data Table Columns names
    private static final String KEY_ID = "id";
    /**
     * The count columns are filled from UserInfo and read back as strings, then parsed as
     * integers.
     */
    private static final String KEY_NUM_FOLLOWERS = "num_followers";
    private static final String KEY_NUM_FOLLOWINGS = "num_followings";
    private static final String KEY_NUM_MEDIA = "num_media";
    /**
     * Holds milliseconds from DateHelper.GetCurrentUnixTimeStamp in a TEXT column, so ordering and
     * range filters compare text; this matches numeric order while all values have the same number
     * of digits.
     */
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_USER_ID = "userid";
    /**
     * Stores ApiConfigBase.AppType.ordinal(); reads map it back with AppType.fromOrdinal.
     */
    private static final String KEY_USER_APPTYPE = "apptype";

    // Account Table Columns names
    public static final String KEY_USER_NAME = "user_name";
    /**
     * The account queries treat only the text "0" here as an active account.
     */
    private static final String KEY_DELETED_TIMESTAMP = "timestamp_delete";
    private static final String KEY_USER_URL_IMG = "user_url_image";
    private static final String KEY_USER_API_KEY = "user_api_key";

    private static final String TAG = "PicStatistics-"+ DataBaseHandler.class.getName();

    /**
     * The single monitor held by every public method, so one call's db.close() cannot close the
     * connection while another call is still using it.
     */
    private final Object lock = new Object();


    /**
     * Opening is deferred: the first getReadableDatabase or getWritableDatabase call creates or
     * upgrades the schema.
     */
    public DataBaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row is one snapshot of a user's counts. Because AddTotalData overwrites the latest
        // row when it falls on today, each day normally holds one row.
        String CREATE_TOTAL_DATA_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TOTAL_DATA + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_USER_ID + " TEXT,"
                + KEY_USER_APPTYPE + " INTEGER,"
                + KEY_TIMESTAMP + " TEXT,"
                + KEY_NUM_FOLLOWERS + " INTEGER,"
                + KEY_NUM_FOLLOWINGS + " INTEGER,"
                + KEY_NUM_MEDIA + " INTEGER"+")";


        // Each row is one account per user id and app type, with its API key and avatar URL.
        String CREATE_ACCOUNTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_USER_ID + " TEXT,"
                + KEY_USER_APPTYPE + " INTEGER,"
                + KEY_USER_NAME + " TEXT,"
                + KEY_USER_URL_IMG + " TEXT,"
                + KEY_DELETED_TIMESTAMP + " TEXT,"
                + KEY_USER_API_KEY + " TEXT"+")";


        // IF NOT EXISTS makes this harmless when onUpgrade calls onCreate on tables that were not
        // dropped.
        db.execSQL(CREATE_TOTAL_DATA_TABLE);
        db.execSQL(CREATE_ACCOUNTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops both tables and recreates them, so all stored accounts and
        // history are lost. An exception is logged and swallowed, leaving the schema as far as the
        // steps got.
        try{
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOTAL_DATA);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNT);

            // Create tables again
            onCreate(db);
        }
        catch(Exception ex){
            Log.e(TAG, "Error onUpgrade database", ex);
        }

    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new Account
    public void AddAccount(String userId, ApiConfigBase.AppType appType, String userApiKey, String userName, String urlImg) {
        // Inserts a new active account, or refreshes the key and image of an existing active one,
        // so repeated logins do not create duplicate rows.
        synchronized (lock){

            // GetAccount locks the same monitor again, which is allowed because the monitor is
            // reentrant; only rows whose delete timestamp is "0" are found.
            AccountDB accountDB = GetAccount(userId, appType);

            if (accountDB == null){
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(KEY_USER_ID, userId); // User id
                values.put(KEY_USER_APPTYPE, appType.ordinal()); // Apptype
                values.put(KEY_USER_API_KEY, userApiKey); //User api key
                values.put(KEY_USER_NAME, userName);
                values.put(KEY_USER_URL_IMG, urlImg);
                // "0" marks the account as active for every account query in this class.
                values.put(KEY_DELETED_TIMESTAMP, "0");

                // Inserting Row
                db.insert(TABLE_ACCOUNT, null, values);
                // The connection is closed after each write; the next call reopens it through
                // getWritableDatabase.
                db.close(); // Closing database connection
            }
            else {
                // != compares String references, so the update runs unless the very same objects
                // are passed in; rewriting equal values leaves the row as it was.
                if (userApiKey != accountDB.getUserApiKey() || urlImg != accountDB.getUrlImg()){
                    // If new output is different we'll update data
                    UpdateAccountApiKey(userId, appType, userApiKey, urlImg);
                }
            }

        }

    }

    /**
     * Has no lock of its own, so it relies on AddAccount holding the lock. It matches on user id
     * and app type without the delete filter, so inactive rows of the same user also get the new
     * key and image. It returns the number of rows changed.
     */
    private int UpdateAccountApiKey(String userId, ApiConfigBase.AppType appType, String userApiKey, String urlImg){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_USER_API_KEY, userApiKey); //User api key
        values.put(KEY_USER_URL_IMG, urlImg);

        // updating row
        int rowsAffectedNumber = db.update(TABLE_ACCOUNT, values, KEY_USER_ID + " = ? AND " + KEY_USER_APPTYPE + " = ?",
                new String[] { userId, String.valueOf(appType.ordinal()) });

        db.close(); // Closing database connection

        return rowsAffectedNumber;
    }

    /**
     * Returns the first active account for the user and app type, or null if there is none.
     */
    public AccountDB GetAccount(String userId, ApiConfigBase.AppType appType){
        AccountDB accountDB = null;

        synchronized (lock){
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_ACCOUNT, null, KEY_USER_ID + "=? AND " + KEY_USER_APPTYPE + "=? AND " + KEY_DELETED_TIMESTAMP + "=?",
                    new String[] { userId, String.valueOf(appType.ordinal()),"0" }, null, null, null, "1");

            if (cursor != null){
                // The count check below guards the column reads; reading from an empty cursor
                // would throw.
                cursor.moveToFirst();

                if (cursor.getCount() > 0){
                    accountDB = new AccountDB(cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                            cursor.getString(cursor.getColumnIndex(KEY_USER_ID)), cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)),
                            cursor.getString(cursor.getColumnIndex(KEY_USER_URL_IMG)), ApiConfigBase.AppType.fromOrdinal(cursor.getInt(cursor.getColumnIndex(KEY_USER_APPTYPE))),
                            cursor.getLong(cursor.getColumnIndex(KEY_DELETED_TIMESTAMP)), cursor.getString(cursor.getColumnIndex(KEY_USER_API_KEY)));
                }

                cursor.close();
            }

            db.close();
        }

        return accountDB;
    }

    // Adding new Total Data
    public void AddTotalData(UserInfo userInfo, ApiConfigBase.AppType appType) {

        // The read of the latest row and the insert or update happen under one lock, so two
        // concurrent calls cannot both insert a row for the same day.
        synchronized (lock){

            // Decides between update and insert. If the latest row was written at 09:00 today and
            // the call comes at 18:00, both truncate to today's midnight, so the row is updated.
            // If the latest row is from 23:50 yesterday and the call comes at 00:10, the midnights
            // differ, so a new row is inserted.
            UserInfoDB infoDB = GetLastTotalData(userInfo.getId(), appType);

            // Today is judged on DateHelper's clock, the one the stored timestamps come from;
            // DateUtils.isToday reads the platform's clock, which a host such as Robolectric fakes.
            if (infoDB != null && DateHelper.TimeStampOnlyDate(infoDB.getTimeStamp())
                    .equals(DateHelper.TimeStampOnlyDate(DateHelper.GetCurrentUnixTimeStamp()))){

                // We just update the data instead of adding new one
                UpdateTotalData(infoDB.getIdRow(), userInfo);
            }
            else {
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();

                values.put(KEY_USER_ID, userInfo.getId()); // User id

                values.put(KEY_USER_APPTYPE,appType.ordinal()); // Apptype

                // The timestamp is set only on insert; UpdateTotalData leaves it alone, so a day's
                // row keeps the time of its first snapshot.
                values.put(KEY_TIMESTAMP, DateHelper.GetCurrentUnixTimeStamp()); // Timestamp

                values.put(KEY_NUM_FOLLOWERS, userInfo.getNumFollowers()); // Num followers

                values.put(KEY_NUM_FOLLOWINGS, userInfo.getNumFollowings());

                values.put(KEY_NUM_MEDIA, userInfo.getNumMedia());

                // Inserting Row
                db.insert(TABLE_TOTAL_DATA, null, values);
                db.close(); // Closing database connection
            }

        }

    }

    /**
     * Returns every active account of the given app type as a new list, which is empty when none
     * match.
     */
    public ArrayList<AccountDB> GetAllActiveAccountsByAppType(ApiConfigBase.AppType appType){

        // TO DO
        // Optimization need to be done here with cursor adapter and asynctaskloader

        ArrayList<AccountDB> accountDBList = new ArrayList<AccountDB>();

        synchronized (lock){
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.query(TABLE_ACCOUNT, null,
                    KEY_USER_APPTYPE + "=? AND " + KEY_DELETED_TIMESTAMP + "=?",
                    new String[] { String.valueOf(appType.ordinal()), "0" }, null, null, null);

            // moveToFirst returns false on an empty result, which skips the do-while loop
            // entirely.
            if (cursor.moveToFirst()) {
                do {
                    AccountDB account = new AccountDB();
                    // The integer id is read as text and parsed back into an int.
                    account.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ID))));
                    // The app type comes from the argument rather than the row; the query
                    // guarantees they match.
                    account.setAppType(appType);
                    account.setDeletedTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_DELETED_TIMESTAMP)));
                    account.setUserId(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                    account.setUserApiKey(cursor.getString(cursor.getColumnIndex(KEY_USER_API_KEY)));
                    account.setUserName(cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)));
                    account.setUrlImg(cursor.getString(cursor.getColumnIndex(KEY_USER_URL_IMG)));

                    // Adding account to list
                    accountDBList.add(account);
                } while (cursor.moveToNext());
            }

            cursor.close();

            db.close();
        }

        return accountDBList;

    }


    /**
     * Same as the overload above, but also requires user_name to contain filterUserName. The
     * filter is bound as a parameter between % wildcards, so an empty filter becomes '%%' and
     * matches every non-null name. Any % or _ inside the filter acts as a wildcard, and SQLite's
     * default LIKE ignores ASCII case.
     */
    public ArrayList<AccountDB> GetAllActiveAccountsByAppType(ApiConfigBase.AppType appType, String filterUserName){

        // TO DO
        // Optimization need to be done here with cursor adapter and asynctaskloader

        ArrayList<AccountDB> accountDBList = new ArrayList<AccountDB>();

        synchronized (lock){
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.query(TABLE_ACCOUNT, null,
                    KEY_USER_APPTYPE + "=? AND " + KEY_DELETED_TIMESTAMP + "=? AND user_name LIKE '%' || ? || '%' ",
                    new String[] { String.valueOf(appType.ordinal()), "0",filterUserName }, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    AccountDB account = new AccountDB();
                    account.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ID))));
                    account.setAppType(appType);
                    account.setDeletedTimestamp(cursor.getLong(cursor.getColumnIndex(KEY_DELETED_TIMESTAMP)));
                    account.setUserId(cursor.getString(cursor.getColumnIndex(KEY_USER_ID)));
                    account.setUserApiKey(cursor.getString(cursor.getColumnIndex(KEY_USER_API_KEY)));
                    account.setUserName(cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)));
                    account.setUrlImg(cursor.getString(cursor.getColumnIndex(KEY_USER_URL_IMG)));

                    // Adding account to list
                    accountDBList.add(account);
                } while (cursor.moveToNext());
            }

            cursor.close();

            db.close();
        }

        return accountDBList;

    }

    /**
     * Overwrites only the three counts of the row with this id, keeping its timestamp and user.
     * Returns the number of rows changed, which is 0 for an unknown id. AddTotalData calls it
     * while already holding the lock.
     */
    public int UpdateTotalData(int idUpdate, UserInfo userInfo){

        synchronized (lock){

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(KEY_NUM_FOLLOWERS, userInfo.getNumFollowers());
            values.put(KEY_NUM_FOLLOWINGS, userInfo.getNumFollowings());
            values.put(KEY_NUM_MEDIA, userInfo.getNumMedia());

            // updating row
            int rowsAffectedNumber = db.update(TABLE_TOTAL_DATA, values, KEY_ID + " = ?",
                    new String[] { String.valueOf(idUpdate) });

            db.close(); // Closing database connection

            return rowsAffectedNumber;
        }

    }

    // Getting Total Data
    public UserInfoDB GetLastTotalData(String idUser, ApiConfigBase.AppType appType) {
        // Returns the newest snapshot for the user and app type, ordered by the text timestamp, or
        // null when none exists.
        UserInfoDB userResult = null;

        synchronized (lock){
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_TOTAL_DATA, null, KEY_USER_ID + "=? AND " + KEY_USER_APPTYPE + "=?",
                    new String[] { idUser, String.valueOf(appType.ordinal()) }, null, null, KEY_TIMESTAMP + " DESC","1");

            if (cursor != null){
                cursor.moveToFirst();

                if (cursor.getCount() > 0){

                    userResult = new UserInfoDB(cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                            cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP)), idUser,
                            Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_NUM_FOLLOWERS))),
                            Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_NUM_FOLLOWINGS))),
                            Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_NUM_MEDIA))));

                }

                cursor.close();
            }

            db.close();
        }

        return userResult;
    }


    public ArrayList<UserInfoDB> GetTotalDataByDateRange(String idUser, ApiConfigBase.AppType appType, Long iniTimestamp, Long endTimestamp)
    {
        // Returns the snapshots whose timestamp lies in [iniTimestamp, endTimestamp], both ends
        // included, oldest first; the list is empty when none match.
        ArrayList<UserInfoDB> listUserInfo = new ArrayList<UserInfoDB>();

        synchronized (lock){
            SQLiteDatabase db = this.getReadableDatabase();

            Log.d(TAG, String.format("Total data from %s to %s", String.valueOf(iniTimestamp),  String.valueOf(endTimestamp)));
            Cursor cursor = db.query(TABLE_TOTAL_DATA, null, KEY_USER_ID + "=? AND " + KEY_USER_APPTYPE + "=? AND " + KEY_TIMESTAMP + " >= ? AND " + KEY_TIMESTAMP + " <= ?",
                    new String[] { idUser, String.valueOf(appType.ordinal()),String.valueOf(iniTimestamp), String.valueOf(endTimestamp) },
                    null, null, KEY_TIMESTAMP + " ASC");

            if (cursor != null){
                cursor.moveToFirst();

                if (cursor.getCount() > 0){
                    do {

                        UserInfoDB userResult = new UserInfoDB(cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                                cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP)), idUser,
                                Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_NUM_FOLLOWERS))),
                                Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_NUM_FOLLOWINGS))),
                                Integer.valueOf(cursor.getString(cursor.getColumnIndex(KEY_NUM_MEDIA))));

                        listUserInfo.add(userResult);

                        Log.d(TAG, String.format("Add user total info with timestamp %s", String.valueOf(userResult.getTimeStamp())));

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            db.close();
        }

        return listUserInfo;
    }


    /**
     * Counts the snapshots in the same inclusive range that GetTotalDataByDateRange uses.
     */
    public int NumOfTotalDataByDateRange(String idUser, ApiConfigBase.AppType appType, Long iniTimestamp, Long endTimestamp)
    {

        int count = 0;

        synchronized (lock){

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("select count(*) from " + TABLE_TOTAL_DATA + " WHERE " + KEY_USER_ID + "=? AND " + KEY_USER_APPTYPE + "=? AND " + KEY_TIMESTAMP + " >= ? AND " + KEY_TIMESTAMP + " <= ?",
                    new String[] { idUser, String.valueOf(appType.ordinal()),String.valueOf(iniTimestamp), String.valueOf(endTimestamp) });

            if (cursor != null){
                cursor.moveToFirst();

                // count(*) always yields exactly one row, so reading column 0 after moveToFirst is
                // always possible.
                count=cursor.getInt(0);

                cursor.close();
            }

            db.close();
        }

        return  count;
    }



    /**
     * Returns the follower count of the newest snapshot minus that of the oldest, within
     * (initialTimeStamp, endTimeStamp]; unlike the range reads above, the start is excluded. For
     * example, with rows at 100 (500 followers), 200 (520) and 300 (515) and a range (100, 300],
     * ini is 520 and fin is 515, giving -5. A single row in range gives 0.
     */
    public Integer GetNumFollowers(String idUser, ApiConfigBase.AppType appType, Long initialTimeStamp, Long endTimeStamp){

        Integer result = 0;

        synchronized (lock){
            SQLiteDatabase db = this.getReadableDatabase();

            String sqlIni = "SELECT " + KEY_NUM_FOLLOWERS + " FROM " + TABLE_TOTAL_DATA
                    + " WHERE " + KEY_USER_ID + "=? AND "
                    + KEY_USER_APPTYPE + "=? AND " + KEY_TIMESTAMP + " >  ? " +
                    " AND " + KEY_TIMESTAMP + "<= ? " +
                    "ORDER BY " + KEY_TIMESTAMP + " ASC" +
                    " LIMIT 1";

            String sqlFin = "SELECT " + KEY_NUM_FOLLOWERS + " FROM " + TABLE_TOTAL_DATA
                    + " WHERE " + KEY_USER_ID + "=? AND "
                    + KEY_USER_APPTYPE + "=? AND " + KEY_TIMESTAMP + " >  ? "+
                    " AND " + KEY_TIMESTAMP + "<= ? " +
                    "ORDER BY " + KEY_TIMESTAMP + " DESC" +
                    " LIMIT 1";

            // Both queries bind the same parameters and differ only in sort direction.
            String[] params = {idUser, String.valueOf(appType.ordinal()),String.valueOf(initialTimeStamp), String.valueOf(endTimeStamp)};

            Cursor cursor = db.rawQuery(sqlIni, params);

            Integer ini = 0;
            // Only the first query sets this; since both queries share one filter, finding a row
            // first means the second query also finds one.
            boolean hasValue = false;
            if (cursor != null){
                cursor.moveToFirst();

                if (cursor.getCount() > 0){
                    hasValue = true;
                    ini = cursor.getInt(cursor.getColumnIndex(KEY_NUM_FOLLOWERS));
                }

                cursor.close();
            }

            Cursor cursorFin = db.rawQuery(sqlFin, params);

            Integer fin = 0;

            if (cursorFin != null){
                cursorFin.moveToFirst();

                if (cursorFin.getCount() > 0){

                    fin = cursorFin.getInt(cursorFin.getColumnIndex(KEY_NUM_FOLLOWERS));
                }

                cursorFin.close();
            }



            result = fin-ini;

            // An empty range yields Constants.NoIntegerValue instead of 0, so callers can tell "no
            // data" apart from "no change".
            if (!hasValue) result = Constants.NoIntegerValue;

            db.close();
        }

        return result;

    }

    /**
     * Mirrors GetNumFollowers for following counts: newest minus oldest in (initialTimeStamp,
     * endTimeStamp], or Constants.NoIntegerValue when the range is empty.
     */
    public Integer GetNumFollowings(String idUser, ApiConfigBase.AppType appType, Long initialTimeStamp, Long endTimeStamp){

        Integer result = 0;

        synchronized (lock){
            SQLiteDatabase db = this.getReadableDatabase();

            String sqlIni = "SELECT " + KEY_NUM_FOLLOWINGS + " FROM " + TABLE_TOTAL_DATA
                    + " WHERE " + KEY_USER_ID + "=? AND "
                    + KEY_USER_APPTYPE + "=? AND " + KEY_TIMESTAMP + " >  ? " +
                    " AND " + KEY_TIMESTAMP + "<= ? " +
                    "ORDER BY " + KEY_TIMESTAMP + " ASC" +
                    " LIMIT 1";

            String sqlFin = "SELECT " + KEY_NUM_FOLLOWINGS + " FROM " + TABLE_TOTAL_DATA
                    + " WHERE " + KEY_USER_ID + "=? AND "
                    + KEY_USER_APPTYPE + "=? AND " + KEY_TIMESTAMP + " >  ? "+
                    " AND " + KEY_TIMESTAMP + "<= ? " +
                    "ORDER BY " + KEY_TIMESTAMP + " DESC" +
                    " LIMIT 1";

            String[] params = {idUser, String.valueOf(appType.ordinal()),String.valueOf(initialTimeStamp), String.valueOf(endTimeStamp)};

            Cursor cursor = db.rawQuery(sqlIni, params);

            Integer ini = 0;

            boolean hasValue = false;

            if (cursor != null){
                cursor.moveToFirst();

                if (cursor.getCount() > 0){
                    hasValue = true;
                    ini = cursor.getInt(cursor.getColumnIndex(KEY_NUM_FOLLOWINGS));
                }

                cursor.close();
            }

            Cursor cursorFin = db.rawQuery(sqlFin, params);

            Integer fin = 0;

            if (cursorFin != null){
                cursorFin.moveToFirst();

                if (cursorFin.getCount() > 0){

                    fin = cursorFin.getInt(cursorFin.getColumnIndex(KEY_NUM_FOLLOWINGS));
                }

                cursorFin.close();
            }



            result = fin-ini;

            if (!hasValue) result = Constants.NoIntegerValue;

            db.close();
        }

        return result;

    }

}
