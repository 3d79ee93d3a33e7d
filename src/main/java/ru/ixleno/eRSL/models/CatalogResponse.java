/*
 * Wraps an array of Catalog entries; it stays null until assigned.
 */
package ru.ixleno.eRSL.models;

public class CatalogResponse {
    public Catalog[] catalogs;
}
