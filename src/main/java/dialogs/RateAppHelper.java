/*
 * Wraps the rate prompt's SharedPreferences and shows a three-button rating dialog through
 * CustomDialogFragment. Each button writes to the preferences: rate and no thanks set
 * dont_show_again, and later resets launch_count and date_firstlaunch. The four public settings
 * fields are not read anywhere in this class. The activity must be an AppCompatActivity, because
 * the dialog is shown through its support fragment manager.
 */
package dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.priveria.radioindonesia.R;

/**
 * Settings and state of the rate-app prompt (prefs file "prefs_rate_app") and its rating dialog.
 */
public class RateAppHelper {
    public final Activity activity;
    public long launchesUntilPrompt;
    public long daysUntilPrompt;
    public boolean askIfLiked;
    public boolean resetOnUpdate;
    public SharedPreferences prefs;

    public RateAppHelper(Activity activity) {
        this.activity = activity;
        // MODE_PRIVATE file; LikeDialogListener writes its own flag to the same file through this
        // field.
        prefs = activity.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE);
    }

    /**
     * Rate now opens the store page, later starts the count again, no thanks stops asking.
     */
    public void showRateDialog() {
        Bundle args = new Bundle();
        args.putString("title", activity.getResources().getString(R.string.rate_dialog_title));
        args.putString("message", activity.getResources().getString(R.string.rate_dialog_message));
        args.putString("positiveButtonText", activity.getResources().getString(R.string.rate_dialog_positive));
        args.putString("negativeButtonText", activity.getResources().getString(R.string.rate_dialog_negative));
        // Supplying a neutral text makes CustomDialogFragment add the third, later, button.
        args.putString("neutralButtonText", activity.getResources().getString(R.string.rate_dialog_neutral));
        CustomDialogFragment rateDialog = new CustomDialogFragment();
        rateDialog.setArguments(args);
        rateDialog.listener = new CustomDialogFragment.DialogListener() {
            @Override
            public void onPositive(Bundle arguments) {
                try {
                    // The store address is built from the running package name, so it follows
                    // whatever id the app is installed under.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException error) {
                    Log.e("RateApp", "No activity to open the store page");
                }
                // Set even when no app could open the page, so the prompt stops either way; apply
                // writes to disk in the background.
                prefs.edit().putBoolean("dont_show_again", true).apply();
            }

            @Override
            public void onNegative() {
                prefs.edit().putBoolean("dont_show_again", true).apply();
            }

            @Override
            public void onNeutral() {
                // Asks again after another launchesUntilPrompt plays and daysUntilPrompt days.
                prefs.edit().putLong("launch_count", 0L).putLong("date_firstlaunch", System.currentTimeMillis()).apply();
            }
        };
        // The cast throws ClassCastException if the activity is not an AppCompatActivity.
        rateDialog.show(((AppCompatActivity) activity).getSupportFragmentManager(), "Rate");
    }
}
