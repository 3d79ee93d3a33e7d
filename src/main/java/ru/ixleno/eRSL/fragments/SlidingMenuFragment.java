/*
 * Builds the navigation drawer shared by the search, favorites and help screens. It holds a
 * three-entry menu, with the highlighted entry chosen from the host activity's type, and a
 * login/logout block. Tapping an entry either closes the drawer, when the entry matches the host,
 * or starts the matching activity and finishes the current one. Login opens WebAuthActivity for a
 * result, and onActivityResult then saves the returned user, shows the name block and starts
 * favorites sync. Logout, after a confirm dialog, sends a logout request through the SpiceManager,
 * clears the stored user, restores the login button and stops the sync service.
 */
package ru.ixleno.eRSL.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import ru.ixleno.eRSL.Constants;
import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.activities.FavoriteActivity;
import ru.ixleno.eRSL.activities.HelpActivity;
import ru.ixleno.eRSL.activities.SearchActivity;
import ru.ixleno.eRSL.activities.WebAuthActivity;
import ru.ixleno.eRSL.components.RslAlertDialogBuilder;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.UserInfo;
import ru.ixleno.eRSL.requests.LogoutRequest;
import ru.ixleno.eRSL.services.FavoritesSynchService;
import ru.ixleno.eRSL.services.SearchRslSpiceService;

public class SlidingMenuFragment extends Fragment {

	/**
	 * The item click switch dispatches on these values. A value of 0 for selectedItemMenu means no
	 * entry is highlighted.
	 */
	public static final int SEARCH_ACTIVITY_TAG = 1;
	/**
	 * These tags are compared against the host activity's class to pick the highlighted entry, so
	 * each one must stay unique.
	 */
	public static final int FAVORITE_ACTIVITY_TAG = 2;
	public static final int HELP_ACTIVITY_TAG = 3;
	
	private ListView mMenuListView;
	Button loginButton;
	LinearLayout userInfoLayout;
	TextView userLastnameTextView;
	Button logoutButton;
	/**
	 * Built in onCreateView from the stored login data; showUserBlock and onActivityResult read
	 * and write through it.
	 */
	public User user;
	
	  
	/**
	 * Created per fragment instance and tied to the fragment's lifecycle by onStart and onStop
	 * below, so the logout request runs only while the fragment is started.
	 */
	private SpiceManager spiceManager = new SpiceManager(SearchRslSpiceService.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_frame, container, false);
		mMenuListView = (ListView) view.findViewById(R.id.main_menu_list);
		//creating menu
		
		//getting selected menu item
		int selectedItemMenu = 0;
		//search activity
		if (getActivity() instanceof SearchActivity) {
			selectedItemMenu = SEARCH_ACTIVITY_TAG;
		}
		//favorite activity
		else if (getActivity() instanceof FavoriteActivity) {
			selectedItemMenu = FAVORITE_ACTIVITY_TAG;
		}
		//help activity
		else if (getActivity() instanceof HelpActivity) {
			selectedItemMenu = HELP_ACTIVITY_TAG;
		}
		
		//adding menu items
		MenuAdapter adapter = new MenuAdapter(getActivity());
		// Only the entry whose tag equals selectedItemMenu gets isSelected true; with a value of
		// 0, no row shows the marker.
		adapter.add(new MenuItem(SEARCH_ACTIVITY_TAG, getResources().getString(R.string.search_results), R.drawable.menu_search, selectedItemMenu == SEARCH_ACTIVITY_TAG));
		adapter.add(new MenuItem(FAVORITE_ACTIVITY_TAG, getResources().getString(R.string.favorites), R.drawable.menu_favorite, selectedItemMenu == FAVORITE_ACTIVITY_TAG));
		adapter.add(new MenuItem(HELP_ACTIVITY_TAG, getResources().getString(R.string.menu_frame_help), R.drawable.menu_help, selectedItemMenu == HELP_ACTIVITY_TAG));
		mMenuListView.setAdapter(adapter);
		
		mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView,
									int position, long id) {
				// The switch dispatches on the item's tag rather than its position, so the order
				// of the add calls above can change without touching these cases.
				MenuItem item = (MenuItem) mMenuListView.getItemAtPosition(position);
				switch (item.tag) {
					// search
					case SEARCH_ACTIVITY_TAG:
						// When the host already is this screen, only the drawer closes, so no
						// duplicate activity is stacked.
						if (getActivity() instanceof SearchActivity) {
							((SearchActivity) getActivity()).closeDrawerLayoutMenu();
						} else {
							Intent intent = new Intent(getActivity(), SearchActivity.class);
							startActivity(intent);
							// Android requires overridePendingTransition right after startActivity
							// or finish to replace the default animation.
							getActivity().overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
							// Finishing the current screen after starting the next keeps one
							// drawer screen on the back stack, so Back does not return to the
							// screen just left.
							getActivity().finish();
						}
						break;
					
					// favorite
					case FAVORITE_ACTIVITY_TAG:
						if (getActivity() instanceof FavoriteActivity) {
							((FavoriteActivity) getActivity()).closeDrawerLayoutMenu();
						} else {
							Intent intent = new Intent(getActivity(), FavoriteActivity.class);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
							getActivity().finish();
						}
						break;

					// help
					case HELP_ACTIVITY_TAG:
						if (getActivity() instanceof HelpActivity) {
							((HelpActivity) getActivity()).closeDrawerLayoutMenu();
						} else {
							Intent intent = new Intent(getActivity(), HelpActivity.class);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
							getActivity().finish();
						}
						break;
				}
			}
		});
		
		//logging in user
		
		//login button
		loginButton = (Button)view.findViewById(R.id.main_menu_login_button);
		loginButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				getActivity().overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
				
                    Intent intent = new Intent(getActivity(), WebAuthActivity.class);
                        //starting activity with result on login
                    getActivity().overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
                    // The request code must match the case in onActivityResult. The request
                    // goes through the activity, so its result reaches the activity first.
                    getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN_COMPLETE);
			}
		});
		
		//check if user logged in
		user = new User(loginButton.getContext());
		userInfoLayout = (LinearLayout)view.findViewById(R.id.user_info_layout);
		userLastnameTextView = (TextView)view.findViewById(R.id.user_last_name_text_view);
		
		//logout
		logoutButton = (Button)view.findViewById(R.id.main_menu_logout_button);
		logoutButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				 AlertDialog alert;
				 RslAlertDialogBuilder builder = new RslAlertDialogBuilder(
						 getActivity());
					 builder.setTitle(getResources().getString(R.string.is_cancel_account))
					     .setCancelable(false)
					     .setPositiveButton("OK",
					        new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int id) {
					            	
									// The ticket URL is read before deleteUserInfo below;
									// reversing the two steps would leave nothing to send in the
									// logout request.
									User user = new User(loginButton.getContext());
									LogoutRequest logoutRequest = new LogoutRequest(user.getUserInfo().ticketGrantingTicketUrl);
									// The request runs asynchronously, and local logout continues
									// without waiting for its outcome.
									getSpiceManager().execute(logoutRequest, new LogoutRequestListener());
									user.deleteUserInfo();
									hideUserBlock();
									dialog.dismiss();

									//stop synchronize service
									Intent serviceIntent = new Intent(getActivity(), FavoritesSynchService.class);
									// Stopping sync after the stored user is deleted keeps
									// favorites from syncing for a logged-out account.
									getActivity().stopService(serviceIntent);
							}
					})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog,int id) {
					    	        dialog.dismiss();
					            }
							});
					alert = builder.create();
					alert.show();	
			}
		});
		
		// The name block is shown only when stored login data exists; otherwise the views keep
		// their layout visibility.
		if (user.isLoggedIn()) {
			showUserBlock();
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		spiceManager.start(getActivity());
	}

	@Override
	public void onStop() {
		// shouldStop is called before super.onStop, so pending request callbacks are released
		// while the fragment is still valid.
		spiceManager.shouldStop();
		super.onStop();
	}
	
	public SpiceManager getSpiceManager() {
		return spiceManager;
	}
	
	/**
	 * Only RESULT_OK with the login request code is handled. A missing or empty "userInfo" extra
	 * leaves the UI unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode)
			{
				case Constants.REQUEST_CODE_LOGIN_COMPLETE:
                    // A null extra and an empty string are both skipped, so Gson never parses an
                    // absent payload.
                    if (data.getStringExtra("userInfo") != null && !data.getStringExtra("userInfo").equals("")) {
                        UserInfo userInfo = new Gson().fromJson(data.getStringExtra("userInfo"), UserInfo.class);

                        // The access token arrives in its own extra rather than inside the JSON,
                        // so it is attached after parsing.
                        userInfo.setAccessToken(data.getStringExtra("accessToken"));
                        userInfo.setStats();
                        // The user must be saved before showUserBlock, because that method reads
                        // the name back from storage instead of from this object.
                        user.saveUserInfo(userInfo);
                        showUserBlock();

                        //synchronize favorites after login
                        getActivity().startService(new Intent(getActivity(), FavoritesSynchService.class));

                    }

                    break;
			}
		}
	}
	
	/**
	 * Shows the last name, a space, then the first name, read from stored user info, and hides the
	 * login button in exchange.
	 */
	private void showUserBlock() {
		loginButton.setVisibility(View.GONE);
		UserInfo userInfo = user.getUserInfo();
		userLastnameTextView.setText(userInfo.lastname + " " + userInfo.firstname);
		userInfoLayout.setVisibility(View.VISIBLE);
	}
	private void hideUserBlock() {
		loginButton.setVisibility(View.VISIBLE);
		userInfoLayout.setVisibility(View.GONE);
	}
	
	
	//MenuItem 
	private class MenuItem {
		public String text;
		public int iconRes;
		public int tag;
		public boolean isSelected;
		
		public MenuItem(int tag, String text, int iconRes, boolean isSelected) {
			this.tag = tag;
			this.text = text;
			this.iconRes = iconRes;
			this.isSelected = isSelected;
		}
	}
	
	//MenuAdapter
	public class MenuAdapter extends ArrayAdapter<MenuItem> {
	 
		public MenuAdapter(Context context) {
			super(context, 0);
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A view is inflated only when no recycled row is supplied; otherwise the passed
				// row is refilled.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_frame_list_item, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.menu_frame_list_item_image);
			icon.setImageResource(getItem(position).iconRes);
			ImageView selectedImageView = (ImageView) convertView.findViewById(R.id.selected_menu_item_image_view);
			// Both visibilities are set on every call, because a recycled row may still carry the
			// marker from another entry; INVISIBLE keeps the marker's space so text stays aligned.
			if (getItem(position).isSelected) {
				selectedImageView.setVisibility(View.VISIBLE);
			} else {
				selectedImageView.setVisibility(View.INVISIBLE);
			}
			TextView title = (TextView) convertView.findViewById(R.id.menu_frame_list_item_text);
			title.setText(getItem(position).text);
	 
			return convertView;
		}
	 
	}
	
	private class LogoutRequestListener implements RequestListener<String> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			
		}

		@Override
		public void onRequestSuccess(final String result) {
				
		}
	}
	
}
