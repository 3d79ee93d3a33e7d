/*
 * Fetches a document's page count from the service at the record's cardUrl, then fetches and shows
 * one page image at a time. CountTask runs once from onCreate, and on success it sets pageCount
 * and opens the starting page through showPage. The buttons and the bookmark list also go through
 * showPage, which sets currentPage, updates the controls, stores the last reading page and starts
 * a PageTask. The database counts pages from 0 and the screen from 1, so stored page numbers are
 * shifted by one in each direction.
 */
package ru.ixleno.eRSL.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.List;

import org.springframework.web.client.RestTemplate;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.CountDescriptionResponse;
import ru.ixleno.eRSL.models.FindedRecord;

/**
 * Shows a digitised document page by page. The document service at the record's cardUrl gives the
 * page count (count) and each page as an image (page/N). A favorite opens at its last reading page,
 * and its pages can be bookmarked.
 */
public class ViewDocActivity extends AppCompatActivity {

    /**
     * Decoded from the "record" JSON extra; its docStorageId keys every database call and its
     * cardUrl is the base of both service requests.
     */
    private FindedRecord record;
    /**
     * Sent as the accessToken query parameter on the count request and on every page request.
     */
    private String accessToken;
    /**
     * Zero until CountTask succeeds; showPage uses it for the label and to decide whether the next
     * button is enabled.
     */
    private int pageCount;
    /**
     * Counted from 1 and set only by showPage; PageTask compares its own page with it to drop
     * stale images.
     */
    private int currentPage;

    private ImageView pageImageView;
    private TextView pageNumberTextView;
    private Button previousButton;
    private Button nextButton;
    private CheckBox bookmarkCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_doc);
        getSupportActionBar().setTitle(getResources().getString(R.string.read_doc));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        record = new Gson().fromJson(getIntent().getStringExtra("record"), FindedRecord.class);
        accessToken = new User(this).getToken();

        pageImageView = (ImageView) findViewById(R.id.view_doc_page_image);
        pageNumberTextView = (TextView) findViewById(R.id.view_doc_page_number);
        previousButton = (Button) findViewById(R.id.view_doc_previous);
        nextButton = (Button) findViewById(R.id.view_doc_next);
        bookmarkCheckBox = (CheckBox) findViewById(R.id.view_doc_bookmark);

        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The previous button is disabled on page 1, so this never asks for page 0.
                showPage(currentPage - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The next button is disabled on the last page, so this stays within pageCount.
                showPage(currentPage + 1);
            }
        });
        bookmarkCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each click opens its own DAO and closes it afterwards, even when the write
                // throws.
                FavoriteDAO favoriteDAO = new FavoriteDAO(ViewDocActivity.this);
                try {
                    // The database counts pages from 0
                    if (bookmarkCheckBox.isChecked()) {
                        // Screen page 5 is stored as 4.
                        favoriteDAO.addDocFavoritePage(record.docStorageId, currentPage - 1);
                    } else {
                        favoriteDAO.removeDocFavoritePage(record.docStorageId, currentPage - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                favoriteDAO.closeConnection();
            }
        });
        findViewById(R.id.view_doc_bookmarks).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showBookmarks();
            }
        });

        // Pages are requested only after the count arrives, because showPage needs pageCount.
        new CountTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just closes this screen and returns to the one that opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows page number page (from 1) and keeps it as the favorite's last reading page
     */
    private void showPage(int page) {
        // Set before the PageTask starts, so that task's stale check compares against this page.
        currentPage = page;
        // Page 3 of 12 reads "3 / 12".
        pageNumberTextView.setText(page + " / " + pageCount);
        previousButton.setEnabled(page > 1);
        nextButton.setEnabled(page < pageCount);

        FavoriteDAO favoriteDAO = new FavoriteDAO(this);
        // A null last reading page means the document is not a favorite, so the bookmark controls
        // are hidden.
        boolean isFavorite = favoriteDAO.getLastReadingPage(record.docStorageId) != null;
        // Bookmarks belong to favorites: they are deleted and synchronised with them
        bookmarkCheckBox.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        findViewById(R.id.view_doc_bookmarks).setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        bookmarkCheckBox.setChecked(favoriteDAO.isPageInFavorites(record.docStorageId, page));
        // CountTask reads this value the next time the document opens, so reading resumes here.
        favoriteDAO.setLastReadingPage(record.docStorageId, page);
        favoriteDAO.closeConnection();

        // Each call starts a new task, so quick taps can leave several downloads running at once.
        new PageTask().execute(page);
    }

    private void showBookmarks() {
        FavoriteDAO favoriteDAO = new FavoriteDAO(this);
        // The stored pages come back counted from 0.
        final List<Integer> pages = favoriteDAO.getDocFavoritePages(record.docStorageId);
        favoriteDAO.closeConnection();
        String[] items = new String[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            // Stored page 4 is listed as page 5.
            items[i] = "стр. " + (pages.get(i) + 1);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.doc_bookmarks)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Converted back to a screen page before it is shown.
                        showPage(pages.get(which) + 1);
                    }
                })
                .show();
    }

    private class CountTask extends AsyncTask<Void, Integer, CountDescriptionResponse> {
        @Override
        protected CountDescriptionResponse doInBackground(Void... params) {
            try {
                // The token is passed as a URI variable, so RestTemplate encodes it; a network or
                // JSON failure yields null.
                String response = new RestTemplate(true).getForObject(record.cardUrl + "/count?accessToken={token}", String.class, accessToken);
                return new Gson().fromJson(response, CountDescriptionResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(CountDescriptionResponse count) {
            TextView errorTextView = (TextView) findViewById(R.id.view_doc_error);
            // Three outcomes count as unavailable: no response at all, an error message from the
            // service, or zero pages.
            if (count == null || count.errorMessage != null || count.pageCount == 0) {
                // The service's own message is shown when it exists; otherwise the generic
                // resource text is used.
                errorTextView.setText(count != null && count.errorMessage != null
                        ? count.errorMessage : getResources().getString(R.string.document_not_available));
                errorTextView.setVisibility(View.VISIBLE);
                return;
            }
            // Set before showPage, which reads it for the label and the next button.
            pageCount = count.pageCount;
            findViewById(R.id.view_doc_controls).setVisibility(View.VISIBLE);

            FavoriteDAO favoriteDAO = new FavoriteDAO(ViewDocActivity.this);
            Integer lastReadingPage = favoriteDAO.getLastReadingPage(record.docStorageId);
            favoriteDAO.closeConnection();
            // 0 (never read) and null (not a favorite) open the first page
            int page = lastReadingPage == null || lastReadingPage == 0 ? 1 : lastReadingPage;
            // A stored page beyond the count is clamped: stored 40 with 30 pages opens page 30.
            showPage(Math.min(page, pageCount));
        }
    }

    private class PageTask extends AsyncTask<Integer, Integer, Bitmap> {
        /**
         * Kept so that onPostExecute knows which page this image belongs to.
         */
        private int page;

        @Override
        protected Bitmap doInBackground(Integer... params) {
            page = params[0];
            try {
                // The page arrives as raw bytes; BitmapFactory returns null for bytes it cannot
                // decode, and request failures also give null.
                byte[] image = new RestTemplate(true).getForObject(record.cardUrl + "/page/" + page + "?accessToken={token}", byte[].class, accessToken);
                return BitmapFactory.decodeByteArray(image, 0, image.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A late answer for a page already left is dropped
            if (page == currentPage) {
                // A null bitmap clears the image.
                pageImageView.setImageBitmap(bitmap);
            }
        }
    }
}
