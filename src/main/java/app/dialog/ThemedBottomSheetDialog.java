/*
 * Builds a bottom sheet dialog styled by a theme resource id, which the caller passes through
 * unchanged.
 */
package app.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet dialog in the given theme (BottomSheetDialogDark or BottomSheetDialogLight).
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
