/*
 * Fetches an EyeEm user's profile and builds three months of like, comment and photo statistics
 * from the EyeEm REST API. getUserStatistics reads the user's photos page by page and files each
 * photo under a month number. For each photo it queues likers and comments URLs, then runs them in
 * batches on a thread pool that shares one HttpHelper. Results come back tagged with their month
 * and are merged into per-month admirer maps. Those maps, and the per-month media maps, are copied
 * into the UserStatisticsData only after paging ends.
 */
package com.ixtanix.picstatistics.Apis;

import android.util.Log;

import com.ixtanix.picstatistics.Utils.Constants;
import com.ixtanix.picstatistics.Utils.DateHelper;
import com.ixtanix.picstatistics.Utils.DoGetCallback;
import com.ixtanix.picstatistics.Utils.HttpHelper;
import com.ixtanix.picstatistics.Utils.HttpRequestResult;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class EyeEmApi extends ApiConfigBase {

    private static final String TAG = "PicStatistics-" + EyeEmApi.class.getName();
    private static final String userIdEndpoint = "me";
    /**
     * Page size for likers and comments requests, and the step between their offsets.
     */
    private static final int count = 200;

    public EyeEmApi() {
        super(AppType.EYEEM,
                "YOUR_EYEEM_CLIENT_ID",
                "http://localhost/login",
                System.getProperty("picstatistics.eyeem.url", "https://www.eyeem.com/api/v2/"));
    }

    @Override
    public String getLoginUrl() {
        // The client id and callback URL go into the query unencoded.
        return String.format("http://www.eyeem.com/oauth/authorize?response_type=code&client_id=%s&redirect_uri=%s",
                this.apiKey, this.loginCallbackUrl);
    }

    @Override
    public UserInfo getUserInfo(String userApiCode) {
        // Stays null if the request throws, or if the reply has neither "user" nor
        // "_authenticationRequired".
        UserInfo userInfo = null;
        try {
            HttpHelper httpHelper = new HttpHelper();
            JSONObject json;
            try {
                json = httpHelper.DoGet(baseUrl + String.format("users/%s?access_token=%s", userIdEndpoint, userApiCode));
            } finally {
                // Disposing in finally releases the helper before parsing, even when the request
                // throws.
                httpHelper.Dispose();
            }
            if (json.has("user")) {
                JSONObject user = json.getJSONObject("user");
                // The counters below are read only when present, so missing fields keep UserInfo's
                // defaults.
                userInfo = new UserInfo(user.getString("id"), user.getString("nickname"), user.getString("photoUrl"));

                if (user.has("totalFollowers"))
                    userInfo.setNumFollowers(user.getInt("totalFollowers"));
                if (user.has("totalFriends"))
                    userInfo.setNumFollowings(user.getInt("totalFriends"));
                if (user.has("totalPhotos"))
                    userInfo.setNumMedia(user.getInt("totalPhotos"));
            } else if (json.has("_authenticationRequired")) {
                // An empty UserInfo carrying only the auth flag tells the caller a new login is
                // needed rather than that the request failed.
                userInfo = new UserInfo();
                userInfo.setRequiresAuth(json.getBoolean("_authenticationRequired"));
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error retrieving user information:" + ex.getMessage(), ex);
        }
        return userInfo;
    }

    @Override
    public UserStatisticsData getUserStatistics(String userApiCode) {
        // Returned even when an exception stops processing part-way, so callers may get partial
        // statistics.
        UserStatisticsData userStatisticsData = new UserStatisticsData(AppType.EYEEM);

        HttpHelper httpHelper = new HttpHelper();
        final String endpointPhotos = "users/%s/photos?access_token=%s&limit=%d&offset=%d&detailed=1&includeAlbums=1";
        final String endpointLikers = "photos/%s/likers?access_token=%s&limit=%d&offset=%d";
        final String endpointComments = "photos/%s/comments?access_token=%s&limit=%d&offset=%d";

        ExecutorService executor = Executors.newFixedThreadPool(Constants.NumberThreads);
        // Cleared at the start of each batch, so it only ever holds the futures of the batch being
        // collected.
        ConcurrentLinkedQueue<Future<HttpRequestResult>> futures = new ConcurrentLinkedQueue<>();

        NumberFormat formatter = NumberFormat.getInstance(new Locale("en_US"));
        // Month number to admirer map keyed by user id; likes and comments for the same user in
        // the same month add to one entry.
        HashMap<Integer, HashMap<String, UserCounterData>> admirersMonth = new HashMap<>();
        // Month number to that month's photos keyed by photo id; a repeated id replaces the
        // earlier entry.
        HashMap<Integer, HashMap<String, MediaCounterData>> listMediaCounterMonth = new HashMap<>();

        try {
            //3 months ago, in seconds since epoch
            Long timeStampIni = DateHelper.GetMonthAgoUnixTimeStamp(3) / 1000;
            //current date
            Long timeStampNow = DateHelper.GetCurrentUnixTimeStamp() / 1000;

            Log.d(TAG, "Fecha consulta ini: " + DateHelper.ConvertToDateText(timeStampIni * 1000));
            Log.d(TAG, "Fecha consulta fin: " + DateHelper.ConvertToDateText(timeStampNow * 1000));

            // Month 3 spans from three months ago to now, month 2 from two months ago to one day
            // before one month ago, and month 1 from one month ago to now.
            userStatisticsData.GetByMonth(3).setTimeStampIni(timeStampIni * 1000);
            userStatisticsData.GetByMonth(3).setTimeStampEnd(timeStampNow * 1000);

            userStatisticsData.GetByMonth(2).setTimeStampIni(DateHelper.GetMonthAgoUnixTimeStamp(2));
            userStatisticsData.GetByMonth(2).setTimeStampEnd(DateHelper.GetMonthAgoUnixTimeStampSubstractOneDay(1));

            userStatisticsData.GetByMonth(1).setTimeStampIni(DateHelper.GetMonthAgoUnixTimeStamp(1));
            userStatisticsData.GetByMonth(1).setTimeStampEnd(timeStampNow * 1000);
            UserInfo userInfo = this.getUserInfo(userApiCode);

            // Without a profile the user id stays unset and the like and comment parsers skip no
            // ids.
            if(userInfo!=null)
                userStatisticsData.setUserId(userInfo.getId());

            boolean getMorePhotos = true;
            int offset = 0;

            int limit = 100;

            // Each pass reads up to 100 photos at the current offset and then advances the offset
            // by 100; it ends on an empty page, a reply without "photos" or "items", or a photo
            // outside the tracked months.
            while (getMorePhotos) {
                String url = baseUrl + String.format(endpointPhotos, userIdEndpoint, userApiCode, limit, offset);

                JSONObject json = httpHelper.DoGet(url);
                if (json.has("photos")) {
                    JSONObject data = json.getJSONObject("photos");
                    if (data.has("items")) {
                        List<String> fullURLs = new ArrayList<>();
                        List<Integer> urlMonthList = new ArrayList<>();
                        for (int i = 0; i < data.getJSONArray("items").length(); i++) {
                            // Photos without an "updated" field fall into month 1.
                            int currentMonth = 1;
                            JSONObject media = data.getJSONArray("items").getJSONObject(i);
                            MediaCounterData mediaCounterData = new MediaCounterData(media.getString("id"));

                            if (media.has("thumbUrl"))
                                mediaCounterData.setThumbnailUrl(media.getString("thumbUrl"));

                            if (media.has("updated")) {
                                Long dateMilli = DateHelper.RFC822DateToMilli(media.getString("updated"));
                                currentMonth = DateHelper.GetMonthNumber(dateMilli);
                                // GetMonthNumber returns -1 for a photo outside the tracked
                                // months; paging stops there, but URLs already queued from this
                                // page are still fetched below.
                                if (currentMonth == -1) {
                                    getMorePhotos = false;
                                    break;
                                }
                            }

                            int numLikes = 0;
                            if (media.has("totalLikes")) {
                                numLikes = media.getInt("totalLikes");
                                mediaCounterData.setNumberLikes(numLikes);
                            }
                            int numComments = 0;
                            if (media.has("totalComments")) {
                                numComments = media.getInt("totalComments");
                                mediaCounterData.setNumberComments(numComments);
                            }
                            String userId ="";
                            if (media.has("user")) {
                                JSONObject user = media.getJSONObject("user");
                                userId = user.getString("id");
                            }

                            // Totals come from the photo's own counters, while admirers come from
                            // the likers and comments fetched below.
                            userStatisticsData.GetByMonth(currentMonth).addTotalLikes(numLikes);
                            userStatisticsData.GetByMonth(currentMonth).addTotalComments(numComments);
                            userStatisticsData.GetByMonth(currentMonth).addTotalPhotos(1);

                            if (listMediaCounterMonth.get(currentMonth) == null)
                                listMediaCounterMonth.put(currentMonth, new HashMap<String, MediaCounterData>());


                            listMediaCounterMonth.get(currentMonth).put(mediaCounterData.getId(), mediaCounterData);

                            //Vamos a obtener los likes por callback asincrono
                            if (numLikes > 0) {
                                // Up to 200 likes fit in one request at offset 0.
                                if (numLikes <= count) {
                                    fullURLs.add(baseUrl + String.format(endpointLikers, media.getString("id"), userApiCode, count, 0));
                                    urlMonthList.add(currentMonth);
                                }
                                // Larger counts are split into pages of 200; for 450 likes the
                                // offsets are 0, 200 and 400, giving three requests tagged with
                                // the same month.
                                if (numLikes > count) {
                                    Integer totalknowCount = 0;
                                    while (totalknowCount < numLikes) {
                                        fullURLs.add(baseUrl + String.format(endpointLikers, media.getString("id"), userApiCode, count, totalknowCount));
                                        urlMonthList.add(currentMonth);
                                        totalknowCount += count;
                                    }
                                }
                            }

                            // Comments are paged the same way as likes, each URL tagged with the
                            // photo's month.
                            if (numComments > 0) {
                                if (numComments <= count) {
                                    fullURLs.add(baseUrl + String.format(endpointComments, media.getString("id"), userApiCode, count, 0));
                                    urlMonthList.add(currentMonth);
                                } else if (numComments > count) {
                                    Integer totalknowCount = 0;
                                    while (totalknowCount < numComments) {

                                        fullURLs.add(baseUrl + String.format(endpointComments, media.getString("id"), userApiCode, count, totalknowCount));
                                        urlMonthList.add(currentMonth);

                                        totalknowCount += count;
                                    }
                                }
                            }
                        }
                        //An empty page means there are no more photos
                        if (data.getJSONArray("items").length() == 0)
                            getMorePhotos = false;

                        // This is the number of requests submitted per batch
                        int maxBatch = 50;

                        //asynchronous process
                        int iniPos = 0;
                        // Batches cover fullURLs[iniPos, finalPos); finalPos is clamped to the
                        // list size, so 120 URLs give batches 0–50, 50–100 and 100–120.
                        int finalPos = maxBatch;
                        try {
                            // k counts submitted requests and is the only thing advancing the
                            // loop, so it ends once every URL has been submitted.
                            for (int k = 0; k < fullURLs.size(); ) {
                                futures.clear();
                                if (fullURLs.size() < finalPos)
                                    finalPos = fullURLs.size();

                                List<String> subList = fullURLs.subList(iniPos, finalPos);
                                List<Integer> subListMonth = urlMonthList.subList(iniPos, finalPos);

                                // urlMonthList runs in step with fullURLs, so index i in both
                                // sublists belongs to the same request.
                                for (int i = 0; i < subList.size(); i++) {
                                    DoGetCallback doGetCallback = new DoGetCallback(httpHelper, subList.get(i), subListMonth.get(i));
                                    futures.add(executor.submit(doGetCallback));
                                    k++;
                                }
                                // get() blocks on each future in submission order, so a whole
                                // batch finishes before the next one is submitted.
                                for (Future<HttpRequestResult> future : futures) {
                                    HttpRequestResult results = future.get();
                                    if (results != null) {
                                        // The month attached when the request was queued decides
                                        // which admirer map the result goes into.
                                        Integer month = (Integer) results.getOptionalParam();
                                        // Only the URL tells the two result types apart: URLs
                                        // containing "likers" go to the like parser, all others to
                                        // the comment parser.
                                        if (results.getUrl().contains("likers")) {
                                            Log.v(TAG, "El resultado a procesar es de la url:" + results.getUrl() + " MES:" + month);
                                            if (admirersMonth.get(month) == null)
                                                admirersMonth.put(month, new HashMap<String, UserCounterData>());
                                            getMediaLikes(results.getJsonObject(), admirersMonth.get(month), userStatisticsData.getUserId());
                                        } else {
                                            if (admirersMonth.get(month) == null)
                                                admirersMonth.put(month, new HashMap<String, UserCounterData>());
                                            getMediaComments(results.getJsonObject(), admirersMonth.get(month), userStatisticsData.getUserId());
                                        }
                                    }
                                }
                                iniPos += maxBatch;
                                finalPos += maxBatch;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Problem executing get request executor.", ex);
                        }

                        // The offset advances by the photo page size, not by the number of items
                        // returned.
                        offset += limit;
                        Log.d(TAG, String.format("Free memory: %s Kb", formatter.format(Runtime.getRuntime().freeMemory() / 1024)));
                        Log.d(TAG, String.format("Total memory: %s Kb ", formatter.format(Runtime.getRuntime().totalMemory() / 1024)));
                    } else
                        getMorePhotos = false;
                } else
                    getMorePhotos = false;
            }
            // Only months that produced at least one like or comment result get an admirer map.
            Iterator<Integer> itMes = admirersMonth.keySet().iterator();
            while (itMes.hasNext()) {
                Integer key = itMes.next();
                userStatisticsData.GetByMonth(key).setAdmirers(admirersMonth.get(key));
            }

            Iterator<Integer> itMes2 = listMediaCounterMonth.keySet().iterator();
            while (itMes2.hasNext()) {
                Integer key = itMes2.next();
                userStatisticsData.GetByMonth(key).setMedia(listMediaCounterMonth.get(key));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error retrieving user statistics:" + ex.getMessage(), ex);

        } finally {
            // Runs on success and failure alike; shutdown lets queued tasks finish but accepts no
            // new ones.
            httpHelper.Dispose();
            executor.shutdown();
        }
        return userStatisticsData;
    }


    /**
     * Adds one like per listed user to the month's admirer map; a missing nickname or thumbUrl on
     * a new user throws and ends processing of this response.
     */
    private void getMediaLikes(JSONObject json, HashMap<String, UserCounterData> admirers, String currentUserId) {
        try {
            if (json.has("likers")) {
                JSONObject likers = json.getJSONObject("likers");
                if (likers.has("items")) {
                    JSONArray data = likers.getJSONArray("items");
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject likeInfo = data.getJSONObject(i);

                        if (likeInfo.has("id")) {

                            String idUser = likeInfo.getString("id");
                            UserCounterData admirer = null;
                            //Se ignoran los likes del propio usuario
                            if (!idUser.equalsIgnoreCase(currentUserId)) {
                                if (!admirers.containsKey(idUser)) {
                                    //La primera vez que encontramos a un usuario damos de alta
                                    admirer = new UserCounterData(idUser, likeInfo.getString("nickname"), likeInfo.getString("thumbUrl"));
                                    admirers.put(idUser, admirer);
                                }
                                // Runs for new and existing admirers alike, so a user's first like
                                // is counted too.
                                admirers.get(idUser).sumLike();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error retrieving media likes:" + ex.getMessage(), ex);
        }
    }

    /**
     * Adds one comment per commenter to the month's admirer map, skipping entries without id,
     * nickname and thumbUrl and those by the user themselves.
     */
    private void getMediaComments(JSONObject json, HashMap<String, UserCounterData> admirers, String currentUserId) {
        try {
            if (json.has("comments")) {
                JSONObject comments = json.getJSONObject("comments");
                if (comments.has("items")) {
                    JSONArray data = comments.getJSONArray("items");
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject commentInfo = data.getJSONObject(i);

                        if (commentInfo.has("user")) {

                            JSONObject from = commentInfo.getJSONObject("user");
                            if (from.has("id") && from.has("nickname") && from.has("thumbUrl")) {
                                String idUser = from.getString("id");
                                UserCounterData admirer = null;
                                //Se ignoran los comentarios del propio usuario
                                if (!idUser.equalsIgnoreCase(currentUserId)) {
                                    if (!admirers.containsKey(idUser)) {
                                        //La primera vez que encontramos a un usuario damos de alta
                                        admirer = new UserCounterData(idUser, from.getString("nickname"), from.getString("thumbUrl"));
                                        admirers.put(idUser, admirer);
                                    }
                                    // Comments and likes share one UserCounterData per user, so an
                                    // admirer's entry holds both counts for the month.
                                    admirers.get(idUser).sumComment();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse failure is logged and leaves the counts added before it in place.
            Log.e(TAG, "Error retrieving media comments:" + ex.getMessage(), ex);
        }
    }
}
