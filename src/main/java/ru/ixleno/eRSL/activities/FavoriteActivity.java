/*
 * Shows the locally stored favorite records in a list and, when the layout has a visible detail
 * container, the selected record's description in a side pane. Records are loaded from FavoriteDAO
 * into favoriteRecordsList, which the adapter shares, so removals from a row button or from a
 * returning detail screen update the list, the count header and the empty text together. The synch
 * menu action posts events recorded since the last synch, applies the server reply, then polls
 * until the document info tasks it started finish before reloading the list from the database.
 * Positions passed between methods are ListView positions that include the two header rows, and
 * they are converted to list indexes before removal.
 */
package ru.ixleno.eRSL.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ru.ixleno.eRSL.Constants;
import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.components.RslAlertDialogBuilder;
import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.fragments.DescriptionDocFragment;
import ru.ixleno.eRSL.fragments.SlidingMenuFragment;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.FindedRecord;
import ru.ixleno.eRSL.models.SynchRequest;
import ru.ixleno.eRSL.models.SynchResult;
import ru.ixleno.eRSL.requests.LogoutRequest;

public class FavoriteActivity extends BaseSlidingActivity {

    private ListView favoriteRecordsListView;
    private FavoriteRecordAdapter favoriteRecordAdapter;
    /**
     * This is the same list object the adapter reads, so removing an entry here changes the
     * adapter's data before notifyDataSetChanged is called; a reload after synch assigns a new
     * list to both.
     */
    ArrayList<FindedRecord> favoriteRecordsList = null;
    private TextView favoritesCountTextView;
    private TextView favoritesSynchLastDate;


    View favoriteRecordLayout;
    boolean isDualPane;
    /**
     * This is a ListView position, so it counts the two header rows added in onCreate; the default
     * of 2 is the first record (list index 0).
     */
    int curCheckPositionInListView = 2;
    private TextView emptyFavoriteText;


    private SharedPreferences sharedPreferences;
    /**
     * Holds the "lastSynchFavorites" preference, a count of seconds kept as a string, with "0"
     * when no synch has happened.
     */
    String lastSynchDate;
    private User user;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.favorites;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = new User(this);

        getSupportActionBar().setTitle(getResources().getString(R.string.favorites));
        setDefaultTitle(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        favoriteRecordLayout = findViewById(R.id.favoriteRecordLayout);
        // Dual-pane mode depends only on the layout: a visible favoriteRecordLayout container
        // means details are shown beside the list instead of in a separate activity.
        isDualPane = favoriteRecordLayout != null && favoriteRecordLayout.getVisibility() == View.VISIBLE;
        if (savedInstanceState != null) {
            // The restored value keeps the same record selected after the activity is recreated;
            // without it the side pane would fall back to position 2.
            curCheckPositionInListView = savedInstanceState.getInt("curCheckPositionInListView",
                    2);
        }


        favoriteRecordsListView = (ListView) findViewById(R.id.list_favorites_docs);
        favoriteRecordsListView.setSmoothScrollbarEnabled(false);
        FavoriteDAO favoriteDAO = new FavoriteDAO(this);
        // If loading fails, an empty list takes its place so that the size checks and the adapter
        // below still have a list to work with.
        try {
            favoriteRecordsList = favoriteDAO.getDocs();
        } catch (Exception e1) {
            Toast.makeText(this, getResources().getString(R.string.get_favorite_error), Toast.LENGTH_SHORT).show();
            favoriteRecordsList = new ArrayList<FindedRecord>();
        }
        favoriteDAO.closeConnection();
        emptyFavoriteText = (TextView) findViewById(R.id.favoriteEmptyTextView);
        // The empty text and the list are shown in turn, never both, and removeFromFavorite and
        // the synch reload repeat the same switch.
        if (favoriteRecordsList == null || favoriteRecordsList.size() == 0) {
            favoriteRecordsListView.setVisibility(View.GONE);
            emptyFavoriteText.setVisibility(View.VISIBLE);
        } else {
            favoriteRecordsListView.setVisibility(View.VISIBLE);
            emptyFavoriteText.setVisibility(View.GONE);
        }
        favoriteRecordAdapter = new FavoriteRecordAdapter(this, favoriteRecordsList);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout FavoritesCountHeader = (LinearLayout) layoutInflater.inflate(R.layout.favorites_records_list_count, null);
        LinearLayout FavoritesFooter = (LinearLayout) layoutInflater.inflate(R.layout.favorites_records_list_footer, null);

        LinearLayout FavoritesLastSynchDateHeader = (LinearLayout) layoutInflater.inflate(R.layout.favorites_records_synch_last_date, null);
        // The synch date header is added first and the count header second, so both headers sit at
        // positions 0 and 1 and the first record is at position 2.
        favoriteRecordsListView.addHeaderView(FavoritesLastSynchDateHeader, null, false);
        favoritesSynchLastDate = (TextView) findViewById(R.id.favorites_results_synch_last_date);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Signed-out users have no synch history worth showing, so the date line is hidden and the
        // preference is not read.
        if (user.isLoggedIn()) {
            getLastSynchDate();
        } else {
            favoritesSynchLastDate.setVisibility(View.GONE);
        }


        favoriteRecordsListView.addHeaderView(FavoritesCountHeader, null, false);
        favoriteRecordsListView.addFooterView(FavoritesFooter, null, false);
        favoritesCountTextView = (TextView) findViewById(R.id.favorites_results_text_view);
        favoritesCountTextView.setText(getResources().getString(R.string.in_favorites_count_text) + " " + favoriteRecordsList.size());
        favoriteRecordsListView.setAdapter(favoriteRecordAdapter);
        favoriteRecordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position from the click already counts the headers, which is what
                // showFavoriteRecord and getItemAtPosition expect.
                showFavoriteRecord(position);
            }
        });
        if (isDualPane) {
            // Single choice mode lets setItemChecked in showFavoriteRecord highlight the row whose
            // details are in the side pane.
            favoriteRecordsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (favoriteRecordsList != null && favoriteRecordsList.size() != 0) {
                favoriteRecordLayout.setVisibility(View.VISIBLE);
                // With no saved state this opens the first record at once, so the side pane is
                // never blank while records exist.
                showFavoriteRecord(curCheckPositionInListView);
            } else {
                favoriteRecordLayout.setVisibility(View.GONE);

            }

        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            FindedRecord record;
            int recordPosition;
            switch (requestCode) {
                case Constants.REQUEST_CODE_FAVORITE_CHANGE:
                    // The detail activity returns the ListView position it was started with, so
                    // getItemAtPosition on the next line needs no header adjustment.
                    recordPosition = data.getIntExtra("recordPosition", 0);
                    boolean isRecordFavorite = data.getBooleanExtra("isRecordFavorite", false);
                    record = (FindedRecord) favoriteRecordsListView.getItemAtPosition(recordPosition);
                    if (!isRecordFavorite) {
                        // removeFromFavorite works on list indexes, so the header count is
                        // subtracted, e.g. position 3 with 2 headers becomes index 1.
                        recordPosition -= favoriteRecordsListView.getHeaderViewsCount();
                        try {
                            removeFromFavorite(record, recordPosition);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case Constants.REQUEST_CODE_LOGIN_COMPLETE:
                    // Login results belong to the sliding menu fragment and are
                    // passed on to it unchanged.
                    getSupportFragmentManager().findFragmentById(R.id.sliding_menu_fragment)
                            .onActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.synch_button:
                if (user.isLoggedIn()) {
                    // The item stays disabled until the synch finishes or fails, and every path in
                    // updateFavorites.onPostExecute re-enables it, so two synchs cannot run at the
                    // same time.
                    favoritesSynchMenuItem.setEnabled(false);
                    FavoriteDAO favoriteDAO = new FavoriteDAO(this);
                    lastSynchDate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lastSynchFavorites", "0");
                    // Only events newer than the stored synch time are sent; with the default "0"
                    // every recorded event is included.
                    JSONArray lastEvents = favoriteDAO.getLastEvents(lastSynchDate);
                    favoriteDAO.closeConnection();
                    MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
                    params.add("applicationName", "android");
                    params.add("accessToken", new User(getApplicationContext()).getToken());
                    params.add("events", lastEvents.toString());
                    new updateFavorites().execute(new SynchRequest(
                            lastSynchDate, getApplicationContext(), params));
                    Toast.makeText(this, R.string.favorites_synch_begin, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.favorites_synch_auth_toast, Toast.LENGTH_SHORT).show();
                    // Signing out here brings the menu UI in line with a user who is no longer
                    // logged in.
                    userForceLogOut();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void userForceLogOut() {
        Button loginButton = (Button) findViewById(R.id.main_menu_login_button);
        // A visible login button means the UI already shows a signed-out state, so the logout
        // request and the UI swap are skipped.
        if (loginButton.getVisibility() != View.VISIBLE) {
            LogoutRequest logoutRequest = new LogoutRequest(user.getUserInfo().ticketGrantingTicketUrl);
            SpiceManager spiceManager = ((SlidingMenuFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.sliding_menu_fragment)).getSpiceManager();
            // The logout request goes through the sliding menu fragment's SpiceManager, and local
            // user info is deleted right after without waiting for the reply.
            spiceManager.execute(logoutRequest, new LogoutRequestListener());
            user.deleteUserInfo();
            loginButton.setVisibility(View.VISIBLE);
            LinearLayout userLayout = (LinearLayout) findViewById(R.id.user_info_layout);
            userLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both callbacks are empty, so the outcome of the server logout has no effect on the app.
     */
    private class LogoutRequestListener implements RequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(String stringResult) {
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The synch action is hidden while the drawer is open, and the date line is updated only
        // when the drawer is closed.
        boolean drawerOpen = drawerLayout.isDrawerOpen(slidingMenuFragment);
        favoritesSynchMenuItem.setVisible(!drawerOpen);
        if (!drawerOpen) {
            if (user.isLoggedIn()) {
                favoritesSynchLastDate.setVisibility(View.VISIBLE);
                // Rereading the preference each time the menu is prepared shows a new synch time
                // once a synch has finished.
                getLastSynchDate();
            } else {
                favoritesSynchLastDate.setVisibility(View.GONE);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curCheckPositionInListView", curCheckPositionInListView);
    }


    /**
     * Caches the row's child views in the row's tag so that recycled rows skip the findViewById
     * calls.
     */
    private static class FavoriteRecordViewHolder {
        public TextView textViewAuthor;
        public TextView textViewMainInfo;
        public TextView textViewOtherInfo;
        public TextView textViewDateAdded;
        public ImageView findedRecordDocPermissionImageView;
        public ImageButton favoriteItemRemoveImageButton;


        public FavoriteRecordViewHolder(TextView author, TextView mainInfo, TextView otherInfo,
                                        TextView dateAdded, ImageView findedRecordDocPermissionImageView,
                                        ImageButton favoriteItemRemoveImageButton) {
            textViewAuthor = author;
            textViewMainInfo = mainInfo;
            textViewOtherInfo = otherInfo;
            textViewDateAdded = dateAdded;
            this.findedRecordDocPermissionImageView = findedRecordDocPermissionImageView;
            this.favoriteItemRemoveImageButton = favoriteItemRemoveImageButton;
        }
    }

    /**
     * Binds favorite records to rows; getItemId returns the index itself, and items is replaced
     * directly after a synch reload.
     */
    private class FavoriteRecordAdapter extends BaseAdapter {
        private ArrayList<FindedRecord> items;
        Context ctx;
        private LayoutInflater inflater;

        public FavoriteRecordAdapter(Context context, ArrayList<FindedRecord> favoriteItemsList) {
            this.ctx = context;
            this.items = favoriteItemsList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FindedRecord getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FavoriteRecordViewHolder holder;
            final FindedRecord favoriteItem = getItem(position);

            TextView textViewAuthor;
            TextView textViewMainInfo;
            TextView textViewOtherInfo;
            TextView textViewDateAdded;
            ImageView imageViewFindedRecordDocPermission;
            ImageButton favoriteItemRemoveImageButton;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.favorite_record_row, null);
                textViewAuthor = (TextView) convertView.findViewById(R.id.findedRecordRowAuthorTextView);
                textViewMainInfo = (TextView) convertView.findViewById(R.id.findedRecordRowMainInfoTextView);
                textViewOtherInfo = (TextView) convertView.findViewById(R.id.findedRecordRowOtherInfoTextView);
                textViewDateAdded = (TextView) convertView.findViewById(R.id.findedRecordRowDateAddedTextView);
                imageViewFindedRecordDocPermission = (ImageView) convertView.findViewById(R.id.findedRecordDocPermissionImageView);
                favoriteItemRemoveImageButton = (ImageButton) convertView.findViewById(R.id.favoriteRecordRemove);
                convertView.setTag(new FavoriteRecordViewHolder(
                        textViewAuthor,
                        textViewMainInfo,
                        textViewOtherInfo,
                        textViewDateAdded,
                        imageViewFindedRecordDocPermission,
                        favoriteItemRemoveImageButton
                ));
                // The remove button's tag holds the row index; it is set again for recycled rows
                // so a click always removes the record the row now shows.
                favoriteItemRemoveImageButton.setTag(position);
                favoriteItemRemoveImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index is read from the tag when the button is clicked, not captured
                        // when the listener is created, because one listener serves the row
                        // through every rebind.
                        final int recordPosition = (Integer) view.getTag();
                        final FindedRecord record = items.get(recordPosition);
                        RslAlertDialogBuilder builder = new RslAlertDialogBuilder(FavoriteActivity.this);
                        builder.setTitle(getResources().getString(R.string.delete_favorite_doc_title))
                                .setCancelable(false)
                                .setMessage(getResources().getString(R.string.delete_favorite_doc))
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                try {
                                                    // The index from the tag is a list index without
                                                    // headers, which is what removeFromFavorite takes.
                                                    removeFromFavorite(record, recordPosition);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

            } else {
                holder = (FavoriteRecordViewHolder) convertView.getTag();
                textViewAuthor = holder.textViewAuthor;
                textViewMainInfo = holder.textViewMainInfo;
                textViewOtherInfo = holder.textViewOtherInfo;
                textViewDateAdded = holder.textViewDateAdded;
                imageViewFindedRecordDocPermission = holder.findedRecordDocPermissionImageView;
                favoriteItemRemoveImageButton = holder.favoriteItemRemoveImageButton;
                favoriteItemRemoveImageButton.setTag(position);
            }

            // A focusable child inside a ListView row stops the row itself from receiving item
            // clicks, so the button is made non-focusable.
            favoriteItemRemoveImageButton.setFocusable(false);

            textViewAuthor.setText(Html.fromHtml(favoriteItem.authorInfo));
            textViewMainInfo.setText(Html.fromHtml(favoriteItem.mainInfo));
            textViewOtherInfo.setText(Html.fromHtml(favoriteItem.otherInfo));
            // The digitized date line is shown only when fdate is non-null and non-empty;
            // otherwise it is removed from the layout.
            if (favoriteItem.fdate != null && !favoriteItem.fdate.equals("")) {
                textViewDateAdded.setText(textViewDateAdded.getContext().getResources().getString(R.string.document_digitized) + ": " + favoriteItem.fdate);
                textViewDateAdded.setVisibility(View.VISIBLE);
            } else {
                textViewDateAdded.setVisibility(View.GONE);
            }
            // The icon depends on cardUrl first: with no card URL it is doc_not_digital; otherwise
            // a permission of 2 shows doc_free and any other value shows doc_private.
            if (favoriteItem.cardUrl != null && !favoriteItem.cardUrl.equals("")) {
                if (favoriteItem.permission == 2) {
                    imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_free);
                } else {
                    imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_private);
                }

            } else {
                imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_not_digital);
            }
            textViewOtherInfo.setVisibility(View.GONE);
            return convertView;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Takes a list index without headers and removes the record from the database, the shared list
     * and the UI, then picks a new record for the side pane if the removed one was being shown.
     */
    private void removeFromFavorite(FindedRecord record, int recordPositionInList) {
        FavoriteDAO favoriteDAO = new FavoriteDAO(this);
        // A failed database delete is only printed; the record is still removed from the screen
        // below.
        try {
            favoriteDAO.deleteDoc(record.docStorageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, getResources().getString(R.string.remove_from_favorites), Toast.LENGTH_SHORT).show();
        favoriteRecordsList.remove(recordPositionInList);
        favoriteRecordAdapter.notifyDataSetChanged();
        favoriteDAO.closeConnection();
        favoritesCountTextView.setText(getResources().getString(R.string.in_favorites_count_text) + " " + favoriteRecordsList.size());
        // The size after removal plus one gives the count before removal, used below to check
        // whether a record followed the removed one.
        int favoriteRecordListSizeBeforeDelete = favoriteRecordsList.size() + 1;
        if (favoriteRecordsList.size() == 0) {
            favoriteRecordsListView.setVisibility(View.GONE);
            emptyFavoriteText.setVisibility(View.VISIBLE);
            if (isDualPane) {
                favoriteRecordLayout.setVisibility(View.GONE);
            }
        }
        int headers = favoriteRecordsListView.getHeaderViewsCount();
        // Converts the selected ListView position to a list index so it can be compared with the
        // removed index.
        if (isDualPane && curCheckPositionInListView - headers == recordPositionInList) {
            // The neighbour may take the removed record's position, so the shown fragment goes first
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.favoriteRecordLayout)).commitNow();
            // Committing the removal with commitNow means the fragment lookup in
            // showFavoriteRecord finds nothing, so the replace is not skipped when the neighbour
            // has the same position. With 3 records and index 1 removed, 2 < 3 holds and the
            // former index 2, now index 1, is shown at position 3; removing index 2 shows index 1
            // instead, and removing the only record shows nothing.
            if (recordPositionInList + 1 < favoriteRecordListSizeBeforeDelete) {
                showFavoriteRecord(recordPositionInList + headers);
            } else if (recordPositionInList > 0) {
                showFavoriteRecord(recordPositionInList + headers - 1);
            }
        }
    }

    /**
     * Takes a ListView position that includes the headers and records it as the current selection
     * before showing the record.
     */
    private void showFavoriteRecord(int position) {
        curCheckPositionInListView = position;
        FindedRecord record = (FindedRecord) favoriteRecordsListView.getItemAtPosition(position);

        if (isDualPane) {
            favoriteRecordsListView.setItemChecked(position, true);
            DescriptionDocFragment descriptionDocFragment = (DescriptionDocFragment)
                    getSupportFragmentManager().findFragmentById(R.id.favoriteRecordLayout);
            // The fragment is replaced only if none exists or it shows another position, so
            // repeated calls for the same row do not reload the description.
            if (descriptionDocFragment == null || descriptionDocFragment.getRecordPosition() != position) {
                descriptionDocFragment = DescriptionDocFragment.newInstance(record, position);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.favoriteRecordLayout, descriptionDocFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else {
            Intent intent = new Intent(this, DescriptionDocActivity.class);
            // The record is serialized to JSON with Gson so it can travel as a string extra.
            intent.putExtra("record", new Gson().toJson(record));
            intent.putExtra("recordPosition", position);

            // This request code is handled in onActivityResult, which removes the record if it was
            // unfavorited on the detail screen.
            startActivityForResult(intent, Constants.REQUEST_CODE_FAVORITE_CHANGE);
        }
    }


    /**
     * Posts the synch request off the main thread, then handles the server reply on the main
     * thread in onPostExecute.
     */
    public class updateFavorites extends AsyncTask<SynchRequest, Integer, String> {
        private Context context;
        Gson gson = new Gson();
        SupportSynch supportSynch = new SupportSynch();

        @Override
        protected String doInBackground(SynchRequest... postData) {
            // The context is kept from the request so onPostExecute can show toasts and open the
            // database.
            context = postData[0].context;
            return supportSynch.postSynch(postData[0]);
        }

        @Override
        public void onPostExecute(String result) {

            try {
                SynchResult synchResult = gson.fromJson(result, SynchResult.class);
                // A missing error or error code "404" both count as success and go on to apply the
                // synch data; "403" also signs the user out, and any other code only reports an
                // error.
                if (synchResult.error != null && !synchResult.error.code.equals("404")) {
                    if (synchResult.error.code.equals("403")) {
                        supportSynch.get403Error(context);
                        Toast.makeText(context, R.string.favorites_synch_old_token, Toast.LENGTH_SHORT).show();
                        favoritesSynchMenuItem.setEnabled(true);
                        userForceLogOut();
                    } else {
                        Toast.makeText(context, R.string.favorites_synch_error, Toast.LENGTH_SHORT).show();
                        favoritesSynchMenuItem.setEnabled(true);
                    }

                } else {

                    supportSynch.executeSynchData(context, synchResult);
                    // The Handler is created in onPostExecute, on the main thread, so the Runnable
                    // it posts from the timer thread runs on the UI thread.
                    final Handler uiHandler = new Handler();
                    final Timer requestTimer = new Timer();
                    // Poll until all document info tasks started by the synch have finished
                    requestTimer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            // Walking the list backwards lets finished tasks be removed without
                            // shifting the indexes that are still to be checked.
                            for (int i = supportSynch.docInfoAsyncList.size() - 1; i >= 0; i--) {
                                if (supportSynch.docInfoAsyncList.get(i).getStatus() == AsyncTask.Status.FINISHED) {
                                    supportSynch.docInfoAsyncList.remove(i);
                                }
                            }

                            // Runs every 300 ms from the first tick until the list is empty;
                            // cancelling the timer below makes the UI update happen only once and
                            // ends its thread.
                            if (supportSynch.docInfoAsyncList.size() == 0) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(context, R.string.favorites_synch_end, Toast.LENGTH_SHORT).show();
                                        getLastSynchDate();
                                        FavoriteDAO favoriteDAO = new FavoriteDAO(context);
                                        try {
                                            // If the reload fails, the previous list is kept and
                                            // shown again.
                                            favoriteRecordsList = favoriteDAO.getDocs();
                                        } catch (Exception e1) {
                                            Toast.makeText(context, getResources().getString(R.string.get_favorite_error), Toast.LENGTH_SHORT).show();
                                        }
                                        favoriteDAO.closeConnection();
                                        favoritesCountTextView.setText(getResources().getString(R.string.in_favorites_count_text) + " " + favoriteRecordsList.size());
                                        if (favoriteRecordsList == null || favoriteRecordsList.size() == 0) {
                                            favoriteRecordsListView.setVisibility(View.GONE);
                                            emptyFavoriteText.setVisibility(View.VISIBLE);
                                        } else {
                                            favoriteRecordsListView.setVisibility(View.VISIBLE);
                                            emptyFavoriteText.setVisibility(View.GONE);
                                        }
                                        // Assigning the new list to the adapter is needed because
                                        // getDocs returns a different list object from the one the
                                        // adapter held.
                                        favoriteRecordAdapter.items = favoriteRecordsList;
                                        favoriteRecordAdapter.notifyDataSetChanged();
                                        favoritesSynchMenuItem.setEnabled(true);
                                    }
                                });
                                requestTimer.cancel();
                            }
                        }
                    }, 0, 300);
                }
            } catch (Exception e) {
                System.out.println(e);
                Toast.makeText(context, R.string.favorites_synch_error, Toast.LENGTH_SHORT).show();
                favoritesSynchMenuItem.setEnabled(true);
            }

        }
    }

    /**
     * Shows when the last synch happened, read from the "lastSynchFavorites" preference, or a
     * "never" text when none has happened.
     */
    public void getLastSynchDate() {
        String lastSynchFavorites = sharedPreferences.getString("lastSynchFavorites", "0");
        // The stored value is in seconds and Date takes milliseconds, e.g. "60" becomes 60000; the
        // default "0" stays 0 and selects the "never" text.
        long date = Long.parseLong(lastSynchFavorites) * 1000;
        if (date != 0) {
            // The pattern uses the default locale, so month names follow the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
            Date resultdate = new Date(date);
            favoritesSynchLastDate.setText(getResources().getString(R.string.favorites_synch_last_date) + " " + sdf.format(resultdate));
        } else {
            favoritesSynchLastDate.setText(getResources().getString(R.string.favorites_synch_last_date) + " " + getResources().getString(R.string.favorites_synch_last_date_never));
        }
    }
}
