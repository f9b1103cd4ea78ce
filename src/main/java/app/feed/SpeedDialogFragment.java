/*
 * Shows a single-choice dialog of list layouts and passes the chosen layout value to callbacks.
 * Display names and stored values come from two parallel string arrays that are matched by index,
 * and the module's current layout preselects its row. Callers set the public fields and the
 * dismiss listener after newInstance. None of them are saved, so after the system recreates the
 * fragment, module and callbacks are null.
 */
package app.feed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rugby.league.news.R;

import java.util.Arrays;

/**
 * Lets the user pick the item layout of a module's list; the choice goes to callbacks.
 */
public class SpeedDialogFragment extends DialogFragment {
    public Long moduleId;
    public Module module;
    public SpeedCallbacks callbacks;
    private DialogInterface.OnDismissListener onDismissListener;

    public interface SpeedCallbacks {
        void onLayoutSelected(String layout);
    }

    public static SpeedDialogFragment newInstance() {
        return new SpeedDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] layouts = getResources().getStringArray(R.array.feed_layout_values);
        // Yields -1 when there is no module or when its layout is not among the values, and -1
        // leaves every row unchecked.
        int checked = module == null ? -1 : Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.feed_layout)
                .setSingleChoiceItems(R.array.feed_layout_entries, checked, (dialog, which) -> {
                    if (callbacks != null) {
                        callbacks.onLayoutSelected(layouts[which]);
                    }
                    // Dismisses right after reporting, so one tap both chooses and closes.
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the dialog fragment finishes its own dismissal before the listener
        // sees it.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
