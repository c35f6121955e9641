/*
 * Talks to the Instagram API: it builds the login URL, reads the signed-in user's profile and
 * counts, and gathers per-photo statistics for the tracked months. getUserStatistics pages through
 * recent media on the calling thread and adds each photo's likes, comments and a photo count to
 * its month. For each photo it also submits background requests for likers and commenters, tagged
 * with that month. Once paging stops, it reads every future in submission order, tallies admirers
 * per month with addAdmirers, and attaches the admirer and media maps to UserStatisticsData. One
 * HttpHelper is shared by the paging loop and the background requests. It is disposed, and the
 * executor shut down, in the finally block.
 */
package com.ixtanix.picstatistics.Apis;

import android.util.Log;

import com.ixtanix.picstatistics.Utils.Constants;
import com.ixtanix.picstatistics.Utils.DateHelper;
import com.ixtanix.picstatistics.Utils.DoGetCallback;
import com.ixtanix.picstatistics.Utils.HttpHelper;
import com.ixtanix.picstatistics.Utils.HttpRequestResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramApi extends ApiConfigBase {

    private static final String TAG = "PicStatistics-" + InstagramApi.class.getName();
    /**
     * This is the page size for recent media requests.
     */
    private static final int count = 100;

    /**
     * A system property can replace the base URL, so requests can be pointed at another host.
     * Without it the public v1 endpoint is used.
     */
    public InstagramApi() {
        super(AppType.INSTAGRAM,
                "YOUR_INSTAGRAM_CLIENT_ID",
                "http://localhost/login",
                System.getProperty("picstatistics.instagram.url", "https://api.instagram.com/v1/"));
    }

    /**
     * Login.shouldOverrideUrlLoading reads access_token out of that fragment.
     */
    @Override
    public String getLoginUrl() {
        // Implicit flow: the access token comes back in the fragment of the callback URL.
        return String.format("https://instagram.com/oauth/authorize/?client_id=%s&redirect_uri=%s&response_type=token",
                this.apiKey, this.loginCallbackUrl);
    }

    @Override
    public UserInfo getUserInfo(String userKey) {
        // Returns null when the request or parsing fails, or when the reply has no "data".
        UserInfo userInfo = null;
        // If counts is missing after the user was parsed, the exception is only logged, and a
        // UserInfo with zero counts is still returned.
        try {
            HttpHelper httpHelper = new HttpHelper();
            JSONObject json;
            try {
                // The helper is disposed right after its single request, even when that request
                // throws. Each call therefore builds and frees its own connection pool.
                json = httpHelper.DoGet(baseUrl + String.format("users/self?access_token=%s", userKey));
            } finally {
                httpHelper.Dispose();
            }
            if (json.has("data")) {
                JSONObject user = json.getJSONObject("data");
                userInfo = new UserInfo(user.getString("id"), user.getString("username"), user.getString("profile_picture"));

                JSONObject counts = user.getJSONObject("counts");
                userInfo.setNumMedia(counts.getInt("media"));
                userInfo.setNumFollowers(counts.getInt("followed_by"));
                userInfo.setNumFollowings(counts.getInt("follows"));
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error retrieving user information:" + ex.getMessage(), ex);
        }
        return userInfo;
    }

    @Override
    public UserStatisticsData getUserStatistics(String userKey) {
        // This object is returned even when gathering fails, holding whatever was collected before
        // the exception.
        UserStatisticsData userStatisticsData = new UserStatisticsData(AppType.INSTAGRAM);

        HttpHelper httpHelper = new HttpHelper();
        final String endpointMedia = "users/self/media/recent?access_token=%s&count=%d";
        final String endpointLikes = "media/%s/likes?access_token=%s";
        final String endpointComments = "media/%s/comments?access_token=%s";

        // The pool size matches the per-route connection limit that HttpHelper sets from the same
        // constant.
        ExecutorService executor = Executors.newFixedThreadPool(Constants.NumberThreads);
        List<Future<HttpRequestResult>> futures = new ArrayList<>();

        // Outer keys are month numbers from DateHelper.GetMonthNumber. Media inner maps are keyed
        // by media id, so a repeated id replaces the earlier entry. Admirer inner maps are keyed
        // by user id and add to the existing counts.
        HashMap<Integer, HashMap<String, UserCounterData>> admirersMonth = new HashMap<>();
        HashMap<Integer, HashMap<String, MediaCounterData>> listMediaCounterMonth = new HashMap<>();

        try {
            // The same periods as EyeEmApi's, in milliseconds.
            Long timeStampNow = DateHelper.GetCurrentUnixTimeStamp();
            userStatisticsData.GetByMonth(3).setTimeStampIni(DateHelper.GetMonthAgoUnixTimeStamp(3));
            userStatisticsData.GetByMonth(3).setTimeStampEnd(timeStampNow);
            userStatisticsData.GetByMonth(2).setTimeStampIni(DateHelper.GetMonthAgoUnixTimeStamp(2));
            userStatisticsData.GetByMonth(2).setTimeStampEnd(DateHelper.GetMonthAgoUnixTimeStampSubstractOneDay(1));
            userStatisticsData.GetByMonth(1).setTimeStampIni(DateHelper.GetMonthAgoUnixTimeStamp(1));
            userStatisticsData.GetByMonth(1).setTimeStampEnd(timeStampNow);

            // The account's id is needed later so addAdmirers can leave out the account's own
            // likes and comments.
            UserInfo userInfo = this.getUserInfo(userKey);
            if (userInfo != null)
                userStatisticsData.setUserId(userInfo.getId());

            // Pages follow pagination.next_max_id until it is missing or a photo is older than
            // three months.
            String url = baseUrl + String.format(endpointMedia, userKey, count);
            while (url != null) {
                JSONObject json = httpHelper.DoGet(url);
                // Cleared first, so a break or a reply without a next page ends the loop.
                url = null;
                // A reply without a data array stops paging altogether.
                JSONArray items = json.optJSONArray("data");
                if (items == null)
                    break;

                boolean olderPhotoFound = false;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject media = items.getJSONObject(i);
                    // created_time is in seconds and is multiplied by 1000 to give the
                    // milliseconds DateHelper works in. A result of -1 means the photo is outside
                    // the tracked months. The rest of this page and all later pages are then
                    // skipped.
                    int currentMonth = DateHelper.GetMonthNumber(media.getLong("created_time") * 1000);
                    if (currentMonth == -1) {
                        olderPhotoFound = true;
                        break;
                    }

                    MediaCounterData mediaCounterData = new MediaCounterData(media.getString("id"));
                    mediaCounterData.setThumbnailUrl(media.getJSONObject("images").getJSONObject("thumbnail").getString("url"));
                    int numLikes = media.getJSONObject("likes").getInt("count");
                    int numComments = media.getJSONObject("comments").getInt("count");
                    mediaCounterData.setNumberLikes(numLikes);
                    mediaCounterData.setNumberComments(numComments);

                    userStatisticsData.GetByMonth(currentMonth).addTotalLikes(numLikes);
                    userStatisticsData.GetByMonth(currentMonth).addTotalComments(numComments);
                    userStatisticsData.GetByMonth(currentMonth).addTotalPhotos(1);

                    // A month's media map is created the first time one of its photos is seen.
                    if (listMediaCounterMonth.get(currentMonth) == null)
                        listMediaCounterMonth.put(currentMonth, new HashMap<String, MediaCounterData>());
                    listMediaCounterMonth.get(currentMonth).put(mediaCounterData.getId(), mediaCounterData);

                    // Likers and commenters are fetched in the background, tagged with the month.
                    if (numLikes > 0)
                        futures.add(executor.submit(new DoGetCallback(httpHelper,
                                baseUrl + String.format(endpointLikes, mediaCounterData.getId(), userKey), currentMonth)));
                    // Requests are only made for nonzero counts, so a photo with no likes or no
                    // comments costs no call and adds no admirers.
                    if (numComments > 0)
                        futures.add(executor.submit(new DoGetCallback(httpHelper,
                                baseUrl + String.format(endpointComments, mediaCounterData.getId(), userKey), currentMonth)));
                }

                JSONObject pagination = json.optJSONObject("pagination");
                // The next page is requested by appending max_id to the first-page URL, not by
                // following a URL given in the reply.
                if (!olderPhotoFound && pagination != null && pagination.has("next_max_id"))
                    url = baseUrl + String.format(endpointMedia, userKey, count) + "&max_id=" + pagination.getString("next_max_id");
            }

            for (Future<HttpRequestResult> future : futures) {
                // get blocks until that request finishes. If the task threw, get throws
                // ExecutionException, and the catch below ends the whole gathering.
                HttpRequestResult result = future.get();
                if (result != null) {
                    // The month tagged at submission decides which month the reply counts toward.
                    // The URL path tells whether it is a likes or a comments reply.
                    Integer month = (Integer) result.getOptionalParam();
                    if (admirersMonth.get(month) == null)
                        admirersMonth.put(month, new HashMap<String, UserCounterData>());
                    addAdmirers(result.getJsonObject(), admirersMonth.get(month), userStatisticsData.getUserId(),
                            result.getUrl().contains("/likes?"));
                }
            }

            // Only months present in these maps receive admirers or media; other months keep
            // whatever GetByMonth already holds.
            for (Integer key : admirersMonth.keySet())
                userStatisticsData.GetByMonth(key).setAdmirers(admirersMonth.get(key));
            for (Integer key : listMediaCounterMonth.keySet())
                userStatisticsData.GetByMonth(key).setMedia(listMediaCounterMonth.get(key));
        } catch (Exception ex) {
            Log.e(TAG, "Error retrieving user statistics:" + ex.getMessage(), ex);
        } finally {
            // Both run on every path. shutdown lets tasks already submitted finish but accepts no
            // new ones.
            httpHelper.Dispose();
            executor.shutdown();
        }
        return userStatisticsData;
    }

    /**
     * Adds one like (likes reply) or one comment (comments reply) per entry to the month's
     * admirers. The account's own likes and comments are left out.
     */
    private void addAdmirers(JSONObject json, HashMap<String, UserCounterData> admirers, String currentUserId, boolean likes) {
        // A parse error stops this reply's loop partway, and the entries already counted stay in
        // the map. For example, two likes and one comment by one user in a month leave that user
        // with likes 2 and comments 1.
        try {
            JSONArray data = json.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                // A likes reply lists the users directly, while a comments reply nests each user
                // under from.
                JSONObject user = likes ? data.getJSONObject(i) : data.getJSONObject(i).getJSONObject("from");
                String idUser = user.getString("id");
                // Ids are compared ignoring case. If currentUserId is null the comparison is
                // false, so every user is counted.
                if (!idUser.equalsIgnoreCase(currentUserId)) {
                    if (!admirers.containsKey(idUser))
                        admirers.put(idUser, new UserCounterData(idUser, user.getString("username"), user.getString("profile_picture")));
                    if (likes)
                        admirers.get(idUser).sumLike();
                    else
                        admirers.get(idUser).sumComment();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error retrieving media likes or comments:" + ex.getMessage(), ex);
        }
    }
}
