package com.miravo.clip.library.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Base activity that keeps at most one general dialog open at a time. Subclasses must implement
 * onRetryable to handle the "try again" action.
 */
public abstract class DialogActivity extends FragmentActivity {

    // Activity variables
    private Dialog mGeneralConfirmationDialog; // keep track of current dialog

    /**
     * Dialog callback interface
     */
    public interface IGeneralEditTextDialogCallback {
        public void onEditText(String editText);
        public void onCancelEditText();
    }

    /**
     * Shows a toast centered vertically.
     *
     * @param toast message to show
     * @param slow  true for a long toast
     */
    public void showToast(String toast, boolean slow) {
        // Uses R.layout.toast, which must contain a TextView with id text.
        showToast(R.layout.toast, toast, Gravity.CENTER_VERTICAL, slow);
    }

    /**
     * Shows a toast for both slow and fast
     *
     * @param layoutResourceID layout to inflate
     * @param toastMessage     message to show
     * @param toastGravity     view positioned on screen
     * @param slow             slow toast
     *
     */
    private void showToast(int layoutResourceID, String toastMessage, int toastGravity, boolean slow) {
        // Logging is wrapped so that a logging failure never stops the toast. The same pattern is
        // used throughout.
        try { General.Log.v(toastMessage); } catch (Exception e) {};

        // A null or empty message shows nothing.
        if (toastMessage==null || toastMessage.length()<=0)
            return;

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layoutResourceID, null);

        // apply app font
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTypeface(LocalModel.getTypeface());

        text.setText(toastMessage);

        Toast toast = new Toast(getBaseContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(slow?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Shows a standard alert dialog
     * @param title title at the top of the dialog
     * @param message content of the dialog
     * @param headerImage image to use at the top of the dialog
     */
    protected void alertDialog(String title, String message, int headerImage, boolean retryable, final int tag) {
        try { General.Log.v(); } catch (Exception e) {};
        // The action button is labelled "try again" and passes the same tag to onRetryable, so the
        // subclass can tell which request to repeat.
        alertDialog(title, message, getResources().getString(R.string.action_try_again), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // let the application know to retry this action
                onRetryable(tag);
            }
        }, headerImage, retryable, tag);
    }

    /**
     * Shows a standard alert dialog
     * @param title title at the top of the dialog
     * @param message content of the dialog
     * @param headerImage image to use at the top of the dialog
     */
    public void alertDialog(String title, String message, String actionText, View.OnClickListener onActionCallback, int headerImage, boolean retryable, final int tag) {
        try { General.Log.v(); } catch (Exception e) {};

        // create the dialog
        if (retryable) {
            // The retryable form shows an action button plus a Cancel button. Cancel only closes
            // the dialog.
            onGeneralDialog(
                false, 	// artwork
                null,						// titleIcon
                title, 						// title
                message, 					// message
                null,                       // actionIcon
                actionText,                 // actionText
                true, 						// actionIsDefault
                true,						// actionDismisses
                onActionCallback,			// actionClickedListener
                getResources().getString(R.string.action_cancel), // cancelText
                new View.OnClickListener() {					  // cancelClickedListener
                    @Override
                    public void onClick(View v) {
                    }
                }
            );
        } else {
            // The non-retryable form passes a null actionText, so only an OK button appears and
            // onActionCallback is not used.
            onGeneralDialog(
                false, 	// artwork
                null,						// titleIcon
                title, 						// title
                message, 					// message
                null,                       // actionIcon
                null,                 // actionText
                false, 						// actionIsDefault
                true,						// actionDismisses
                null,			// actionClickedListener
                getResources().getString(R.string.action_ok), // cancelText
                new View.OnClickListener() {					  // cancelClickedListener
                    @Override
                    public void onClick(View v) {
                    }
                }
            );

        }

    }

    public void onDismissDialog() {
        if (mGeneralConfirmationDialog!=null && mGeneralConfirmationDialog.isShowing()) {
            // This uses cancel() rather than dismiss(), so the old dialog's OnCancelListener, and
            // with it its cancel callback, still runs. The finally block clears the field even
            // when cancel throws. A dialog that is not showing stays referenced.
            try { mGeneralConfirmationDialog.cancel(); } catch (Exception e) {return;} finally { mGeneralConfirmationDialog = null; }
        }
    }

    /**
     * onRetryable callback for inheriting activity
     */
    protected abstract void onRetryable(int tag);

    /**
     * shows a confirmation dialog with only a cancel button
     * @param showImage show the dialog image
     * @param titleIcon icon text shown above the title
     * @param title title of the dialog
     * @param message text to display on the dialog
     * @param cancelText text of the cancel button
     */
    protected void onConfirmationDialog(boolean showImage, String titleIcon, String title, String message, String cancelText) {
        // Only a cancel button is shown. With a null cancel listener it just closes the dialog.
        onGeneralDialog(
            showImage, 	// artwork
            titleIcon,					// titleIcon
            title, 				// title (replace)
            message, 			// message
            null,                       // actionIcon
            null,                   // actionText
            false, 						// actionIsDefault
            true,						// actionDismisses
            null,			// actionClickedListener
            cancelText,            // cancelText
            null					// cancelClickedListener
        );
    }

    /**
     * shows a generic dialog with action, cancel buttons
     * @param image
     * @param titleIcon
     * @param titleText
     * @param message
     * @param actionIcon
     * @param actionText
     * @param actionIsDefault
     * @param actionDismisses
     * @param onOKClickListener
     * @param cancelText
     * @param onCancelClickListener
     */
    public void onGeneralDialog(boolean image, String titleIcon, String titleText, String message, String actionIcon, String actionText, boolean actionIsDefault, boolean actionDismisses, View.OnClickListener onOKClickListener, String cancelText, View.OnClickListener onCancelClickListener) {
        // Forwards with no header title, footer or adapter, so the plain message layout is used.
        onGeneralDialog(image, titleIcon, titleText, null, message, null, null, null, actionIcon, actionText, actionIsDefault, actionDismisses, onOKClickListener, cancelText, onCancelClickListener);
    }

    /**
     * initialize the dialog
     * @param onOKClickListener callback for the action button
     * @param onCancelClickListener callback for the cancel button
     */
    protected void onGeneralDialog(boolean image, String titleIcon, String titleText, String headerTitle, String headerMessage, String footerMessage, ArrayAdapter<JSONObject> headerAdapter, AdapterView.OnItemClickListener onItemClickListener, String actionIcon, String actionText, boolean actionIsDefault, boolean actionDismisses, final View.OnClickListener onOKClickListener, String cancelText, final View.OnClickListener onCancelClickListener) {
        try { General.Log.v(); } catch (Exception e) {};

        // Any failure while building is logged and swallowed, so callers never see an exception
        // and no dialog may appear. The previous dialog is cancelled first, so its cancel callback
        // fires before the new dialog exists.
        try {
            // dismiss existing dialog
            onDismissDialog();

            // a general confirmation dialog used to prompt the user to approve the action (constructor setup + initialize dialog content<layout>)
            mGeneralConfirmationDialog = new AlertDialog.Builder(this).create(); // standard dialog

            // set the dialog content
            View dialogContent;
            // A non-null adapter selects the list layout. In that case headerMessage goes into the
            // list header row instead of the dialog body, and the image flag is not used.
            if (headerAdapter!=null) {
                dialogContent = initGeneralListDialogContent(titleIcon, titleText, headerTitle, headerMessage, footerMessage, headerAdapter, onItemClickListener);
                // Buttons are wired after the content because they look up footer views inside the
                // inflated layout.
                initGeneralDialogButtons(dialogContent, actionIcon, actionText, actionIsDefault, actionDismisses, onOKClickListener, cancelText, onCancelClickListener);
            } else {
                dialogContent = initGeneralDialogContent(image, titleIcon, titleText, headerMessage);
                initGeneralDialogButtons(dialogContent, actionIcon, actionText, actionIsDefault, actionDismisses, onOKClickListener, cancelText, onCancelClickListener);
            }

            // show the confirmation dialog
            new android.os.Handler().postDelayed(
                new Runnable() {
                    // The dialog is shown 50 ms later on the calling thread's looper. The runnable
                    // reads the field when it runs, so if another dialog replaced it in between,
                    // the newer one is shown.
                    public void run() {
                        // show confirmation dialog
                        try { General.Log.v(); } catch (Exception e) {};

                        try {
                            // A failure to show is ignored.
                            mGeneralConfirmationDialog.show();
                        } catch (Exception e) { }
                    }
                },
                50);		// post

        } catch (Exception e) {
            try { General.Log.v(e.getMessage()); } catch (Exception e2) {}
        }
    }

    /**
     * initialize the list dialog content
     * @param adapter list items to display
     * @param onItemClickListener callback for a list item
     */
    private View initGeneralListDialogContent(String titleIcon, String titleText, String headerTitle, String headerMessage, String footerMessage, ArrayAdapter<JSONObject> adapter, final AdapterView.OnItemClickListener onItemClickListener) {
        // inflate the dialog content
        View contentView = getLayoutInflater().inflate(R.layout.dialog_list, null);

        ListView listView;

        // display title under icon
        TextView dialogTitleIcon = (TextView) contentView.findViewById(R.id.title_icon);
        // The title icon text uses a different typeface from the title. A null or empty value
        // hides it.
        dialogTitleIcon.setTypeface(LocalModel.getClipAppTypeface());

        if (titleIcon!=null && titleIcon.length()>0) {
            dialogTitleIcon.setText(titleIcon);
            dialogTitleIcon.setVisibility(View.VISIBLE);
        } else {
            dialogTitleIcon.setVisibility(View.GONE);
        }

        // display title
        TextView dialogTitleText = (TextView) contentView.findViewById(R.id.title);
        dialogTitleText.setTypeface(LocalModel.getTypeface());
        // A null title shows as empty text; the view is not hidden.
        dialogTitleText.setText((titleText==null?"":titleText));

        // list view to populate
        listView = (ListView) contentView.findViewById(R.id.list);

        // inflate the dialog content
        ((AlertDialog)mGeneralConfirmationDialog).setView(contentView, 0, 0, 0, 0);

        // inflate header content
        if (headerTitle!=null || headerMessage!=null) {
            // A header row is added only when headerTitle or headerMessage is non-null. Each of
            // the two is hidden on its own when null.
            View headerView = getLayoutInflater().inflate(R.layout.dialog_list_header, null);
            listView.setHeaderDividersEnabled(true);
            listView.addHeaderView(headerView);

            TextView title = (TextView) headerView.findViewById(R.id.title);
            title.setTypeface(LocalModel.getTypeface());

            if (headerTitle!=null)
                title.setText(headerTitle);
            else
                title.setVisibility(View.GONE);

            TextView message = (TextView) headerView.findViewById(R.id.message);
            message.setTypeface(LocalModel.getTypeface());

            if (headerMessage!=null)
                message.setText(headerMessage);
            else
                message.setVisibility(View.GONE);
        }

        // configure the list view
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {General.Log.v();} catch (Exception e) {};

                ListView list = (ListView) adapterView;
                // Clicks on header or footer rows are ignored. Positions include header rows: with
                // one header, the first item is at position 1.
                if (position<list.getHeaderViewsCount() || position>=list.getCount()-list.getFooterViewsCount())
                    return;

                // The position is shifted to the adapter index, so with one header position 1
                // becomes 0. The id is passed on unchanged.
                if (onItemClickListener!=null)
                    onItemClickListener.onItemClick(adapterView, view, position-list.getHeaderViewsCount(), id); // header modifies position

                // Any item click closes the dialog, even with no listener. dismiss() does not run
                // the cancel callback.
                mGeneralConfirmationDialog.dismiss();
            }
        });

        // inflate footer content
        if (footerMessage!=null) {
            // A footer row is added only for a non-null footerMessage.
            View footerView = getLayoutInflater().inflate(R.layout.dialog_list_footer, null);
            listView.setFooterDividersEnabled(true);
            listView.addFooterView(footerView);

            TextView message = (TextView) footerView.findViewById(R.id.message);
            message.setTypeface(LocalModel.getTypeface());
            message.setText(footerMessage);
        }

        return contentView;
    }

    /**
     * initialize the dialog content
     * @param showImage show the dialog image
     * @param titleIcon icon text shown above the title
     * @param titleText title of the dialog
     * @param message text to display on the dialog
     */
    private View initGeneralDialogContent(boolean showImage, String titleIcon, String titleText, String message) {
        // inflate the dialog content
        View contentView = getLayoutInflater().inflate(R.layout.dialog, null);

        // display dialog image
        ImageView image = (ImageView) contentView.findViewById(R.id.image);

        TextView dialogTitleIcon = (TextView) contentView.findViewById(R.id.title_icon);
        dialogTitleIcon.setTypeface(LocalModel.getClipAppTypeface());

        if (titleIcon!=null && titleIcon.length()>0) {
            dialogTitleIcon.setText(titleIcon);
            dialogTitleIcon.setVisibility(View.VISIBLE);
        } else {
            dialogTitleIcon.setVisibility(View.GONE);
        }

        // display title
        TextView title = (TextView) contentView.findViewById(R.id.title);
        title.setTypeface(LocalModel.getTypeface());

        // display message
        TextView messageText = (TextView) contentView.findViewById(R.id.message);
        messageText.setTypeface(LocalModel.getTypeface());

        // inflate the dialog content
        ((AlertDialog)mGeneralConfirmationDialog).setView(contentView, 0, 0, 0, 0);

        // display dialog image
        image.setVisibility((showImage?View.VISIBLE:View.INVISIBLE));

        try {
            title.setTypeface(LocalModel.getTypeface());
        } catch (Exception e) {}
        title.setText((titleText==null?"":titleText));

        // Only a null message hides the message view. An empty string still leaves it visible.
        if (message!=null)
            messageText.setText(message);
        else
            messageText.setVisibility(View.GONE);

        return contentView;
    }

    /**
     * Initialize the footer action buttons
     * @param contentView
     * @param actionIcon
     * @param actionText
     * @param actionIsDefault true to make this the default action button
     * @param actionDismisses true on action click, dismiss dialog
     * @param actionClickedListener optional
     * @param cancelText
     * @param cancelClickedListener optional
     */
    private void initGeneralDialogButtons(View contentView, String actionIcon, String actionText, boolean actionIsDefault, boolean actionDismisses, final View.OnClickListener actionClickedListener, String cancelText, final View.OnClickListener cancelClickedListener) {

        // configure button area
        ViewGroup footer_action = (ViewGroup) contentView.findViewById(R.id.footer_action);
        // footer_action holds the action button with its paired cancel button, and footer_cancel
        // holds a lone cancel button. Exactly one of the two stays visible.
        ViewGroup footer_cancel = (ViewGroup) contentView.findViewById(R.id.footer_cancel);

        View action = footer_action.findViewById(R.id.action);
        TextView action_icon = (TextView) footer_action.findViewById(R.id.action_icon);
        action_icon.setTypeface(LocalModel.getClipAppTypeface());
        TextView action_title = (TextView) footer_action.findViewById(R.id.action_title);
        action_title.setTypeface(LocalModel.getTypeface());

        Button cancel;

        // A null or empty actionText hides the whole action footer, and the lone cancel button is
        // used instead.
        if (actionText!=null && actionText.length()>0) {
            if (actionIcon!=null && actionIcon.length()>0) {
                // With an icon the title text uses size 12, without one size 15.
                action_title.setTextSize(12);
                action_icon.setText(actionIcon);
                action_icon.setVisibility(View.VISIBLE);
            } else {
                action_title.setTextSize(15);
                action_icon.setVisibility(View.GONE);
            }

            action_title.setText(actionText);
            action_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { General.Log.v(); } catch (Exception e) {}

                    // Listener exceptions are swallowed so that dismissal still happens.
                    if (actionClickedListener!=null)
                        try { actionClickedListener.onClick(v); } catch (Exception e) {}

                    // When actionDismisses is false the dialog stays open after the action.
                    // dismiss() does not trigger the cancel callback.
                    if (actionDismisses && mGeneralConfirmationDialog!=null)
                        mGeneralConfirmationDialog.dismiss();
                }
            });
            if (actionIsDefault)
                action.setBackgroundResource(R.drawable.button_default);
            else
                action.setBackgroundResource(R.drawable.button);

            cancel = (Button) footer_action.findViewById(R.id.cancel);
            cancel.setTypeface(LocalModel.getTypeface());

            footer_cancel.setVisibility(View.GONE);
        } else {
            cancel = (Button) footer_cancel.findViewById(R.id.cancel);
            cancel.setTypeface(LocalModel.getTypeface());

            // hide the action button
            footer_action.setVisibility(View.GONE);
        }

        // cancel button handler
        if (cancelText!=null && cancelText.length()>0) {
            cancel.setText(cancelText);
            // The button goes through cancel(), so the OnCancelListener below handles the button,
            // back-key cancels and onDismissDialog alike. The cancel callback fires once for
            // whichever of these happens.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try { General.Log.v(); } catch (Exception e) {}

                    /*
                        Note: Calling cancel() on a dialog triggers the DialogInterface.OnCancelListener.
                     */
                    if (mGeneralConfirmationDialog.isShowing())
                        mGeneralConfirmationDialog.cancel();
                }
            });
            // The cancel callback is always called with a null view. Its exceptions are swallowed.
            mGeneralConfirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    try { General.Log.v(); } catch (Exception e) {}

                    if (cancelClickedListener!=null)
                        try { cancelClickedListener.onClick(null); } catch (Exception e) {}
                }
            });
        } else {
            // With no cancelText the button is hidden and no cancel listener is set, so cancelling
            // by back key calls nothing.
            cancel.setVisibility(View.GONE);
        }
    }

    /**
     * show the generic error dialog
     * @param message not displayed
     */
    public void onGeneralErrorDialog(String message) {
        onGeneralErrorDialog(getResources().getString(R.string.general_oops_title), getResources().getString(R.string.general_oops_message));
    }

    /**
     * show error dialog
     * @param title
     * @param message
     */
    public void onGeneralErrorDialog(String title, String message) {
        // Error dialogs show only an OK button.
        onConfirmationDialog(
            false, 						// artwork
            null,					// titleIcon
            title,							// title
            message, 						// message
            getResources().getString(R.string.action_ok)	// cancelText
        );
    }

    /**
     * show connection error dialog
     */
    public void onGeneralConnectionErrorDialog() {
        try { General.Log.v(); } catch (Exception e) {};

        if (LocalModel.isAirplaneModeOn()) {
            // The action opens airplane-mode settings itself instead of calling onRetryable.
            alertDialog(
                getResources().getString(R.string.general_connection_required_title),
                getResources().getString(R.string.general_connection_error_airplane_message),
                getResources().getString(R.string.action_airplane_settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                    }
                },
                R.drawable.warning, true, 0
            );
        } else {
            // The action opens general system settings.
            alertDialog(
                getResources().getString(R.string.general_connection_required_title),
                getResources().getString(R.string.general_connection_error_network_message),
                getResources().getString(R.string.action_network_settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                },
                R.drawable.warning, true, 0
            );
        }
    }

    /**
     * handle exceptions by default
     * @param exception
     */
    public void onExceptionDialog(Exception exception) {
        try { General.Log.v(); } catch (Exception e) {}

        // An available network is treated as a service error. Otherwise the connection dialog is
        // shown.
        if (LocalModel.isNetworkAvailable()) {
            onGeneralErrorDialog(
                getResources().getString(R.string.error_service),
                getResources().getString(R.string.general_service_error_message)
            );
        } else { // message is not required for these dialog types
            onGeneralConnectionErrorDialog();
        }
    }
}
