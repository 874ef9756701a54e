/*
 * Draws one indicator per Tip in a row, all hidden at first, then shows the tips up to the last
 * enabled one. Those up to the last active one get full opacity in the theme's primary color, and
 * the rest are faint gray.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Tip;

public class TipsProgressView extends LinearLayout
{
    public TipsProgressView(Context context)
    {
        super(context);
        init(context);
    }

    public TipsProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public TipsProgressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // Each inflate appends one child, so child index i matches Tip ordinal i; getTipView
        // relies on this and on the layout's root being an ImageView.
        for (int i = 0; i < Tip.values().length; i++)
        {
            LayoutInflater.from(context).inflate(R.layout.tip_progress_view, this, true);

            setTipDisabled(i);
        }
        
        updateState();
    }

    public void setTipDisabled(int pos)
    {
        // Sets the faint gray look before hiding, so a tip shown later by visibility alone already
        // carries it.
        setTipEnabled(pos);
        getTipView(pos).setVisibility(GONE);
    }
    
    public void setTipActive(int pos)
    {
        setTipAtributes(pos, 1.0f, ThemeUtils.getColorPrimaryRes());
    }

    public void setTipEnabled(int pos)
    {
        setTipAtributes(pos, 0.25f, R.color.mediumGray);
    }

    public void setTipAtributes(int pos, float alpha, int colorRes)
    {
        ImageView view = getTipView(pos);
        view.setVisibility(VISIBLE);
        view.setAlpha(alpha);
        // colorRes is a color resource id, resolved against this view's context before use.
        view.setColorFilter(ContextCompat.getColor(getContext(), colorRes));
    }

    public void updateState()
    {
        int activeOrdinal = Tip.getLastActiveOrdinal();
        int enabledOrdinal = Tip.getLastEnabledOrdinal();
        
        for (int i = 0; i < Tip.values().length; i++)
        {
            // Tips past the last enabled ordinal are left as they are: with ordinals 0 to 4,
            // active 1 and enabled 3, tips 0 and 1 become active, 2 and 3 faint, and 4 keeps its
            // earlier state.
            if (i > enabledOrdinal)
                break;
            
            if (i <= activeOrdinal)
                setTipActive(i);
            
            else setTipEnabled(i);
        }
    }

    private ImageView getTipView(int pos)
    {
        return (ImageView) getChildAt(pos);
    }
}
