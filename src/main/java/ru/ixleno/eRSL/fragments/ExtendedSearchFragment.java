/*
 * Shows a form of six search fields in a dialog, prefilled from a simple query string passed in
 * the arguments under "searchSimpleQuery". onCreateView splits that string on ':' and copies the
 * text after a recognised key into the matching field. When the start button is pressed, an
 * ExtendedSearchActivity host is simply finished, while a SearchActivity host receives the string
 * built by getExtendedSearchQueryString and the dialog is dismissed.
 */
package ru.ixleno.eRSL.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.activities.ExtendedSearchActivity;
import ru.ixleno.eRSL.activities.SearchActivity;

public class ExtendedSearchFragment extends DialogFragment {
    private EditText searchAuthor;
    private EditText searchTitle;
    private EditText searchDocumentText;
    private EditText searchPubPlace;
    private EditText searchStorageCode;
    private EditText searchIsbn;

    /**
     * Public flag set by the start button whatever the host activity is, so code holding this
     * fragment can tell a search request from a plain close.
     */
    public boolean isSearchButtonClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.extended_search, container, false);

        Resources resourses = view.getContext().getResources();

        // getDialog is null when the fragment is embedded in an activity layout, so the title is
        // set only in dialog mode.
        if (getDialog()!=null)
            getDialog().setTitle(resourses.getString(R.string.search_extended));

        searchAuthor = (EditText) view.findViewById(R.id.edit_text_extended_search_author);
        searchTitle = (EditText) view.findViewById(R.id.edit_text_extended_search_title);
        searchDocumentText = (EditText) view.findViewById(R.id.edit_text_extended_search_document_text);
        searchPubPlace = (EditText) view.findViewById(R.id.edit_text_extended_search_pub_place);
        searchStorageCode = (EditText) view.findViewById(R.id.edit_text_extended_search_storage_code);
        searchIsbn = (EditText) view.findViewById(R.id.edit_text_extended_search_isbn);

        // The argument must be present, since trim is called on it without a null check.
        String simpleQueryString = getArguments().getString("searchSimpleQuery");

        simpleQueryString = simpleQueryString.trim();
        if (!simpleQueryString.equals("")) {
            String[] simpleQueryStringArr = simpleQueryString.split(":");

            // Each piece is tested against every key, and the character right after the key is
            // skipped; for example "isbn 12345" has length 10, its first four characters are
            // "isbn", and substring(5) puts "12345" in the ISBN field.
            for (String queryMatcher : simpleQueryStringArr) {
                // Each length check covers the key plus that one skipped character, so substring
                // never runs past the end; a piece exactly that long leaves the field empty.
                if (queryMatcher.length() >= 7 && queryMatcher.substring(0, 6).equals("author")) {
                    searchAuthor.setText(queryMatcher.substring(7));
                }
                if (queryMatcher.length() >= 6 && queryMatcher.substring(0, 5).equals("title")) {
                    searchTitle.setText(queryMatcher.substring(6));
                }
                if (queryMatcher.length() >= 8 && queryMatcher.substring(0, 7).equals("content")) {
                    searchDocumentText.setText(queryMatcher.substring(8));
                }
                if (queryMatcher.length() >= 10 && queryMatcher.substring(0, 9).equals("pub_place")) {
                    searchPubPlace.setText(queryMatcher.substring(10));
                }
                if (queryMatcher.length() >= 13 && queryMatcher.substring(0, 12).equals("storage_code")) {
                    searchStorageCode.setText(queryMatcher.substring(13));
                }
                if (queryMatcher.length() >= 5 && queryMatcher.substring(0, 4).equals("isbn")) {
                    searchIsbn.setText(queryMatcher.substring(5));
                }
            }
        }

        Button extendedSearchStartButton = (Button) view.findViewById(R.id.extended_search_start_button);

        extendedSearchStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before the host check, so it is true even when the host is neither of the
                // two activity types.
                isSearchButtonClicked = true;
                if (getActivity() instanceof ExtendedSearchActivity) {
                    getActivity().finish();
                } else if (getActivity() instanceof SearchActivity) {
                    ((SearchActivity) getActivity()).startExtendedSearchRequest(getExtendedSearchQueryString());
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            }
        });

        return view;
    }

    //Составляем он лайн запрос из полей расширенного поиска
    public String getExtendedSearchQueryString() {
        String searchString = "";
        if (!searchAuthor.getText().toString().trim().equals("")) {
            searchString = searchString + " author: " + searchAuthor.getText().toString();
        }

        if (!searchTitle.getText().toString().trim().equals("")) {
            searchString = searchString + " title: " + searchTitle.getText().toString();
        }

        if (!searchDocumentText.getText().toString().trim().equals("")) {
            searchString = searchString + " content: " + searchDocumentText.getText().toString();
        }

        if (!searchPubPlace.getText().toString().trim().equals("")) {
            searchString = searchString + " pub_place: " + searchPubPlace.getText().toString();
        }

        if (!searchStorageCode.getText().toString().trim().equals("")) {
            searchString = searchString + " storage_code: " + searchStorageCode.getText().toString();
        }

        if (!searchIsbn.getText().toString().trim().equals("")) {
            searchString = searchString + " isbn: " + searchIsbn.getText().toString();
        }

        return searchString;
    }
}
