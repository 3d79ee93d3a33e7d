/*
 * Collection entry: an int id plus capt, descr and name strings defaulting to empty.
 */
package ru.ixleno.eRSL.models;

public class Collection {
    Collection() {

    }

    public int id;
    public String capt = "";
    public String descr = "";
    public String name = "";
}
