/*
 * Groups the last-synch marker, a Context and a multi-valued parameter map for one synchronisation
 * request, all stored as passed.
 */
package ru.ixleno.eRSL.models;

import android.content.Context;

import org.springframework.util.MultiValueMap;

public class SynchRequest {

    public String lastSynch;
    public Context context;
    public MultiValueMap<String, Object> params;

    public SynchRequest(String p_lastSynch, Context p_context, MultiValueMap<String, Object> p_params) {
        lastSynch = p_lastSynch;
        context = p_context;
        params = p_params;
    }

}
