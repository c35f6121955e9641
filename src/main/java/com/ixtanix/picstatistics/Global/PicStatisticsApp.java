/*
 * Application subclass that, when the process starts, creates one Instagram client and one EyeEm
 * client, sets up the shared image loader, and keeps the application context in a static field.
 * Screens get a client through getApiByType, or set an app type with setCurrentAppType and then
 * read getCurrentApi. The two selectors treat an unset or unknown type differently: getApiByType
 * falls back to Instagram, while getCurrentApi returns EyeEm whenever the current type is not
 * INSTAGRAM, including when it is still null.
 */
package com.ixtanix.picstatistics.Global;

import android.app.Application;
import android.content.Context;

import com.ixtanix.picstatistics.Apis.ApiConfigBase;
import com.ixtanix.picstatistics.Apis.EyeEmApi;
import com.ixtanix.picstatistics.Apis.InstagramApi;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class PicStatisticsApp extends Application {

    InstagramApi instagramApi;
    EyeEmApi eyeEmApi;
    ApiConfigBase.AppType currentAppType;

    private static Context sContext;

    @Override
    public void onCreate() {
        try {
            // Loads AsyncTask here, on the main thread, so its static initialisation runs on that
            // thread before any background thread can touch it first.
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException ignore) {}
        super.onCreate();
        sContext = getApplicationContext();
        // The clients exist before any activity starts, so the getters below never see null fields
        // once onCreate has returned.
        initApis();
        initImageLoader(getApplicationContext());
    }

    protected void initApis(){

        instagramApi = new InstagramApi();
        eyeEmApi = new EyeEmApi();
    }

    public ApiConfigBase getApiByType(ApiConfigBase.AppType type){

        // Any type other than EYEEM, null included, selects the Instagram client.
        ApiConfigBase result = instagramApi;

        if (type == ApiConfigBase.AppType.EYEEM){

            result = eyeEmApi;
        }

        return result;
    }

    public EyeEmApi getEyeEmApi(){
        return eyeEmApi;
    }

    public ApiConfigBase getCurrentApi(){
        // With no current type set yet, this returns the EyeEm client.
        return currentAppType == ApiConfigBase.AppType.INSTAGRAM ? instagramApi : eyeEmApi;
    }

    public void setCurrentAppType(ApiConfigBase.AppType type){
        currentAppType = type;
    }

    public static void initImageLoader(Context context) {
        // Uses three loader threads below normal priority and a 2 MB memory cache that evicts the
        // least-used entries. Disk file names are MD5 hashes of the URIs, and LIFO order loads the
        // newest request first. This must run before any ImageLoader display call.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 2 Mb
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext(){
        return sContext;
    }
}
