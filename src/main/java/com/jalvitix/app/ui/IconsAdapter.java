/*
 * Shows each Icon in a grid cell tinted with the theme text color, and makes the indicator visible
 * on the cell equal to selectedIcon. When a cell is tapped and Utils.isPremium is true, the icon
 * goes to the listener and the owning dialog is dismissed. Otherwise a PremiumDialog opens and the
 * icon dialog stays up. The given list is used directly, so add and cleanup change the caller's
 * list.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Icon;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import java.util.List;

/**
 * The adapter containing the icons of the sheet icon dialog
 *
 */
public class IconsAdapter extends RecyclerView.Adapter<IconsAdapter.IconHolder> {

    private List<Icon> icons;
    private IconsDialog.OnIconSelectedListener listener;
    private Icon selectedIcon;
    private Activity activity;
    private IconsDialog dialog;
    private boolean isLocked;

    IconsAdapter(Activity activity, List<Icon> icons, IconsDialog.OnIconSelectedListener listener,
                 Icon selectedIcon, IconsDialog dialog, boolean isLocked) {
        this.icons = icons;
        this.listener = listener;
        this.selectedIcon = selectedIcon;
        this.activity = activity;
        this.dialog = dialog;
        this.isLocked = isLocked;
    }

    public void add(int position, Icon item) {
        icons.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Returns -1 when selectedIcon is null or not in the list, as List.indexOf does.
     */
    int getSelectedItemPosition() {
        return icons.indexOf(selectedIcon);
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.icon_view, parent, false);
        return new IconHolder(view);
    }

    @Override
    public void onBindViewHolder(final IconHolder holder, int position) {
        final Icon icon = icons.get(position);
        // The locked flag comes from the dialog and applies to every cell alike.
        holder.icon.setImageResource(Utils.getIconImageRes(icon.name(), isLocked, true));
        holder.viewSelected.setVisibility(icon.equals(selectedIcon) ? View.VISIBLE : View.GONE);

        // listeners
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (Utils.isPremium()) {
                    listener.onIconSelected(icon);
                    dialog.dismiss();
                }
                else {
                    new PremiumDialog(activity, R.id.featureSheetIcons).show();
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return icons.size();
    }

    /**
     * Clears the list in place, so the list must be modifiable, as the one IconsDialog passes is.
     */
    void cleanup() {
        if (icons != null)
            icons.clear();
    }

    public class IconHolder extends RecyclerView.ViewHolder {

        public ImageView icon, viewSelected;

        IconHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            // The tint is set once when the holder is created, so recycled holders keep it without
            // binding setting it again.
            icon.setColorFilter(ContextCompat.getColor(activity, ThemeUtils.getTextColorRes()));
            viewSelected = view.findViewById(R.id.viewSelected);
        }

    }

}
