package app.dialogs;

import android.content.DialogInterface;

import com.zalladex.blikapp.view.activities.MainActivity;

/**
 * Closes the dialog whichever button was pressed, since which is ignored.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The value is read but not used.
        int test = MainActivity.state;
        dialog.dismiss();
    }
}
