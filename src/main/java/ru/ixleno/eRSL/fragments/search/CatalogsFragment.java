/*
 * Shows the search catalogs as a checklist and reports which ones are ticked. On first creation it
 * shows the host's progress bar and loads the catalog JSON through SearchActivity's SpiceManager,
 * with a cache key that includes the app language. CatalogsRequestListener parses the reply into
 * SearchCatalogs rows, installs the adapter and hides the progress bar. setRetainInstance keeps
 * the fragment and its adapter across rotation, so later onCreateView calls reuse the adapter
 * instead of requesting again. Checked state lives in the SearchCatalogs objects, not in row
 * views, and getSelectedCatalogsName reads it; the host must be a SearchActivity because
 * getActivity is cast to it.
 */
package ru.ixleno.eRSL.fragments.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.simple.SimpleTextRequest;

import java.util.ArrayList;
import java.util.List;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.activities.SearchActivity;
import ru.ixleno.eRSL.models.Catalog;

public class CatalogsFragment extends Fragment {

    // Data objects
    private ArrayAdapter<SearchCatalogs> searchCatalogsListAdapter; // Assigned to list view once catalogs are loaded
    /**
     * This field is only ever compared against null in onRequestSuccess; the per-catalog state
     * lives in the adapter's items.
     */
    private SearchCatalogs[] searchCatalogs = null;

    private ListView catalogsListView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //preserves fragment state on screen rotation
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_catalogs, container, false);


        //catalog list view
        catalogsListView=(ListView) view.findViewById(R.id.list_catalogs);

        // A tap on the row toggles the model and then syncs the checkbox through the view holder;
        // a tap on the checkbox itself is handled in the adapter, and both paths write the same
        // SearchCatalogs object.
        catalogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                SearchCatalogs searchCatalogs = searchCatalogsListAdapter.getItem(position);
                searchCatalogs.toggleChecked();
                // Every row view carries a SearchCatalogsViewHolder tag, set when the adapter
                // inflates it, so this cast holds for rows from this adapter.
                SearchCatalogsViewHolder viewHolder = (SearchCatalogsViewHolder)item.getTag();
                viewHolder.getCheckBox().setChecked(searchCatalogs.isChecked());
            }
        });

        // Populate list with catalogs if no prior collection present
        if (searchCatalogsListAdapter == null) {
            //show progress bar
            ((SearchActivity) getActivity()).showProgressBar();

            // Make a request, cached for one week
            SimpleTextRequest catalogsRequest = new SimpleTextRequest(((SearchActivity)getActivity()).SEARCH_SERVICE_URL + "databases?format=0");
            
            ((SearchActivity)getActivity()).getSpiceManager().execute(catalogsRequest, "search_catalogs_request_" + getResources().getString(R.string.app_lang), 604800000L, new CatalogsRequestListener());
        } else {
            // Otherwise, use previously made list (orientation change)
            catalogsListView.setAdapter(searchCatalogsListAdapter);
        }
        // Before the request answers, the list has no adapter and shows no rows.
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the catalogs' name values, not the capt text shown on screen. The list is empty if
     * catalogs have not loaded yet or none is checked; with three rows and the second and third
     * checked, it holds those two names in list order.
     */
    public ArrayList<String> getSelectedCatalogsName(){
        ArrayList<String> selectedCatalogs = new ArrayList<String>();
        if (searchCatalogsListAdapter != null) {
            for(int i=0;i<searchCatalogsListAdapter.getCount();i++) {
                SearchCatalogs searchCatalogs = searchCatalogsListAdapter.getItem(i);
                if(searchCatalogs.isChecked())
                    selectedCatalogs.add(searchCatalogs.getName());
            }
        }
        return selectedCatalogs;
    }

    private class CatalogsRequestListener implements RequestListener<String> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the list keeps no adapter, so reopening the fragment view will request
            // again.
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.server_not_response), Toast.LENGTH_SHORT);
            toast.show();

            //hide progress bar
            ((SearchActivity) getActivity()).hideProgressBar();
        }
        @Override
        public void onRequestSuccess(String result) {
            // Update list
            try {
                //parse the array of catalogs
                Gson gson = new Gson();
                // Malformed text makes Gson throw, and a null result makes the loop below throw;
                // both land in the catch and show the error toast.
                Catalog[]  catalogResponse =  gson.fromJson(result, Catalog[].class);

                ArrayList<SearchCatalogs> searchCatalogsList = new ArrayList<SearchCatalogs>();

                if (searchCatalogs == null) {
                    // Each catalog starts unchecked; name is kept for selection results and capt
                    // for display.
                    for (Catalog responseCatalog : catalogResponse) {
                        searchCatalogsList.add(new SearchCatalogs(responseCatalog.name, responseCatalog.capt, false));
                    }
                }

                // The adapter is stored in the field before binding, which both marks loading as
                // done for onCreateView and feeds getSelectedCatalogsName.
                searchCatalogsListAdapter = new SearchCatalogsArrayAdapter(getActivity(), searchCatalogsList);
                catalogsListView.setAdapter(searchCatalogsListAdapter);

            } catch (Exception e) {
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_loading_catalogs), Toast.LENGTH_SHORT);
                toast.show();
            }
            //hide progress bar
            ((SearchActivity) getActivity()).hideProgressBar();
        }
    }

    /**
     * Mutable row model whose checked flag is the single source of truth for checkbox state;
     * toString returns name, but the adapter below displays capt instead.
     */
    private static class SearchCatalogs {

        public SearchCatalogs() {
        }

        public SearchCatalogs(String name) {
            this.name = name;
        }

        public SearchCatalogs(String name, String capt, boolean checked) {
            this.name = name;
            this.capt = capt;
            this.checked = checked;
        }

        public SearchCatalogs(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }

        private String capt = "";

        public String getCapt() {
            return capt;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        private String name = "";

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        private boolean checked;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        private int id = 0;

        public String toString() {
            return name;
        }

        public void toggleChecked() {
            checked = !checked;
        }
    }


    private static class SearchCatalogsViewHolder {
        public SearchCatalogsViewHolder() {
        }

        public SearchCatalogsViewHolder(TextView textView, CheckBox checkBox) {
            this.checkBox = checkBox;
            this.textView = textView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        private CheckBox checkBox;

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        private TextView textView;
    }

    private static class SearchCatalogsArrayAdapter extends ArrayAdapter<SearchCatalogs> {

        private LayoutInflater inflater;

        public SearchCatalogsArrayAdapter(Context context, List<SearchCatalogs> searchCatalogsList) {
            // The layout and text view ids serve only the superclass's default view building;
            // getView here inflates and fills the row itself.
            super(context, R.layout.catalog_row, R.id.catalogRowTextView, searchCatalogsList);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Catalog to display
            SearchCatalogs searchCatalogs = getItem(position);

            // The child views in each row.
            CheckBox checkBox;
            TextView textView;

            // Create a new row view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.catalog_row, null);

                // Find the child views.
                textView = (TextView) convertView.findViewById(R.id.catalogRowTextView);
                checkBox =  (CheckBox) convertView.findViewById(R.id.CheckBoxCatalog);

                // Optimization: Tag the row with it's child views, so we don't
                // have to
                // call findViewById() later when we reuse the row.
                convertView.setTag(new SearchCatalogsViewHolder(textView,checkBox));

                // If CheckBox is toggled, update the catalog it is tagged with.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    // The catalog is read from the checkbox tag, which getView resets on every
                    // bind, so a recycled row writes to the catalog it currently shows, not the
                    // one it was created for.
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // The tag is always set before the row is displayed, so this cast finds a
                        // SearchCatalogs.
                        SearchCatalogs searchCatalogs = (SearchCatalogs) cb.getTag();
                        searchCatalogs.setChecked(cb.isChecked());
                    }
                });
            }
            // Reuse existing row view
            else {
                // Because we use a ViewHolder, we avoid having to call
                // findViewById().
                SearchCatalogsViewHolder viewHolder = (SearchCatalogsViewHolder) convertView.getTag();
                // A recycled row's holder was created in the branch above, so both child views are
                // present.
                checkBox = viewHolder.getCheckBox();
                textView = viewHolder.getTextView();
            }
            // Tag the CheckBox with the catalog it is displaying, so that we can
            // access the catalog in onClick() when the CheckBox is toggled.
            checkBox.setTag(searchCatalogs);
            // Display catalog data
            checkBox.setChecked(searchCatalogs.isChecked());

            // The row shows capt; the name used for selection stays hidden from the user.
            textView.setText(searchCatalogs.getCapt());
            return convertView;
        }
    }
}
