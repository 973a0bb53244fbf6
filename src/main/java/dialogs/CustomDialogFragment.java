/*
 * Builds an AlertDialog from the string arguments and passes button clicks on to the public
 * listener field, which the caller must set before showing. The positive button hands back the
 * same argument bundle, so one listener can tell which dialog answered. The neutral button is
 * added only when its text is present.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message dialog built from its arguments (title, message, positiveButtonText,
 * negativeButtonText and the optional neutralButtonText); each button calls the listener.
 */
public class CustomDialogFragment extends DialogFragment {

    public DialogListener listener;

    /**
     * The framework recreates fragments through this empty constructor; the listener field is not
     * part of the arguments, so it is not restored with them.
     */
    public CustomDialogFragment() {
    }

    public interface DialogListener {
        void onPositive(Bundle arguments);

        void onNegative();

        void onNeutral();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is null unless setArguments was called, so every caller must supply the
        // bundle before showing.
        final Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(arguments.getString("title"));
        builder.setMessage(arguments.getString("message"));
        builder.setPositiveButton(arguments.getString("positiveButtonText"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The AlertDialog dismisses itself after any button click, once this listener call
                // returns.
                listener.onPositive(arguments);
            }
        });
        builder.setNegativeButton(arguments.getString("negativeButtonText"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegative();
            }
        });
        // Only the exit dialog has a third button.
        if (arguments.getString("neutralButtonText") != null) {
            builder.setNeutralButton(arguments.getString("neutralButtonText"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNeutral();
                }
            });
        }
        return builder.create();
    }
}
