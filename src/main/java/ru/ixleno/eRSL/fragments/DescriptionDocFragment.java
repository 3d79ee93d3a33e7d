/*
 * Shows one found record in a dialog and lets the user mark it as a favourite or open it for
 * reading. The record travels as JSON in the fragment arguments and is decoded in onCreateView,
 * which fills the text views, a permission icon and text, an optional digitization date and page
 * snippets. The favourite toggle writes through FavoriteDAO and keeps record.isInFavorites in step
 * with the icon, and onResume rereads that state from the database. The read button hands the
 * record, again as JSON, to ViewDocActivity. On cancel, the list position and favourite state go
 * to the target fragment's onActivityResult, so the caller must set a target fragment before
 * showing the dialog.
 */
package ru.ixleno.eRSL.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.activities.FavoriteActivity;
import ru.ixleno.eRSL.activities.SearchActivity;
import ru.ixleno.eRSL.activities.ViewDocActivity;
import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.FindedRecord;

public class DescriptionDocFragment extends DialogFragment {
    /**
     * Decoded from the arguments on each onCreateView; its isInFavorites field is the favourite
     * state reported back in onCancel.
     */
    FindedRecord record;
    int recordPositionInList;
    /**
     * Holds the favourite state as the database reported it when the view was built, before any
     * toggling.
     */
    boolean isRecordInFavoriteDefault = false;
    private ImageView addToFavoriteImageButton;
    /**
     * Kept so isDocInFavorite can get a Context, which means onResume and isDocInFavorite depend
     * on onCreateView having run first.
     */
    private View fragmentView = null;

    /**
     * The record is turned into a Gson string because a Bundle cannot hold the object directly,
     * and the framework recreates the fragment from these same arguments; the position is returned
     * unchanged in onCancel.
     */
    public static DescriptionDocFragment newInstance(FindedRecord record, int position) {
        DescriptionDocFragment f = new DescriptionDocFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("record", new Gson().toJson(record));
        args.putInt("recordPosition", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.description_doc, container, false);

        Bundle bundle = getArguments();
        // Each call decodes a fresh copy, so favourite changes made here never touch the caller's
        // FindedRecord object, only the result sent in onCancel.
        record = new Gson().fromJson(bundle.getString("record"),FindedRecord.class);
        recordPositionInList = bundle.getInt("recordPosition");

        TextView recordRowAuthorTextView = (TextView) fragmentView.findViewById(R.id.findedRecordRowAuthorTextView);
        TextView textViewMainInfo = (TextView) fragmentView.findViewById(R.id.findedRecordRowMainInfoTextView);
        TextView textViewOtherInfo = (TextView) fragmentView.findViewById(R.id.findedRecordRowOtherInfoTextView);
        TextView textViewDateAdded = (TextView) fragmentView.findViewById(R.id.findedRecordRowDateAddedTextView);

        ImageView imageViewFindedRecordDocPermission = (ImageView) fragmentView.findViewById(R.id.findedRecordDocPermissionImageView);
        addToFavoriteImageButton = (ImageView) fragmentView.findViewById(R.id.findedRecordAddToFavoriteImageButton);
        TextView recordPermissionTextview = (TextView) fragmentView.findViewById(R.id.record_permission_textview);

        recordRowAuthorTextView.setText(Html.fromHtml(record.authorInfo));
        textViewMainInfo.setText(Html.fromHtml(record.mainInfo));
        textViewOtherInfo.setText(Html.fromHtml(record.otherInfo));

        Resources resourses = textViewDateAdded.getContext().getResources();

        // getDialog is null when the fragment is embedded in a layout rather than shown as a
        // dialog, so the title is set only in dialog mode.
        if (getDialog()!=null)
            getDialog().setTitle(resourses.getString(R.string.doc_description));

        // The date line appears only for a non-null, non-empty fdate; otherwise it is removed from
        // the layout with GONE rather than left as blank space.
        if(record.fdate!=null && !record.fdate.equals("")) {
            textViewDateAdded.setText(resourses.getString(R.string.document_digitized) + ": " + record.fdate);
            textViewDateAdded.setVisibility(View.VISIBLE);
        } else {
            textViewDateAdded.setVisibility(View.GONE);
        }

        // Final so the click listener created below can capture it; each permission branch decides
        // whether it stays visible.
        final Button readDocButton = (Button) fragmentView.findViewById(R.id.read_doc_button);

        // Установка пиктограммы разрешения доступа для документа
        if (record.cardUrl==null || record.cardUrl.equals("")) {
            imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_not_digital);
            recordPermissionTextview.setText(resourses.getString(R.string.doc_not_digitized));
            readDocButton.setVisibility(View.GONE);
        } else {
            // With a card URL present, permission 1 or 5 means unavailable and keeps the layout's
            // default icon, 2 is free, 4 depends on login, and any other value falls through to
            // limited access with the read button shown.
            if(record.permission==1 || record.permission==5) {
                recordPermissionTextview.setText(resourses.getString(R.string.document_not_available));
                readDocButton.setVisibility(View.GONE);
            } else if(record.permission==2) {
                imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_free);
                recordPermissionTextview.setText(resourses.getString(R.string.doc_free));
                readDocButton.setVisibility(View.VISIBLE);
            } else if (record.permission==4) {
                // Login state is read each time the view is built, so a permission-4 record shows
                // the read button only to a logged-in user.
                User user = new User(recordPermissionTextview.getContext());
                if (user.isLoggedIn()) {
                    recordPermissionTextview.setText(resourses.getString(R.string.document_only_rsl_view_user_logged_in));
                    readDocButton.setVisibility(View.VISIBLE);
                } else {
                    recordPermissionTextview.setText(resourses.getString(R.string.document_only_rsl_view));
                    readDocButton.setVisibility(View.GONE);
                }
            } else {
                imageViewFindedRecordDocPermission.setImageResource(R.drawable.doc_private);
                recordPermissionTextview.setText(resourses.getString(R.string.doc_limited_access));
                readDocButton.setVisibility(View.VISIBLE);
            }
        }

        // Установка сниппетов
        LinearLayout snippetLayout = (LinearLayout) fragmentView.findViewById(R.id.recordSnippetLayout);
        TextView snippetTextView = (TextView) fragmentView.findViewById(R.id.recordSnippetTextView);

        // Only the first snippet's fragment is tested for emptiness; for example two snippets on
        // pages 3 and 7 become two "стр. 3 - …" and "стр. 7 - …" lines joined by <br /> and parsed
        // as HTML.
        if(record.snippets!=null && record.snippets.length!=0 && !record.snippets[0].fragment.equals("")) {
            String snippets = "";

            for (int snippetsCounter = 0; snippetsCounter < record.snippets.length; snippetsCounter++) {
                snippets = snippets + "стр. " + record.snippets[snippetsCounter].page + " - " + record.snippets[snippetsCounter].fragment + "<br />";
            }
            snippetTextView.setText(Html.fromHtml(snippets));
            snippetLayout.setVisibility(View.VISIBLE);
        } else {
            snippetLayout.setVisibility(View.GONE);
        }

        // Проверка: находится документ в избранном или нет
        record.isInFavorites = isDocInFavorite(record.docStorageId);
        // The flag carried in the JSON is overwritten by a database lookup, so the icon reflects
        // the stored favourites rather than the caller's copy.
        if (record.isInFavorites) {
            addToFavoriteImageButton.setImageResource(R.drawable.add_doc_to_favorite_highlight);
        } else {
            addToFavoriteImageButton.setImageResource(R.drawable.add_doc_to_favorite);
        }

        isRecordInFavoriteDefault = record.isInFavorites;

        addToFavoriteImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                long insertRowId = -1;
                FavoriteDAO favoriteDAO = new FavoriteDAO(view.getContext());

                // On removal the flag and icon change even if deleteDoc throws, because the
                // exception is only printed; on adding, they change only when addDoc returns a row
                // id other than -1, which stays -1 if the call throws.
                if (record.isInFavorites) {
                    // удаляем документ из избранного
                    record.isInFavorites = false;
                    try {
                        favoriteDAO.deleteDoc(record.docStorageId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((ImageButton) view).setImageResource(R.drawable.add_doc_to_favorite);
                } else {
                    // Добавляем документ в избранное
                    try {
                        insertRowId = favoriteDAO.addDoc(record);
                    } catch (Exception e) {
                        Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.doc_added_to_favorite_error), Toast.LENGTH_SHORT).show();
                    }
                    if (insertRowId != -1) {
                        record.isInFavorites = true;
                        ((ImageButton) view).setImageResource(R.drawable.add_doc_to_favorite_highlight);
                    } else {
                        Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.doc_added_to_favorite_error), Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached after either branch because both catch their exceptions, so each click
                // opens and closes its own DAO connection.
                favoriteDAO.closeConnection();
            }
        });

        // Sends the current record, including any favourite change made in this dialog, to
        // ViewDocActivity.
        readDocButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ViewDocActivity.class);
                intent.putExtra("record", new Gson().toJson(record));
                startActivity(intent);
            }
        });

        // The toggle is hidden when the host is FavoriteActivity.
        if (getActivity() != null && getActivity() instanceof FavoriteActivity) {
            addToFavoriteImageButton.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    /**
     * Runs when the dialog is cancelled, for example by back or an outside tap, and reports
     * RESULT_OK with the request code the caller gave to setTargetFragment.
     */
    @Override
    public void onCancel(DialogInterface dialog){
        // отправляем позицию документа в списке и его состояние в избранном
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("recordPosition", getRecordPosition());
        intent.putExtra("isRecordFavorite", isInFavorite());
        // передаем первоначальный кода запроса из которого
        // вызывался фрагмент

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    /**
     * Rechecks the database on every resume so a favourite change made while the fragment was
     * paused shows up in the icon and in the state sent by onCancel.
     */
    @Override
    public void onResume() {
        super.onResume();
        record.isInFavorites = isDocInFavorite(record.docStorageId);
        if (record.isInFavorites) {
            addToFavoriteImageButton.setImageResource(R.drawable.add_doc_to_favorite_highlight);
        } else {
            addToFavoriteImageButton.setImageResource(R.drawable.add_doc_to_favorite);
        }
    }

    /**
     * Opens a DAO, runs one lookup and closes it, so each call costs a separate connection.
     */
    private boolean isDocInFavorite(String id) {
        boolean isDocInFavorite;
        FavoriteDAO favoriteDAO = new FavoriteDAO(fragmentView.getContext());
        isDocInFavorite = favoriteDAO.isDocInFavorites(id);
        favoriteDAO.closeConnection();
        return isDocInFavorite;
    }

    public int getRecordPosition() {
        return recordPositionInList;
    }

    public boolean isInFavorite() {
        return record.isInFavorites;
    }
}
