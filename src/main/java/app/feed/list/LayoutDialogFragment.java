/*
 * Shows a dialog of layout names for one module. A tap saves the name as that module's layout in
 * the app database, tells the optional listener, and closes the dialog. The caller sets moduleId
 * and the listeners on the fragment before showing it. Dismissal is forwarded to an optional
 * listener after the framework's own handling.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.actson.mobile.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** The layout picker: lists the module layouts, keeps the choice for the module and hands it on. */
public class LayoutDialogFragment extends DialogFragment {
    /**
     * The dialog lists these names in this order, and a tap's index picks from the same array,
     * e.g. index 2 gives GRID.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2",
            "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutDialogFragment newInstance() {
        return new LayoutDialogFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The database write comes before the listener call, so a listener that reloads the module
        // already sees the new layout.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setItems(LAYOUTS, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).db.updateModuleLayout(moduleId, LAYOUTS[which]);
                    if (layoutListener != null) {
                        layoutListener.onLayoutSelected(LAYOUTS[which]);
                    }
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super, so the dialog is already dismissed when the listener hears of it.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
