/*
 * Builds platform alert dialogs whose body is a custom inflated layout. The title and message
 * setters write into that layout's text views rather than the stock dialog areas, and return this
 * builder so calls can still be chained.
 */
package ru.ixleno.eRSL.components;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.ixleno.eRSL.R;

public class RslAlertDialogBuilder extends AlertDialog.Builder {
    private TextView mTitle;
    private TextView mMessage;

    private final Context mContext;

    public RslAlertDialogBuilder(Context context) {
        super(context);
        mContext = context;
        // The layout is inflated and set as the dialog view here, so the text views exist before
        // any setter runs.
        View dialogView = View.inflate(mContext, R.layout.rsl_alert_dialog, null);
        mMessage = (TextView) dialogView.findViewById(R.id.message);
        mTitle = (TextView) dialogView.findViewById(R.id.alertTitle);
        setView(dialogView);
    }

    @Override
    public RslAlertDialogBuilder setTitle(int title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public RslAlertDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public RslAlertDialogBuilder setMessage(int message) {
        mMessage.setText(message);
        return this;
    }

    @Override
    public RslAlertDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }
}
