/*
 * Dialog for mixing a custom color. onCreate sets the title from colorType, sets each bar to one
 * channel of initialColor and draws the first preview. Each later bar change repaints the preview
 * from the three bar values. Accept hands the listener the RGB value built from the bars, and
 * either button then dismisses the dialog.
 */
package com.jalvitix.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;

/**
 * Dialog to mix a custom color with red, green and blue bars. Accept reports the opaque color to
 * the listener; a highlight is previewed with the highlight alpha, as the swatches show it.
 */
public class ColorPicker extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private OnColorChangedListener listener;
    private boolean isHighlight;
    /**
     * Only its red, green and blue channels are read; its alpha is dropped.
     */
    private int initialColor;
    // 1: highlight color, 2: note color, 3: text color
    private int colorType;
    private SeekBar red;
    private SeekBar green;
    private SeekBar blue;
    private View colorPreview;

    public ColorPicker(Context context, boolean isHighlight, OnColorChangedListener listener, int initialColor, int colorType) {
        super(context);
        this.isHighlight = isHighlight;
        this.listener = listener;
        this.initialColor = initialColor;
        this.colorType = colorType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById calls below. The title shows the
        // highlight text for colorType 1, the note text for 2 and the text-color text for any
        // other value.
        setContentView(R.layout.color_picker_dialog);
        ((TextView) findViewById(R.id.title)).setText(colorType == 1 ? R.string.customHighlightColor
                : colorType == 2 ? R.string.customNoteColor : R.string.customTextColor);
        colorPreview = findViewById(R.id.colorPreview);
        // Dividing by 255f maps a 0–255 alpha to the view's 0–1 range, so 128 gives about 0.5.
        // Only the preview view fades; getColor stays opaque.
        colorPreview.setAlpha(isHighlight ? StrUtils.getHighLightAlpha() / 255f : 1);
        // For initialColor 0xFF3366CC the bars start at 51, 102 and 204.
        red = initSeekBar(R.id.colorRed, Color.red(initialColor));
        green = initSeekBar(R.id.colorGreen, Color.green(initialColor));
        blue = initSeekBar(R.id.colorBlue, Color.blue(initialColor));
        // Needed because no progress callback fired while the bars were being set.
        updatePreview();
        findViewById(R.id.positiveButton).setOnClickListener(this);
        findViewById(R.id.negativeButton).setOnClickListener(this);
    }

    private SeekBar initSeekBar(int id, int value) {
        SeekBar seekBar = findViewById(id);
        // Progress is set before the listener is attached, so no callback runs while red, green or
        // blue may still be null. With these two lines reversed, updatePreview would read a null
        // bar.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    private int getColor() {
        // Color.rgb always sets alpha to 255, so the result is opaque even when initialColor was
        // not.
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    private void updatePreview() {
        colorPreview.setBackgroundColor(getColor());
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons are registered here, so any other id is the negative button, which
        // just dismisses.
        if (v.getId() == R.id.positiveButton) {
            listener.colorChanged(getColor());
        }
        dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Repaints for user drags and for programmatic changes alike, since fromUser is not
        // checked.
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Called once, with the opaque color, and only when accept is pressed.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
}
