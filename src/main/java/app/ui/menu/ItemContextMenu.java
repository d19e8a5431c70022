/*
 * Builds a vertical list of text rows from a menu resource. An optional title row comes first and
 * has no click handler. setMenu adds one row per visible menu item, skipping the given ids, in the
 * menu's own order. A row tap passes its MenuItem to the listener. Text is white on dark themes
 * and black otherwise.
 */
package app.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.core.util.DensityHelper;

import java.util.List;

/** A view listing a menu resource's visible items, less the hidden ids; a tap calls the listener. */
public class ItemContextMenu extends LinearLayout {
    public enum Style { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public ItemContextMenu(Context context, Style style, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title));
        }
    }

    public void setMenu(int menuRes, List<Integer> hiddenIds) {
        // The PopupMenu is used only to inflate the resource into a Menu and is never shown.
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // hiddenIds must not be null; items hidden in the resource are left out as well.
            if (item.isVisible() && !hiddenIds.contains(item.getItemId())) {
                TextView row = row(item.getTitle());
                row.setId(item.getItemId());
                // The row keeps the item's id, so callers can find it with findViewById.
                row.setOnClickListener(v -> listener.onMenuItemClick(item));
                addView(row);
            }
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int pad = DensityHelper.dpToPx(getContext(), 16);
        row.setPadding(pad, pad, pad, pad);
        row.setText(text);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        return row;
    }
}
