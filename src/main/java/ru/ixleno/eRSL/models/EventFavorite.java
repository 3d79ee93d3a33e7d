/*
 * One favourites event: int datetime, action, document storage id and page number.
 */
package ru.ixleno.eRSL.models;

public class EventFavorite {
    public int datetime;
    public String action;
    public String docStorageId;
    public String pageNumber;
}
