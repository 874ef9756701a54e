/*
 * A bar of seven preset color swatches plus a custom-color button, shared by three uses chosen
 * through colorType: highlight (1), note color (2) and text color (3). show stores the listener,
 * recolors the swatches for the type and places the bar at the top for note colors and at the
 * bottom otherwise. It then zooms the bar in. A swatch tap hides the bar and reports the swatch's
 * color. The custom button opens ColorPicker, seeded with the last custom color saved in
 * preferences for that type. show must run before any tap, because onClick reports through the
 * listener that show sets.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;

public class ColorBarPicker extends LinearLayout implements View.OnClickListener {
    private HorizontalScrollView scrollView;
    private ImageView color0;
    private ImageView color1;
    private ImageView color2;
    private ImageView color3;
    private ImageView color4;
    private ImageView color5;
    private ImageView color6;
    private ImageView otherColor;
    private OnColorPickedListener listener;
    // 1: highlight color, 2: note color, 3: text color
    private int colorType = -1;

    public ColorBarPicker(Context context) {
        super(context);
        init(context);
    }

    public ColorBarPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorBarPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this. The layout is inflated with this view as its root, so the
     * swatches become children of the bar.
     */
    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.colorpicker_view, this);
        scrollView = v.findViewById(R.id.horizontalScrollView);
        scrollView.setBackgroundResource(ThemeUtils.getDialogBackgroundColorRes());
        color0 = v.findViewById(R.id.color0);
        color1 = v.findViewById(R.id.color1);
        color2 = v.findViewById(R.id.color2);
        color3 = v.findViewById(R.id.color3);
        color4 = v.findViewById(R.id.color4);
        color5 = v.findViewById(R.id.color5);
        color6 = v.findViewById(R.id.color6);
        otherColor = v.findViewById(R.id.otherColor);
        color0.setOnClickListener(this);
        color1.setOnClickListener(this);
        color2.setOnClickListener(this);
        color3.setOnClickListener(this);
        color4.setOnClickListener(this);
        color5.setOnClickListener(this);
        color6.setOnClickListener(this);
        otherColor.setOnClickListener(this);
    }

    /**
     * Does nothing when the type is unchanged. For highlights every swatch is drawn with the
     * highlight alpha, for example a stored 128 gives 128/255 ≈ 0.50, and color0 switches to
     * circle_off because its highlight color is transparent. The other types use full opacity.
     */
    private void updateColorType(int type) {
        if (colorType != type) {
            colorType = type;
            float alpha = 1;
            // Reset to the plain circle first, so that moving away from highlight undoes
            // circle_off.
            color0.setImageResource(R.drawable.circle);
            if (colorType == 1) {
                alpha = StrUtils.getHighLightAlpha() / 255f;
                color0.setImageResource(R.drawable.circle_off);
            }
            color0.setAlpha(alpha);
            color1.setAlpha(alpha);
            color2.setAlpha(alpha);
            color3.setAlpha(alpha);
            color4.setAlpha(alpha);
            color5.setAlpha(alpha);
            color6.setAlpha(alpha);
            // The filters are applied after colorType is updated, because getColorById resolves
            // colors by the current type.
            color0.setColorFilter(getColorById(R.id.color0));
            color1.setColorFilter(getColorById(R.id.color1));
            color2.setColorFilter(getColorById(R.id.color2));
            color3.setColorFilter(getColorById(R.id.color3));
            color4.setColorFilter(getColorById(R.id.color4));
            color5.setColorFilter(getColorById(R.id.color5));
            color6.setColorFilter(getColorById(R.id.color6));
        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than otherColor is one of the seven swatches, so its id maps straight to
        // a color.
        if (v.getId() != R.id.otherColor) {
            hide();
            listener.onColorPicked(getColorById(v.getId()));
        } else {
            final SharedPreferences sp = getContext().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
            // When no custom color has been saved yet for the type, the picker starts from the
            // first swatch's color.
            int color = getColorById(R.id.color0);
            switch (colorType) {
                case 3:
                    color = sp.getInt("lastCustomColor", color);
                    break;
                case 1:
                    color = sp.getInt("lastCustomHighlight", color);
                    break;
                case 2:
                    color = sp.getInt("lastCustomNoteColor", color);
                    break;
            }
            // The picker runs in highlight mode when colorType is 1. The chosen color is saved
            // under the same per-type key that is read above, so the next custom pick starts from
            // it.
            ColorPicker picker = new ColorPicker(getContext(), colorType == 1, new ColorPicker.OnColorChangedListener() {
                @Override
                public void colorChanged(int color) {
                    SharedPreferences.Editor editor = sp.edit();
                    switch (colorType) {
                        case 3:
                            editor.putInt("lastCustomColor", color);
                            TrackUtils.sendEvent("format_color_other_selected");
                            break;
                        case 1:
                            editor.putInt("lastCustomHighlight", color);
                            TrackUtils.sendEvent("format_highlight_other_selected");
                            break;
                        case 2:
                            editor.putInt("lastCustomNoteColor", color);
                            TrackUtils.sendEvent("new_note_color_other_selected");
                            break;
                    }
                    editor.apply();
                    hide();
                    listener.onColorPicked(color);
                }
            }, color, colorType);
            picker.show();
        }
    }

    public void show(int type, OnColorPickedListener listener) {
        this.listener = listener;
        updateColorType(type);
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            // Note colors (type 2) sit at the top center, while text and highlight colors sit at
            // the bottom center. Only FrameLayout and CoordinatorLayout parents are adjusted;
            // under any other parent the position stays as it was.
            lp.gravity = type == 2 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            setLayoutParams(lp);
        } else if (getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) getLayoutParams();
            lp.gravity = type == 2 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            setLayoutParams(lp);
        }
        // Both the inner scroll view and the bar are shown, because hide and setVisible switch
        // both and isVisible reads only the scroll view.
        scrollView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        Animation zoomIn = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);
        startAnimation(zoomIn);
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * Visibility changes only when the zoom-out ends, so isVisible still returns true while the
     * animation runs.
     */
    public void hide() {
        Animation zoomOut = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out);
        zoomOut.setAnimationListener(new DefaultAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                scrollView.setVisibility(View.GONE);
                setVisibility(View.GONE);
            }
        });
        startAnimation(zoomOut);
    }

    public boolean isVisible() {
        return scrollView != null && scrollView.getVisibility() == View.VISIBLE;
    }

    /**
     * Switches visibility at once, with no animation, unlike show and hide; it does not change
     * colorType or the listener.
     */
    public void setVisible(boolean show) {
        if (scrollView != null) {
            scrollView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves through getColorResById with the current colorType, so the same swatch id yields a
     * different color for each type.
     */
    private int getColorById(int id) {
        return ContextCompat.getColor(getContext(), getColorResById(id));
    }

    /**
     * Each swatch maps to one shade per type: color1, for example, is normalRed for notes,
     * lightRed for highlights and mediumRed for text. An unknown id, or a colorType of -1 before
     * the first show, breaks out of the switch and falls back to the default note color.
     */
    private int getColorResById(int id) {
        switch (id) {
            // color0 is the neutral choice: the default note color, transparent for no highlight,
            // or the theme's text color.
            case R.id.color0:
                switch (colorType) {
                    case 2:
                        return ThemeUtils.getDefaultNoteColorRes();
                    case 1:
                        return R.color.transparent;
                    case 3:
                        return ThemeUtils.getTextColorRes();
                }
                break;
            case R.id.color1:
                switch (colorType) {
                    case 2:
                        return R.color.normalRed;
                    case 1:
                        return R.color.lightRed;
                    case 3:
                        return R.color.mediumRed;
                }
                break;
            case R.id.color2:
                switch (colorType) {
                    case 2:
                        return R.color.normalMagenta;
                    case 1:
                        return R.color.lightMagenta;
                    case 3:
                        return R.color.mediumMagenta;
                }
                break;
            case R.id.color3:
                switch (colorType) {
                    case 2:
                        return R.color.normalBlue;
                    case 1:
                        return R.color.lightBlue;
                    case 3:
                        return R.color.mediumBlue;
                }
                break;
            case R.id.color4:
                switch (colorType) {
                    case 2:
                        return R.color.normalLightBlue;
                    case 1:
                        return R.color.lightLightBlue;
                    case 3:
                        return R.color.mediumLightBlue;
                }
                break;
            case R.id.color5:
                switch (colorType) {
                    case 2:
                        return R.color.normalLightGreen;
                    case 1:
                        return R.color.lightLightGreen;
                    case 3:
                        return R.color.mediumLightGreen;
                }
                break;
            case R.id.color6:
                switch (colorType) {
                    case 2:
                        return R.color.normalYellow;
                    case 1:
                        return R.color.lightYellow;
                    case 3:
                        return R.color.mediumYellow;
                }
                break;
        }
        return ThemeUtils.getDefaultNoteColorRes();
    }

    interface OnColorPickedListener {
        void onColorPicked(int color);
    }
}
