/*
 * Lists the stored active accounts of one app type, lets the user narrow them by name prefix, and
 * opens either the login screen or an account's info screen. newInstance puts the app type's
 * ordinal in the arguments, and onCreate reads it back. The view callbacks start an
 * AccountsAsyncTask that reads the database off the UI thread and passes the list back through
 * update(), with the fragment acting as its Observer. update builds an ItemAdapter and shows the
 * filter box, whose text changes drive the adapter's Filter. Before starting Login or
 * UserMainInfo, the click handlers set the current app type on the application object.
 */
package com.ixtanix.picstatistics.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtanix.picstatistics.Apis.AccountDB;
import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.Global.PicStatisticsApp;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.AnimateFirstDisplayListener;
import com.ixtanix.picstatistics.Utils.CustomDisplayImageOptions;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;
import com.ixtanix.picstatistics.Utils.DisplayImageOptionsFactory;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment that shows the list of accounts for an app type
 */
public class AppTypeFragment extends Fragment implements Observer {
	public static final String EXTRA_APP_TYPE = "MainActivity_fragment_app_type";
	public static final String URL_LOGIN = "com.ixtanix.picstatistics.URL_LOGIN";
	/**
	 * Set in onCreate, which runs before onCreateView, so it is ready when the views and buttons
	 * are configured.
	 */
	AppType appType;
	private final static String TAG = "PicStatistics-" + AppTypeFragment.class.getName();
	ListView listView;
	EditText filterText;
	/**
	 * Replaced on each non-null load result; filterTextWatcher reads this field at every
	 * keystroke, so it filters whichever adapter was set last.
	 */
	ItemAdapter adapter;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Tracks only the most recently started load task, and only weakly; get() returns null once
     * the task is collected, which every reader checks for.
     */
    WeakReference<AccountsAsyncTask> asyncTaskAccountsWeakRef;
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only this callback acts; it passes the full text typed so far to the adapter's
			// filter, which runs asynchronously.
			adapter.getFilter().filter(s);
		}
	};
	
	/**
	 * The app type travels as its ordinal so the system can recreate the fragment from its
	 * arguments; onCreate maps it back with AppType.fromOrdinal, so the enum's constant order must
	 * stay stable.
	 */
	static AppTypeFragment newInstance(AppType appType){
		AppTypeFragment f = new AppTypeFragment();
		Bundle bundle = new Bundle(1);
		bundle.putInt(EXTRA_APP_TYPE, appType.ordinal());
		f.setArguments(bundle);
		return f;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.main_account_selection, container,
				false);
		
		TextView tvPolicy = (TextView) rootView.findViewById(R.id.tv_api_policy);
		listView = (ListView) rootView.findViewById(R.id.lvAccounts);
		filterText = (EditText) rootView.findViewById(R.id.filter_account);
		
		// Only Instagram shows the policy text; every other type removes the view from the layout.
		if (appType.equals(AppType.INSTAGRAM)){
			tvPolicy.setText(getString(R.string.instagram_policy));
		}
		else {
			tvPolicy.setVisibility(View.GONE);
		}
		
		//Hide keyboard when touching outside the filter edit text
		final View fContainer = rootView.findViewById(R.id.accountfragmentcontainer);
		
		// The listener is on the container, so it only sees touches that reach the container
		// itself. It hides the soft keyboard tied to the filter box's window and returns true to
		// consume the touch.
		fContainer.setOnTouchListener (new OnTouchListener() {  
		        @Override  
		        public boolean onTouch(View v, MotionEvent event) {  
		            //lose focus of edit text  
		            if (v == fContainer) {
		                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
		                        Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
		                return true;
		            }
		            return false;
		        }  
		 });  
		
		
		//Configuring login button
		Button btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
		// Instagram gets its own label; any other app type gets the EyeEm label.
		btnLogin.setText(getString((appType == AppType.INSTAGRAM) ? R.string.addAccountIG: R.string.addAccountEyeEm));
		
		btnLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				String actionLabel = ((appType == AppType.INSTAGRAM) ? "loginInsta" : "loginEyeEm");
				EasyTracker easyTracker = EasyTracker.getTracker();

				easyTracker.sendEvent("ui_action",   // Event category (required)
				                   "button_press",  // Event action (required)
				                   actionLabel,   		// Event label
				                   1L); // Event value

				
				
				// Starts login for corresponding app type
				Intent loginIntent = new Intent (getActivity(), Login.class);
				
				// The app type is stored on the application object before Login starts, and the
				// login URL of that type's API is passed as the URL_LOGIN extra.
				PicStatisticsApp mainApp = (PicStatisticsApp)getActivity().getApplicationContext();
				mainApp.setCurrentAppType(appType);
				loginIntent.putExtra(URL_LOGIN, mainApp.getApiByType(appType).getLoginUrl());
				startActivity(loginIntent);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With retained instance, the same fragment object survives configuration changes, so
		// onCreate is not called again then and appType and the adapter persist while the views
		// are rebuilt.
		appType = AppType.fromOrdinal(getArguments().getInt(EXTRA_APP_TYPE));
		setRetainInstance(true); //Keep non-configuration state
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        // If the filter watcher is already attached, clearing the text runs the filter with an
        // empty constraint, which restores the full list. A fresh load then starts.
        filterText.setText("");
        startAsyncTask();
    }
	
	/**
	 * Runs after onCreateView has returned, so listView and filterText are already set when the
	 * load result reaches update().
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {      
	  	//Configuring listview
		startAsyncTask();                                                   
	}

	/**
	 * Runs on the UI thread from onPostExecute, with a null observable. A null list (load failed)
	 * hides the filter box and leaves any previous adapter in place. An empty list hides it too
	 * and replaces the adapter, so accounts removed elsewhere are no longer listed.
	 */
	public void update(Observable observable, Object data) {
		//Setting the view's listview adapter with accounts
		ArrayList<AccountDB> accounts = (ArrayList<AccountDB>) data;
		if (accounts != null && !accounts.isEmpty()) {
			// The adapter uses this list as both its shown and original list, so filtering always
			// starts from this load's accounts.
			adapter = new ItemAdapter(accounts, getActivity());
			listView.setAdapter(adapter);
			filterText.addTextChangedListener(filterTextWatcher);
			filterText.setVisibility(View.VISIBLE);
		}
		else {
			if (accounts != null)
				listView.setAdapter(adapter = new ItemAdapter(accounts, getActivity()));
			filterText.setVisibility(View.GONE);
		}
	}
	
	 @Override
	 public void onDestroy() {
		 Log.d(TAG, "[onDestroy]");
		 super.onDestroy();
		 // The reference may never have been set or may already be cleared. A cancelled AsyncTask
		 // calls onCancelled instead of onPostExecute, so update() is not reached after destroy.
		 if (asyncTaskAccountsWeakRef != null){
			 AccountsAsyncTask at = asyncTaskAccountsWeakRef.get();
			 if (at != null)
				 at.cancel(true);
		 }
	 }
	 
	 @Override
	 public void onAttach (Activity activity){
		 Log.d(TAG, "[onAttach]");
		 super.onAttach(activity);
	 }
	 
	 @Override
	 public void onDetach(){
		 Log.d(TAG, "[onDetach]");
		 
		 super.onDetach();
	 }
	 
	 private void startAsyncTask(){
		 // Each call creates a new task and overwrites the reference; an earlier task is not
		 // cancelled and still delivers its result. The context comes from
		 // PicStatisticsApp.getContext() rather than getActivity().
		 AccountsAsyncTask accountsTask = new AccountsAsyncTask(this, PicStatisticsApp.getContext());
		 asyncTaskAccountsWeakRef = new WeakReference<AccountsAsyncTask>(accountsTask);
		 accountsTask.execute(appType);
	 }
	 
	 private boolean isAsyncTaskPendingOrRunning(){
		 // True while the latest task is still reachable and in PENDING or RUNNING state.
		 return asyncTaskAccountsWeakRef != null && asyncTaskAccountsWeakRef.get() != null && !asyncTaskAccountsWeakRef.get().getStatus().equals(Status.FINISHED);
	 }
	 
@Override
 public void onPause() {
     super.onPause();
     
 }
	
	/**
	 * To load accounts from database given an specific app type
	 */
	private class AccountsAsyncTask extends AsyncTask<AppType, Void, ArrayList<AccountDB>> {
		/**
		 * observer receives the result on the UI thread; context is used to open DataBaseHandler.
		 */
		Observer observer;
		Context context;
		
		public AccountsAsyncTask(Observer observer, Context context){
			this.observer = observer;
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected ArrayList<AccountDB> doInBackground(AppType... params) {
			// Stays null if the query throws. The exception is logged, and update() treats null as
			// a failed load that leaves the current adapter in place.
			ArrayList<AccountDB> accounts = null;
			
			try {
				// Only the first app type passed to execute() is used.
				AppType at = params[0];
				DataBaseHandler db = new DataBaseHandler(context);
				accounts = db.GetAllActiveAccountsByAppType(at);
			}
			catch (Exception ex){
				Log.e(TAG, "Error loading accounts from db", ex);
			}
			return accounts;
		}
		
		@Override
	    protected void onPostExecute(ArrayList<AccountDB> result) {
			// onPostExecute runs on the UI thread, so update() can touch views; no Observable is
			// involved, hence null.
			observer.update(null,result);
	    }
	}
	
	/**
	 * Row adapter for account names and avatars with case-insensitive prefix filtering. listItems
	 * is the subset currently shown, and listItemsOriginal is the full list from the load.
	 * Clicking a row opens that account's info screen.
	 */
	class ItemAdapter extends BaseAdapter implements Filterable
	{
		
		private ArrayList<AccountDB> listItems;
		private ArrayList<AccountDB> listItemsOriginal = null;
		Context currentContext;
		final DisplayImageOptionsFactory imageOptionsFactory;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		/**
		 * Guards listItems and listItemsOriginal between performFiltering, which Filter runs on a
		 * worker thread, and publishResults, which runs on the UI thread.
		 */
		final Object mLock = new Object();
		
		public ItemAdapter(ArrayList<AccountDB> list, Context currentContext)
		{
			this.listItems = list;
			this.listItemsOriginal = list;
			this.currentContext = currentContext;
			imageOptionsFactory = new CustomDisplayImageOptions();
		}
		
		public int getCount()
		{
			// A null list shows zero rows.
			return listItems != null ? listItems.size() : 0;
		}
		
		public Object getItem(int position)
		{
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}
		
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored in their tag; only new rows are inflated
			// and looked up.
			if (view == null)
			{
				view = LayoutInflater.from(currentContext).inflate(R.layout.simple_list_row_with_image,
						parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) view.findViewById(R.id.simple_list_title);
				viewHolder.image = (ImageView) view.findViewById(R.id.simple_list_image);
				
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			final AccountDB account = listItems.get(position);
			
			viewHolder.title.setText(account.getUserName());
		
			//Loading image with ImageLoader util
			DisplayImageOptions options = imageOptionsFactory.DefaultDisplayImageOptions();
			// Loads the avatar asynchronously into the row's image view with default options,
			// animating the first display through animateFirstListener.
			imageLoader.displayImage(account.getUrlImg(), viewHolder.image, options, animateFirstListener);		
			
			//Adding item click behavior to list view
			view.setOnClickListener(new OnClickListener(){
				public void onClick(View view) {
					//Open new activity with info for this account 
					Intent userInfoIntent = new Intent(getActivity().getApplicationContext(), UserMainInfo.class);
					// REORDER_TO_FRONT brings an existing UserMainInfo instance to the front
					// instead of stacking a new one.
					userInfoIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        
					PicStatisticsApp mainApp = (PicStatisticsApp)getActivity().getApplicationContext();
					// The account's own app type is set first; the user key and id are then set on
					// whatever getCurrentApi() returns after that.
					mainApp.setCurrentAppType(account.getAppType());
					mainApp.getCurrentApi().setCurrentUserKey(account.getUserApiKey());
					mainApp.getCurrentApi().setCurrentUserId(account.getUserId());
					startActivity(userInfoIntent);
				}
			});
			
			return view;
		}
		
		private class ViewHolder
		{
			public TextView title;
			public ImageView image;
		}
		
		public Filter getFilter(){
			return new Filter(){

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence contraint, FilterResults filterResults) {
					
					synchronized (mLock)
					{
						// Swaps the shown list under the lock, then notifies the ListView on the
						// UI thread so it redraws with the new count.
						listItems = (ArrayList<AccountDB>) filterResults.values;
					}
					notifyDataSetChanged();
					
				}

				@Override
				protected FilterResults performFiltering(CharSequence contraint) {
					FilterResults filterResults = new FilterResults();
					ArrayList<AccountDB> filteredArrList;
					synchronized (mLock)
					{
						// Example: constraint "Jo" keeps "john" and "JOANNA" after lowercasing
						// both sides, but not "maJor". A null or empty constraint returns the
						// original list itself and no copy.
						if (contraint != null && !contraint.toString().isEmpty())
						{
							filteredArrList = new ArrayList<AccountDB>();
							for (AccountDB item : listItemsOriginal)
							{
								if (item.getUserName().toLowerCase().startsWith(contraint.toString().toLowerCase()))
								{
									filteredArrList.add(item);
								}
							}
						}
						else
						{
							filteredArrList = listItemsOriginal;
						}
							
						filterResults.count = filteredArrList.size();
						filterResults.values = filteredArrList;
					}
					return filterResults;
				}};
			
		}
		
		
	}
}
