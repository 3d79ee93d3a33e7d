/*
 * Declares a single no-argument, no-result dispose() method for implementers.
 */
package ru.ixleno.eRSL.helpers.imageviewzoom.utils;

public interface IDisposable {
    public void dispose();
}
