/*
 * Holds the views of one sheet tab row, looked up once by id, and tints the drag icon and, when
 * the layout has one, the premium icon with the theme's text color.
 */
package com.jalvitix.app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;

public class SheetHolder extends RecyclerView.ViewHolder {

    public TextView name;
    public LinearLayout rowContainer;
    public LinearLayout container;
    public ImageView sheetIcon;
    public ImageView dragIcon;
    public ImageView premiumIcon;

    public SheetHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.name);
        rowContainer = itemView.findViewById(R.id.rowContainer);
        container = itemView.findViewById(R.id.container);
        sheetIcon = itemView.findViewById(R.id.sheetIcon);
        dragIcon = itemView.findViewById(R.id.dragIcon);
        premiumIcon = itemView.findViewById(R.id.premiumIcon);

        dragIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), ThemeUtils.getTextColorRes()));

        // findViewById returns null when the row layout has no premiumIcon, so the tint is applied
        // only when that view is present.
        if (premiumIcon != null) {
            premiumIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), ThemeUtils.getTextColorRes()));
        }
    }
}
