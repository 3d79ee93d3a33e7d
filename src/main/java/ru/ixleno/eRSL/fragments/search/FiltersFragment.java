package ru.ixleno.eRSL.fragments.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import ru.ixleno.eRSL.R;

/**
 * Filters page of the search screen: the checkboxes, the UDK code, the publication years and the
 * sort order. ResultsFragment reads the views and selectedSortValue when it builds a search.
 */
public class FiltersFragment extends Fragment {

    /**
     * Value of the chosen sort order, sent as "sortby"
     */
    public String selectedSortValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_filters, container, false);
        final String[] sortValues = getResources().getStringArray(R.array.sort_values);
        selectedSortValue = sortValues[0];

        Spinner sortSpinner = (Spinner) view.findViewById(R.id.spinner_sort);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                selectedSortValue = sortValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }
}
