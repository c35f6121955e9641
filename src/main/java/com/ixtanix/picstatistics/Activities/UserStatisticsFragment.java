/*
 * Shows one page of a user's statistics: a profile header (name, picture, totals) and one period's
 * counts with signed, coloured percentage changes, plus a list of links to detail screens. Data
 * reaches the page through the Observer update method, either as UserInfo for the header or as
 * UserStatisticsData for the period that matches this page's position. The viewCreated flag makes
 * both update paths ignore data until the views exist. The last shown UserInfo, UserStatistics and
 * app type are kept in fields so that onSaveInstanceState can parcel them and the view callbacks
 * can redraw the page from them. The host activity must implement OnViewCreatedListener, and it is
 * told the page position once the view is ready.
 */
package com.ixtanix.picstatistics.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanix.picstatistics.Apis.ApiConfigBase;
import com.ixtanix.picstatistics.Apis.MediaCounterData;
import com.ixtanix.picstatistics.Apis.UserCounterData;
import com.ixtanix.picstatistics.Apis.UserInfo;
import com.ixtanix.picstatistics.Apis.UserStatistics;
import com.ixtanix.picstatistics.Apis.UserStatisticsData;
import com.ixtanix.picstatistics.Global.PicStatisticsApp;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.CustomDisplayImageOptions;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;
import com.ixtanix.picstatistics.Utils.DateHelper;
import com.ixtanix.picstatistics.Utils.DisplayImageOptionsFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class UserStatisticsFragment extends Fragment implements Observer {

    /**
     * Bundle keys shared by the arguments and the saved state; EXTRA_POSITION is used by both, so
     * a restored position overrides the argument one.
     */
    private static final String EXTRA_POSITION = "Fragment_position";
    private static final String EXTRA_USERSTATISTICS = "Fragment_userStatistics";
    private static final String EXTRA_USERINFO = "Fragment_userInfo";
    private static final String EXTRA_APPTYPE = "Fragment_apptype";
    private static final String TAG = "PicStatistics-" + UserMainInfo.class.getName();

    /**
     * The host activity must implement this; onAttach enforces it and onViewCreated reports the
     * page position through it.
     */
    public interface OnViewCreatedListener {
        void onViewCreated(int position);
    }

    /**
     * Set in onAttach and cleared in onDetach and onDestroy; onViewCreated calls it without a null
     * check, so it relies on the fragment being attached.
     */
    OnViewCreatedListener mCallback;

    /**
     * Builds a page for zero-based index num and stores it one-based, so newInstance(2) gets
     * position 3, the page that update and the restore paths treat as the first period.
     */
    static UserStatisticsFragment newInstance(int num) {
        UserStatisticsFragment f = new UserStatisticsFragment();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, num + 1);
        f.setArguments(args);

        return f;
    }

    /**
     * Text colours used by FormatPercentage: red for changes below zero, green for zero and above.
     */
    int negativeColor = Color.parseColor("#F60000");
    int positiveColor = Color.parseColor("#6DB704");

    private TextView uxUserName;
    private ImageView uxUserImg;
    private TextView uxUserNumPhotos;
    private TextView uxUserNumFollowers;
    private TextView uxUserNumFollowings;
    private TextView uxDate;
    private TextView uxStatisticsUserNumPhotos;
    private TextView uxStatisticsUserNumLikes;
    private TextView uxStatisticsUserNumComments;
    private TextView uxStatisticsUserNumGainedFollowers;
    private TextView uxStatisticsUserNumGainedFollowings;
    private TextView uxStatisticsUserNumPhotosPercentage;
    private TextView uxStatisticsUserNumLikesPercentage;
    private TextView uxStatisticsUserNumCommentsPercentage;
    private TextView uxStatisticsUserNumGainedFollowersPercentage;
    private TextView uxStatisticsUserNumGainedFollowingsPercentage;
    private ListView uxNavigateOptions;

    /**
     * Universal Image Loader singleton that loads the profile picture into uxUserImg.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    //region Fields
    private boolean viewCreated = false;
    /**
     * Created in onCreate and used by UpdateContentUser to get the display options for the profile
     * picture.
     */
    private DisplayImageOptionsFactory optionsFactory = null;
    /**
     * One-based page position from the arguments, the saved state, or 1 by default; update passes
     * it to GetByMonth to pick this page's period.
     */
    public Integer numberPosition;
    /**
     * Last data that was shown, kept for onSaveInstanceState; userInfoFrag also supplies the user
     * id used by the restore paths and the followers chart link.
     */
    private UserInfo userInfoFrag;
    private UserStatistics userStatisticsFrag;
    private ApiConfigBase.AppType appType;

    //endregion Fields

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.user_statistics, container, false);

        //region Statistics controls
        uxUserName = (TextView) rootView.findViewById(R.id.userName);
        // The Update methods write into these fields, so they must be looked up here before
        // viewCreated becomes true.
        uxUserImg = (ImageView) rootView.findViewById(R.id.userProfileImg);
        uxUserNumPhotos = (TextView) rootView.findViewById(R.id.numPhotos);
        uxUserNumFollowers = (TextView) rootView.findViewById(R.id.numFollowers);
        uxUserNumFollowings = (TextView) rootView.findViewById(R.id.numFollowings);
        uxDate = (TextView) rootView.findViewById(R.id.date);
        uxStatisticsUserNumPhotos = (TextView) rootView.findViewById(R.id.numPhotosStatistics);
        uxStatisticsUserNumLikes = (TextView) rootView.findViewById(R.id.numLikesStatistics);
        uxStatisticsUserNumComments = (TextView) rootView.findViewById(R.id.numCommentsStatistics);
        uxStatisticsUserNumGainedFollowers = (TextView) rootView.findViewById(R.id.numFollowersGainedStatistics);
        uxStatisticsUserNumGainedFollowings = (TextView) rootView.findViewById(R.id.numFollowingsGainedStatistics);
        uxStatisticsUserNumPhotosPercentage = (TextView) rootView.findViewById(R.id.percentagePhotosStatistics);
        uxStatisticsUserNumLikesPercentage = (TextView) rootView.findViewById(R.id.percentageLikesStatistics);
        uxStatisticsUserNumCommentsPercentage = (TextView) rootView.findViewById(R.id.percentageCommentsStatistics);
        uxStatisticsUserNumGainedFollowersPercentage = (TextView) rootView.findViewById(R.id.percentageFollowersGainedStatistics);
        uxStatisticsUserNumGainedFollowingsPercentage = (TextView) rootView.findViewById(R.id.percentageFollowingsGainedStatistics);
        //endregion
        uxNavigateOptions = (ListView) rootView.findViewById(R.id.lvNavigateOptions);

        // Each statistics icon gets a tap handler that shows what its number means.
        ImageView uxStatisticsUserNumPhotosStatisticsImg = (ImageView) rootView.findViewById(R.id.imgNumPhotosStatistics);
        SetTooltip(uxStatisticsUserNumPhotosStatisticsImg, getString(R.string.number_of_media));

        ImageView uxStatisticsUserNumLikesStatisticsImg = (ImageView) rootView.findViewById(R.id.imgNumLikesStatistics);
        SetTooltip(uxStatisticsUserNumLikesStatisticsImg, getString(R.string.number_of_likes));

        ImageView uxStatisticsUserNumCommentsStatisticsImg = (ImageView) rootView.findViewById(R.id.imgNumCommentsStatistics);
        SetTooltip(uxStatisticsUserNumCommentsStatisticsImg, getString(R.string.number_of_comments));

        ImageView uxStatisticsUserNumGainedFollowersImg = (ImageView) rootView.findViewById(R.id.imgNumFollowersGainedStatistics);
        SetTooltip(uxStatisticsUserNumGainedFollowersImg, getString(R.string.number_of_gained_followers));

        ImageView uxStatisticsUserNumGainedFollowingsImg = (ImageView) rootView.findViewById(R.id.imgNumFollowingsGainedStatistics);
        SetTooltip(uxStatisticsUserNumGainedFollowingsImg, getString(R.string.number_of_gained_followings));

        ImageView uxStatisticsUserNumFollowersImg = (ImageView) rootView.findViewById(R.id.imgNumFollowers);
        SetTooltip(uxStatisticsUserNumFollowersImg, getString(R.string.total_number_of_followers));

        ImageView uxStatisticsUserNumFollowingsImg = (ImageView) rootView.findViewById(R.id.imgNumFollowings);
        SetTooltip(uxStatisticsUserNumFollowingsImg, getString(R.string.total_number_of_followings));

        ImageView uxStatisticsUserNumMediaImg = (ImageView) rootView.findViewById(R.id.imgNumPhotos);
        SetTooltip(uxStatisticsUserNumMediaImg, getString(R.string.total_number_of_media));

        return rootView;
    }

    /**
     * Turns a view into a tap target that shows message in a short Toast; the final parameter is
     * captured by the listener.
     */
    private void SetTooltip(View v, final String message) {

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Position falls back to 1 when the page was built without arguments; the image options
        // factory is created once here and reused for every header update.
        super.onCreate(savedInstanceState);
        // Not retained: a retained instance gets no saved state back, so its new views would stay
        // empty. The page comes back from the parcels that onSaveInstanceState writes.


        if (getArguments() != null)
            numberPosition = getArguments().getInt(EXTRA_POSITION);
        else
            numberPosition = 1;

        //initialize the IU options once
        optionsFactory = new CustomDisplayImageOptions();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clear message when the host does not implement the listener,
            // instead of failing later in onViewCreated.
            mCallback = (OnViewCreatedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnViewCreatedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the old activity.
        mCallback = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is always written; user info, statistics and app type are written only when
        // present, and the app type goes in as its ordinal.
        super.onSaveInstanceState(outState);

        if (outState != null) {

            outState.putInt(EXTRA_POSITION, numberPosition);

            if (userInfoFrag != null)
                outState.putParcelable(EXTRA_USERINFO, userInfoFrag);

            if (userStatisticsFrag != null)
                outState.putParcelable(EXTRA_USERSTATISTICS, userStatisticsFrag);

            // Restore reads this back with getInt, which yields 0 when the key is absent, and
            // converts it with fromOrdinal.
            if (appType != null)
                outState.putInt(EXTRA_APPTYPE, appType.ordinal());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Repeats the redraw done in onViewCreated, this time after the framework has restored its
        // own view state.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {

            // Statistics are read only when user info was saved, because the restore passes
            // userInfoFrag.getId(), which UpdateContentUser sets only for non-null user info.
            numberPosition = savedInstanceState.getInt(EXTRA_POSITION);
            UserInfo userInfo = savedInstanceState.getParcelable(EXTRA_USERINFO);

            //load user info
            UpdateContentUser(userInfo);

            if (userInfo != null) {
                UserStatistics userStatistics = savedInstanceState.getParcelable(EXTRA_USERSTATISTICS);
                appType = ApiConfigBase.AppType.fromOrdinal(savedInstanceState.getInt(EXTRA_APPTYPE));
                //load statistics
                UpdateContentStatistics(appType, userStatistics, numberPosition == 3, userInfoFrag.getId());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the callback and the restore so that data pushed from here on is drawn
        // instead of ignored.
        viewCreated = true;

        // Reports the one-based position to the host activity.
        mCallback.onViewCreated(numberPosition);

        // Redraws the header and the period from the saved parcels; isFirst is again true only for
        // position 3.
        if (savedInstanceState != null) {
            UserInfo userInfo = savedInstanceState.getParcelable(EXTRA_USERINFO);
            //load user info
            UpdateContentUser(userInfo);

            if (userInfo != null) {
                UserStatistics userStatistics = savedInstanceState.getParcelable(EXTRA_USERSTATISTICS);
                appType = ApiConfigBase.AppType.fromOrdinal(savedInstanceState.getInt(EXTRA_APPTYPE));
                //load statistics
                UpdateContentStatistics(appType, userStatistics, numberPosition == 3, userInfoFrag.getId());
            }
        }
    }

    /**
     * Draws the header; does nothing while userInfo is null or the view is not created yet, so
     * early calls from update are dropped rather than queued.
     */
    public void UpdateContentUser(UserInfo userInfo) {

        try {

            if (userInfo != null && viewCreated) {

                // Stored before drawing so it is saved even if a later step throws.
                userInfoFrag = userInfo;
                uxUserName.setText(userInfo.getUserName());
                // The picture loads asynchronously through the image loader using the factory's
                // default options.
                DisplayImageOptions options = optionsFactory.DefaultDisplayImageOptions();
                imageLoader.displayImage(userInfo.getUserImg(), uxUserImg, options);
                uxUserNumPhotos.setText(String.valueOf(userInfo.getNumMedia()));
                uxUserNumFollowers.setText(String.valueOf(userInfo.getNumFollowers()));
                uxUserNumFollowings.setText(String.valueOf(userInfo.getNumFollowings()));
            }

        } catch (Exception ex) {

            // Errors are only logged; a second line is logged when the views were never looked up.
            Log.e(TAG, "Error loading user info on fragment", ex);
            if (uxUserName == null)
                Log.e(TAG, "No se ha creado aún la vista!!!");
        }
    }

    private void FormatPercentage(double percentageTotal, TextView control) {

        // "#.##" keeps at most two decimals and uses the default locale's separator, so -3.456
        // becomes "-3.46%" in red, and 0 becomes "+0%" in green because zero counts as a gain.
        DecimalFormat df = new DecimalFormat("#.##");
        int color = negativeColor;
        String text;
        if (percentageTotal >= 0) {
            color = positiveColor;
            text = "+" + df.format(percentageTotal);
        } else {

            text = df.format(percentageTotal);
        }
        // The sign comes from the format for negatives and from the added "+" for the rest.
        control.setText(text + "%");
        control.setTextColor(color);
    }

    /**
     * Draws one period's statistics and builds the navigation list; does nothing while
     * userStatistics is null or the view is not ready, and logs any exception instead of throwing.
     */
    public void UpdateContentStatistics(final ApiConfigBase.AppType appType, final UserStatistics userStatistics, boolean isFirst, final String userId) {

        try {

            if (userStatistics != null && viewCreated) {

                // appType is stored with the statistics so both are saved and restored together.
                userStatisticsFrag = userStatistics; //store data to save instance state
                this.appType = appType;

                // The period is shown as start date, a dash, then end date, both made by
                // DateHelper from the period's timestamps.
                uxDate.setText(DateHelper.ConvertToDateTextOnlyDate(userStatistics.getTimeStampIni()) + "-" + DateHelper.ConvertToDateTextOnlyDate(userStatistics.getTimeStampEnd()));
                uxStatisticsUserNumPhotos.setText(String.valueOf(userStatistics.getTotalPhotos()));
                uxStatisticsUserNumComments.setText(String.valueOf(userStatistics.getTotalComments()));
                uxStatisticsUserNumLikes.setText(String.valueOf(userStatistics.getTotalLikes()));
                uxStatisticsUserNumGainedFollowers.setText(String.valueOf(userStatistics.getNumFollowers()));
                uxStatisticsUserNumGainedFollowings.setText(String.valueOf(userStatistics.getNumFollowings()));

                // Each change value is formatted and coloured by FormatPercentage.
                FormatPercentage(userStatistics.getMediaPercentage(), uxStatisticsUserNumPhotosPercentage);
                FormatPercentage(userStatistics.getCommentsPercentage(), uxStatisticsUserNumCommentsPercentage);
                FormatPercentage(userStatistics.getLikesPercentage(), uxStatisticsUserNumLikesPercentage);
                FormatPercentage(userStatistics.getNumFollowersPercentage(), uxStatisticsUserNumGainedFollowersPercentage);
                FormatPercentage(userStatistics.getNumFollowingsPercentage(), uxStatisticsUserNumGainedFollowingsPercentage);

                // The first period has no earlier period to compare with, so its percentage views
                // are hidden after being filled.
                if (isFirst) { //if is first period (doesn't have percentage gained)

                    uxStatisticsUserNumPhotosPercentage.setVisibility(View.GONE);
                    uxStatisticsUserNumCommentsPercentage.setVisibility(View.GONE);
                    uxStatisticsUserNumLikesPercentage.setVisibility(View.GONE);
                    uxStatisticsUserNumGainedFollowersPercentage.setVisibility(View.GONE);
                    uxStatisticsUserNumGainedFollowingsPercentage.setVisibility(View.GONE);

                }

                //region Navigate options bottom
                final FragmentActivity fragmentActivity = getActivity();

                // The list needs a context, so it is skipped while the fragment has no activity.
                if (fragmentActivity != null) {

                    // Rows use simple_list_row with the text placed in simple_list_title.
                    final ArrayAdapter<String> itemsList = new ArrayAdapter<String>(fragmentActivity.getApplicationContext(), R.layout.simple_list_row,
                            R.id.simple_list_title);

                    //user likes
                    final ArrayList<UserCounterData> admirers = userStatistics.getTopAdmirers();
                    // The top admirers and top media links are added only when their lists are
                    // non-empty.
                    if (admirers != null && !admirers.isEmpty()) {

                        itemsList.add(getString(R.string.top_admirers));
                    }

                    final ArrayList<MediaCounterData> mediaCounts = userStatistics.getTopMedia();
                    if (mediaCounts != null && !mediaCounts.isEmpty()) {

                        itemsList.add(getString(R.string.top_media));
                    }

                    DataBaseHandler dataBaseHandler = new DataBaseHandler(PicStatisticsApp.getContext());
                    // The followers and followings link appears only when the database holds more
                    // than one record for this user, app and range, so a count of 2 adds it and a
                    // count of 1 does not.
                    if (dataBaseHandler.NumOfTotalDataByDateRange(userId, appType, userStatistics.getTimeStampIni(), userStatistics.getTimeStampEnd()) > 1) {

                        itemsList.add(getString(R.string.followers_followings));
                    }

                    // The adapter and click handler are set only when at least one link was added.
                    if (itemsList != null && !itemsList.isEmpty()) {

                        uxNavigateOptions.setAdapter(itemsList);
                        uxNavigateOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                                // Rows are matched by their localized label text, so the three
                                // labels must differ even when case is ignored.
                                String item = itemsList.getItem(position);
                                if (item.equalsIgnoreCase(getString(R.string.top_admirers))) { //compare localized string

                                    Intent intent = new Intent(getActivity().getApplicationContext(),
                                            CounterListActivity.class);

                                    intent.putParcelableArrayListExtra(CounterListActivity.PARAM_USERCOUNTERDATA, admirers);

                                    startActivity(intent);
                                }

                                if (item.equalsIgnoreCase(getString(R.string.top_media))) {

                                    Intent intent = new Intent(getActivity().getApplicationContext(),
                                            MediaCounterListActivity.class);

                                    intent.putParcelableArrayListExtra(MediaCounterListActivity.PARAM_MEDIACOUNTERDATA, mediaCounts);

                                    startActivity(intent);
                                }

                                if (item.equalsIgnoreCase(getString(R.string.followers_followings))) {

                                    //send data to activity
                                    Intent intent = new Intent(view.getContext(), FollowersChart.class);
                                    // The chart gets the user id from the stored header data, the
                                    // app type, and the period's start and end timestamps under
                                    // these extra keys.
                                    intent.putExtra("USER_ID", userInfoFrag.getId());
                                    intent.putExtra("APP_TYPE", appType);
                                    intent.putExtra("INITIAL_TIMESTAMP", userStatistics.getTimeStampIni());
                                    intent.putExtra("END_TIMESTAMP", userStatistics.getTimeStampEnd());
                                    startActivity(intent);
                                }
                            }
                        });

                    }
                }
                //endregion
            }

        } catch (Exception ex) {

            // Failures while drawing, including the database query, are logged and the page keeps
            // whatever it already showed.
            Log.e(TAG, "Error loading user statistics on fragment", ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also cleared here in case the fragment is destroyed while its callback is still set.
        mCallback = null;
    }

    @Override
    public void update(Observable observable, Object data) {

        // Both type checks run on their own, so one data object can reach either path.
        if (data != null) {

            if (data instanceof UserStatisticsData) {

                UserStatisticsData userStatisticsData = (UserStatisticsData) data;
                // numberPosition stays null until onCreate runs, so statistics sent before that
                // are ignored.
                if (userStatisticsData != null && userStatisticsData.getUserId() != null && numberPosition != null) {

                    // Position 3 is treated as the first period, so its percentages are hidden.
                    boolean isFirst = numberPosition == 3; //last statistics of index.

                    // GetByMonth is given this page's position to pick its period, and the user id
                    // is forwarded for the database count behind the followers link.
                    UpdateContentStatistics(userStatisticsData.getAppType(), userStatisticsData.GetByMonth(numberPosition), isFirst, userStatisticsData.getUserId());
                }
            }

            // User info is drawn into the header whenever it arrives, whatever the page position.
            if (data instanceof UserInfo) {

                UserInfo userInfo = (UserInfo) data;

                // Update user info on UI
                UpdateContentUser(userInfo);
            }
        }
    }
}
