/*
 * Bundles a document id, its page numbers and a Context into one value, stored as passed.
 */
package ru.ixleno.eRSL.models;

import android.content.Context;

public class DocInfoData {
    public String docid;
    public int[] pageNumbers;
    public Context context;

    public DocInfoData(String p_docid, int[] p_pageNumbers, Context p_context) {
        docid = p_docid;
        pageNumbers = p_pageNumbers;
        context = p_context;
    }
}
