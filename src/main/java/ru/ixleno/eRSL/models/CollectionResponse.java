/*
 * Pairs a boolean status flag with an array of Collection entries.
 */
package ru.ixleno.eRSL.models;

public class CollectionResponse {
    public boolean status;
    public Collection[] collections;
}
