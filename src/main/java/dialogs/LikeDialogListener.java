package dialogs;

import android.os.Bundle;
import android.util.Log;

/**
 * Answers of the "do you like the app" dialog: yes leads to the rating dialog, no stops asking.
 */
public class LikeDialogListener implements CustomDialogFragment.DialogListener {
    public final RateAppHelper rateAppHelper;

    public LikeDialogListener(RateAppHelper rateAppHelper) {
        this.rateAppHelper = rateAppHelper;
    }

    @Override
    public void onPositive(Bundle arguments) {
        rateAppHelper.showRateDialog();
    }

    @Override
    public void onNegative() {
        Log.d("RateApp", "User does not like the app");
        rateAppHelper.prefs.edit().putBoolean("dont_show_like_again", true).apply();
    }

    @Override
    public void onNeutral() {
    }
}
