/*
 * Catalog entry with capt and name strings, both defaulting to empty.
 */
package ru.ixleno.eRSL.models;

public class Catalog {
    public String capt = "";
    public String name = "";
}
