/*
 * Empty base type that SearchPageTextItem and SearchResponse both extend.
 */
package ru.ixleno.eRSL.models;

public class SearchResultItemBase {

}
