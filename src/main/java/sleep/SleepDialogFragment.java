package sleep;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priveria.radioindonesia.R;

/**
 * Sleep timer dialog: a list of minutes to start the timer, or, while a timer runs, the minutes
 * left and a button that cancels it. Closing it in any way brings the drawer switch back in line.
 */
public class SleepDialogFragment extends DialogFragment {

    public SleepListener listener;

    public static SleepDialogFragment newInstance(SleepListener listener, Bundle args) {
        SleepDialogFragment fragment = new SleepDialogFragment();
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A dialog restored with a recreated activity has no listener yet: it answers to the new
        // activity.
        if (listener == null)
            listener = (SleepListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int sleepTime = args.getInt("sleepTime", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(args.getString("title"));
        if (sleepTime > 0) {
            // Whole minutes left, rounded up so the last minute still shows as 1.
            builder.setMessage(getResources().getString(R.string.sleep_dialog_time_left, (sleepTime + 59) / 60));
            builder.setPositiveButton(R.string.sleep_dialog_cancel_timer, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("SleepDialogFragment.class", "Sleep timer cancelled");
                    listener.cancelSleepTimer();
                }
            });
        } else {
            final int[] minutes = getResources().getIntArray(R.array.sleep_minutes);
            String[] items = new String[minutes.length];
            for (int i = 0; i < minutes.length; i++) {
                items[i] = getResources().getString(R.string.sleep_dialog_minutes, minutes[i]);
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("SleepDialogFragment.class", "Sleep timer set to " + minutes[which] + " minutes");
                    listener.startSleepTimer(minutes[which]);
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // After a choice the switch already matches, so this only acts when the dialog was closed
        // without one.
        listener.syncSleepSwitch();
    }
}
