/*
 * A slice of found records with its recFrom and recTo bounds, total count and a time string.
 */
package ru.ixleno.eRSL.models;

public class SearchResult {
    public int recFrom;
    public int recTo;
    public int recCount;
    public FindedRecord[] data;
    public String spTime;

}
