/*
 * Holds one text string given at construction; unlike SearchPageTextItem it has no base type.
 */
package ru.ixleno.eRSL.models;

public class SearchSpellCheckItem {
    public String text;

    public SearchSpellCheckItem(String p_text) {
        text = p_text;
    }
}
