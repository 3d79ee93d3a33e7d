package ru.ixleno.eRSL.activities;

import android.os.AsyncTask;

import com.google.gson.Gson;

import ru.ixleno.eRSL.models.SynchRequest;
import ru.ixleno.eRSL.models.SynchResult;

/**
 * Background favorites synchronisation run by
 * {@link ru.ixleno.eRSL.services.FavoritesSynchService}: the same request and the same handling of
 * the answer as the favorites screen's synch item, without the screen.
 */
public class Synch extends AsyncTask<SynchRequest, Integer, String> {
    private SynchRequest synchRequest;
    private final SupportSynch supportSynch = new SupportSynch();

    @Override
    protected String doInBackground(SynchRequest... postData) {
        synchRequest = postData[0];
        return supportSynch.postSynch(synchRequest);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            SynchResult synchResult = new Gson().fromJson(result, SynchResult.class);
            if (synchResult.error == null || synchResult.error.code.equals("404")) {
                supportSynch.executeSynchData(synchRequest.context, synchResult);
            } else if (synchResult.error.code.equals("403")) {
                supportSynch.get403Error(synchRequest.context);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
