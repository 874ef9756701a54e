/*
 * Shows each Theme as a grid cell that previews its primary, dark primary and background colors,
 * and lets the user pick one. The theme in effect when the adapter is built is marked as selected.
 * A tap either passes the theme to the dialog's listener or, for a non-default theme without
 * premium, opens the premium dialog instead.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Theme;
import com.jalvitix.app.utils.Utils;

import java.util.List;

public class ThemesAdapter extends RecyclerView.Adapter<ThemesAdapter.ThemeHolder>
{
    private ThemesDialog.OnThemeSelectedListener listener;
    private List<Theme> themes;
    /**
     * Taken once from Theme.getTheme() at construction and never reassigned here, so the check
     * mark stays on that theme while this adapter lives.
     */
    private Theme selectedTheme;
    private Activity activity;

    ThemesAdapter(Activity activity, List<Theme> themes, ThemesDialog.OnThemeSelectedListener listener)
    {
        this.themes = themes;
        this.listener = listener;

        selectedTheme = Theme.getTheme();
        this.activity = activity;
    }

    /**
     * Notifies only the inserted slot, so later items shift down by one without a full rebind.
     */
    public void add(int position, Theme item) 
    {
        themes.add(position, item);
        notifyItemInserted(position);
    }

    int getSelectedItemPosition() 
    {
        // Found with equals; returns -1 when the current theme is not in the list.
        return themes.indexOf(selectedTheme);
    }

    @Override
    public ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) 
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_view, parent, false);
        return new ThemeHolder(view);
    }

    @Override
    public void onBindViewHolder(ThemeHolder holder, int position) 
    {
        final Theme theme = themes.get(position);
        
        Context context = holder.itemView.getContext();
        holder.viewColorPrimary.setBackgroundColor(ContextCompat.getColor(context, theme.getColorPrimaryRes()));
        holder.viewColorPrimaryDark.setBackgroundColor(ContextCompat.getColor(context, theme.getColorPrimaryDarkRes()));
        
        // The background preview follows only the dark flag, not a per-theme color.
        holder.viewMainBackgroundColor.setBackgroundColor(ContextCompat.getColor(context, theme.isDark() ? R.color.mainBackgroundColorDark : R.color.mainBackgroundColor));
        // SRC_ATOP keeps the icon's shape and alpha while painting its opaque pixels in the
        // primary color.
        holder.viewFab.setColorFilter(ContextCompat.getColor(context, theme.getColorPrimaryRes()), PorterDuff.Mode.SRC_ATOP);

        // The free label marks default themes, the only ones the click check below lets
        // non-premium users pick.
        holder.viewFree.setVisibility(theme.isDefault() ? View.VISIBLE : View.GONE);
        holder.viewSelected.setVisibility(theme.equals(selectedTheme) ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A non-premium user tapping a non-default theme gets the premium dialog and the
                // listener is not called; premium users and default themes go straight to the
                // listener.
                if (!Utils.isPremium() && !theme.isDefault())
                {
                    PremiumDialog dialog = new PremiumDialog(activity, R.id.featureAppColor);
                    dialog.show();

                    return;
                }

                listener.onThemeSelected(theme);
            }
        });
    }

    @Override
    public int getItemCount() 
    {
        return themes.size();
    }

    /**
     * Empties the list in place and notifies no change; the null check guards only the field.
     */
    void cleanup() 
    {
        if (themes != null) 
        {
            themes.clear();
        }
    }

    public class ThemeHolder extends RecyclerView.ViewHolder 
    {
        public ImageView viewSelected;
        public ImageView viewFab;
        public TextView viewFree;

        public View viewColorPrimary;
        public View viewColorPrimaryDark;
        
        public FrameLayout viewMainBackgroundColor;

        /**
         * Looks up each child view once so binding does not search the view tree each time.
         */
        ThemeHolder(View view) 
        {
            super(view);

            viewSelected = view.findViewById(R.id.viewSelected);
            viewFab = view.findViewById(R.id.viewFab);
            viewFree = view.findViewById(R.id.viewFree);

            viewColorPrimary = view.findViewById(R.id.viewColorPrimary);
            viewColorPrimaryDark = view.findViewById(R.id.viewColorPrimaryDark);
            
            viewMainBackgroundColor = view.findViewById(R.id.viewMainBackgroundColor);
        }
    }
}
