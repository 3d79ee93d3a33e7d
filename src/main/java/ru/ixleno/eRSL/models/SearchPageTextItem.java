/*
 * Search result item holding one text string taken from the constructor.
 */
package ru.ixleno.eRSL.models;

public class SearchPageTextItem extends SearchResultItemBase {
    public String text;

    public SearchPageTextItem(String p_text) {
        super();

        text = p_text;
    }
}
