package ru.ixleno.eRSL.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.DocInfoData;
import ru.ixleno.eRSL.models.FindedRecord;
import ru.ixleno.eRSL.models.SearchResponse;
import ru.ixleno.eRSL.models.SynchRequest;
import ru.ixleno.eRSL.models.SynchResult;
import ru.ixleno.eRSL.services.FavoritesSynchService;

/**
 * The favorites synchronisation shared by {@link FavoriteActivity} and {@link Synch}: the request
 * to the favorites service and the application of its answer to the local database.
 */
public class SupportSynch {

    /**
     * Tasks that fetch the records added on the server; the caller waits for them to finish
     */
    public List<AsyncTask<DocInfoData, Integer, FindedRecord>> docInfoAsyncList = new ArrayList<AsyncTask<DocInfoData, Integer, FindedRecord>>();

    public RestTemplate createRestTemplate() {
        return new RestTemplate(true);
    }

    public HttpEntity<?> createRequest(MultiValueMap<String, Object> params) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set("Connection", "Close");
        return new HttpEntity<Object>(params, headers);
    }

    /**
     * Posts the events to the favorites service, with lastSynch only after a first synch
     *
     * @return the service's answer, or "" when it could not be had
     */
    public String postSynch(SynchRequest synchRequest) {
        String response = "";
        try {
            String synchURL = PreferenceAppActivity.getServiceUrl(synchRequest.context, PreferenceAppActivity.FAVORITES_SERVICE_URL)
                    + "synch?" + "currentTime=" + System.currentTimeMillis() / 1000L;
            if (!synchRequest.lastSynch.equals("0")) {
                synchURL = synchURL + "&lastSynch=" + synchRequest.lastSynch;
            }
            response = createRestTemplate().postForObject(synchURL, createRequest(synchRequest.params), String.class);
        } catch (Exception e) {
            System.out.println(e);
        }
        return response;
    }

    /**
     * The access token was refused: the local session ends and the background synch stops
     */
    public void get403Error(Context context) {
        new User(context).deleteUserInfo();
        context.stopService(new Intent(context, FavoritesSynchService.class));
    }

    /**
     * Applies the service's answer: removes records and pages, and starts a task for each record
     * to add (kept in docInfoAsyncList), which adds it with its pages
     */
    public void executeSynchData(Context context, SynchResult synchResult) {
        FavoriteDAO favoriteDAO = new FavoriteDAO(context);
        try {
            if (synchResult.result != null && synchResult.result.documentsToRemove != null) {
                for (SynchResult.docData doc : synchResult.result.documentsToRemove) {
                    if (doc.pageNumbers == null || doc.pageNumbers.length == 0) {
                        if (favoriteDAO.isDocInFavorites(doc.docStorageId)) {
                            favoriteDAO.deleteDoc(doc.docStorageId);
                        }
                    } else {
                        for (int page : doc.pageNumbers) {
                            // The service counts pages from 1, the database from 0
                            if (favoriteDAO.isPageInFavorites(doc.docStorageId, page)) {
                                favoriteDAO.removeDocFavoritePage(doc.docStorageId, page - 1);
                            }
                        }
                    }
                }
            }
            if (synchResult.result != null && synchResult.result.documentsToAdd != null) {
                for (SynchResult.docData doc : synchResult.result.documentsToAdd) {
                    if (favoriteDAO.isDocInFavorites(doc.docStorageId)) {
                        addPages(favoriteDAO, doc.docStorageId, doc.pageNumbers);
                    } else {
                        DocInfo docInfo = new DocInfo();
                        docInfoAsyncList.add(docInfo);
                        docInfo.execute(new DocInfoData(doc.docStorageId, doc.pageNumbers, context));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        favoriteDAO.closeConnection();
        storeLastSynch(context);
    }

    private static void addPages(FavoriteDAO favoriteDAO, String docStorageId, int[] pageNumbers) throws Exception {
        if (pageNumbers == null) {
            return;
        }
        for (int page : pageNumbers) {
            if (!favoriteDAO.isPageInFavorites(docStorageId, page)) {
                favoriteDAO.addDocFavoritePage(docStorageId, page - 1);
            }
        }
    }

    /**
     * Stores the synch time in seconds, after this synch's own writes, so that they are not sent back
     */
    private static void storeLastSynch(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("lastSynchFavorites", Long.toString(System.currentTimeMillis() / 1000L)).commit();
    }

    /**
     * Fetches a record from the search service by its docStorageId and adds it to favorites
     */
    private class DocInfo extends AsyncTask<DocInfoData, Integer, FindedRecord> {
        private DocInfoData docInfoData;

        @Override
        protected FindedRecord doInBackground(DocInfoData... params) {
            docInfoData = params[0];
            try {
                MultiValueMap<String, Object> parameters = new LinkedMultiValueMap<String, Object>();
                parameters.add("requestType", "doc");
                parameters.add("docStorageId", docInfoData.docid);
                String response = createRestTemplate().postForObject(
                        PreferenceAppActivity.getServiceUrl(docInfoData.context, PreferenceAppActivity.SEARCH_SERVICE_URL) + "search",
                        createRequest(parameters), String.class);
                SearchResponse searchResponse = new Gson().fromJson(response, SearchResponse.class);
                FindedRecord record = searchResponse.items[0];
                record.setFromData();
                return record;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(FindedRecord record) {
            if (record == null) {
                return;
            }
            FavoriteDAO favoriteDAO = new FavoriteDAO(docInfoData.context);
            try {
                if (!favoriteDAO.isDocInFavorites(record.docStorageId)) {
                    favoriteDAO.addDoc(record);
                }
                addPages(favoriteDAO, record.docStorageId, docInfoData.pageNumbers);
            } catch (Exception e) {
                e.printStackTrace();
            }
            favoriteDAO.closeConnection();
            storeLastSynch(docInfoData.context);
        }
    }
}
