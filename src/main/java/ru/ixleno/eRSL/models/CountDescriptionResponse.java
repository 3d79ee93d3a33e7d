/*
 * Carries two page counts, allPageCount and pageCount, plus an error message.
 */
package ru.ixleno.eRSL.models;

public class CountDescriptionResponse {
    public int allPageCount;
    public int pageCount;
    public String errorMessage;
}
