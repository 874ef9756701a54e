/*
 * Keeps a toolbar of formatting buttons in step with the editor and passes each user choice to one
 * OnFormatSelectedListener. A toggle button's on/off state is kept in two places: the icon's
 * background resource and a "1" tag on the icon's parent container, which is also the view that
 * receives clicks. onClick works out the new state from that tag, sends a TrackUtils event,
 * updates the icon and calls the listener. Font and size open popup lists built from HTML-styled
 * labels, while text color and highlight share one ColorBarPicker, switched between mode 1
 * (highlight) and mode 3 (text color). setMiniViews must run before any other method that touches
 * views or popups, and the listener must be set before the first click.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The view displaying the formatting options on the sheet page.
 *
 */
public class FormatView implements View.OnClickListener {

    /**
     * Android's generic font family names. They serve as popup labels, with the first letter
     * capitalized, and, once a picked label is lowercased again, as the face value passed to the
     * listener.
     */
    private static final String[] fonts = {"casual", "cursive", "monospace", "sans-serif",
        "sans-serif-black", "sans-serif-condensed", "sans-serif-condensed-light",
        "sans-serif-light", "sans-serif-medium", "sans-serif-smallcaps", "sans-serif-thin",
        "serif", "serif-monospace"};
    /**
     * The HTML tags only change how large each entry is drawn. The plain text of each label is the
     * size number 1 to 4, which is parsed back when an entry is picked.
     */
    private static final String[] sizes = {"<small>1</small>", "2", "<big>3</big>", "<big><big>4</big></big>"};
    private OnFormatSelectedListener listener;
    private RichEditText text;
    private View miniList, miniListSeparator, miniBold, miniItalic, miniUnderline, miniFont,
        miniColor, miniBullet, miniSize, miniColorLine, miniHighlightLine, miniHighlight;
    /**
     * Tag value set on a button's parent container to mark it selected; a null tag means
     * deselected.
     */
    private String BUTTON_SELECTED = "1";
    /**
     * Both background resources are resolved from ThemeUtils once, when this object is created.
     */
    private final int MINI_BG_RES = ThemeUtils.getEditorFormatIconBgRes(),
        MINI_SELECTED_BG_RES = ThemeUtils.getEditorFormatIconSelectedBgRes();
    private FormatPopupWindow sizePopupWindow, fontPopupWindow;
    private TextView miniSizeText, miniFontText;
    private Activity activity;
    private ColorBarPicker colorBarPicker;
    /**
     * The defaults 2 and "sans-serif" match the items marked selected when setMiniViews builds the
     * popups, and the values deselectAllFormats restores.
     */
    private int miniSizeSelected = 2;
    private String miniFontSelected = "sans-serif";

    /**
     * Constructor taking the activity used for the popups, colors and measuring
     */
    FormatView(Activity activity, ColorBarPicker colorBarPicker) {
        this.activity = activity;
        this.colorBarPicker = colorBarPicker;
    }

    /**
     * Resets the toolbar to black text, no highlight, size 2 and sans-serif, turns bold, italic,
     * underline, color and highlight off, and hides the picker. The list and bullet buttons are
     * left unchanged. setMiniViews must run first, because the size and font setters go through
     * the popup adapters.
     */
    void deselectAllFormats() {
        setBoldSelected(false);
        setUnderlineSelected(false);
        setItalicSelected(false);
        setColorSelected(Color.BLACK);
        setHighlightColorSelected(Color.TRANSPARENT);
        colorBarPicker.hide();
        setHighlightSelected(false);
        setColorSelected(false);
        setSizeSelected(2);
        setFontSelected("sans-serif");
    }

    /**
     * Wires one popup. It fills the adapter and marks sequence as selected, sets the width from
     * Utils.measureContentWidth over the adapter, and anchors the popup to the icon's parent
     * container. It also hooks item, dismiss and show events, so a pick reaches
     * popupWindowItemSelectedListener and the icon's highlight follows the popup.
     */
    private void initPopupWindow(final FormatPopupWindow formatPopupWindow, final View miniIcon, final List<CharSequence> list,
                                 final CharSequence sequence, final OnPopupWindowItemSelectedListener popupWindowItemSelectedListener) {

        // entries
        formatPopupWindow.setAdapter(new PopupWindowAdapter(activity, list));
        formatPopupWindow.getAdapter().setSelectedItem(sequence);

        // tint the popup background with the dialog background color
        if (formatPopupWindow.getBackground() != null)
            formatPopupWindow.getBackground().setColorFilter(ContextCompat.getColor(activity, ThemeUtils.getDialogBackgroundColorRes()), PorterDuff.Mode.SRC_ATOP);

        formatPopupWindow.setModal(false);

        // size and location of the popup
        formatPopupWindow.setAnchorView((ViewGroup) miniIcon.getParent());
        formatPopupWindow.setContentWidth(Utils.measureContentWidth(activity, formatPopupWindow.getAdapter()));
        formatPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindowItemSelectedListener.onPopupWindowItemSelected(formatPopupWindow.getAdapter().getItem(position));
                formatPopupWindow.dismiss();
            }

        });
        // Fires on every dismissal, whether from a pick, a second tap on the icon or
        // dismissFormatPopupWindows. 150 ms later it clears the icon's selected state and rewinds
        // the list, so the next show starts at the top.
        formatPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // deselect the button after a short delay
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setButtonSelected(miniIcon, false);

                        // scroll back to top
                        if (formatPopupWindow.getListView() != null)
                            formatPopupWindow.getListView().smoothScrollToPosition(0);

                    }
                }, 150);

            }

        });
        formatPopupWindow.setOnShowListener(new FormatPopupWindow.OnShowListener() {

            @Override
            public void onShow() {
                // scroll to the position after the selected one,
                // or to the selected one if it is the last position
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        // Runs after onShow has returned. The null check skips the scroll when the
                        // popup has no list view.
                        if (formatPopupWindow.getListView() != null) {
                            // Example with the four sizes: if "2" is selected at position 1, the
                            // list scrolls to 2. If "4" is selected at position 3, the last index,
                            // it stays at 3 and never asks for a position past the end.
                            int position = formatPopupWindow.getAdapter().getSelectedPos();
                            formatPopupWindow.getListView().smoothScrollToPosition(position != formatPopupWindow.getAdapter().getCount() - 1
                                ? position + 1 : position);
                        }

                    }
                });
            }
        });

    }

    /**
     * Each label is drawn in its own face, with only the first letter capitalized; for example
     * "serif-monospace" shows as "Serif-monospace".
     */
    private List<CharSequence> buildFontList() {
        List<CharSequence> list = new ArrayList<>();
        for (String font : fonts)
            list.add(StrUtils.fromHtml("<font face='" + font + "'>" + StrUtils.capitalizeFirst(font) + "</font>"));
        return list;
    }

    private List<CharSequence> buildSizeList() {
        List<CharSequence> list = new ArrayList<>();
        for (String s : sizes)
            list.add(StrUtils.fromHtml(s));
        return list;
    }

    void setOnFormatSelectedListener(OnFormatSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the toolbar views and builds both popups, so it must come before any setter or getter
     * that uses a view, a popup or a color line. Clicks are listened for on each icon's parent
     * container, not on the icon itself. The clear and alignment icons are only wired for clicks
     * and are not stored.
     */
    void setMiniViews(RichEditText text, View miniList, View miniListSeparator, View miniBold, View miniItalic,
                      View miniUnderline, View miniColor, View miniHighlight, View miniColorLine, View miniHighlightLine,
                      View miniSize, TextView miniSizeText, View miniFont, TextView miniFontText, View miniClear,
                      View miniBullet, View miniLeft, View miniCenter, View miniRight) {

        this.text = text;

        ((ViewGroup) miniList.getParent()).setOnClickListener(this);
        ((ViewGroup) miniBold.getParent()).setOnClickListener(this);
        ((ViewGroup) miniItalic.getParent()).setOnClickListener(this);
        ((ViewGroup) miniUnderline.getParent()).setOnClickListener(this);
        ((ViewGroup) miniColor.getParent()).setOnClickListener(this);
        ((ViewGroup) miniHighlight.getParent()).setOnClickListener(this);
        ((ViewGroup) miniSize.getParent()).setOnClickListener(this);
        ((ViewGroup) miniFont.getParent()).setOnClickListener(this);
        ((ViewGroup) miniBullet.getParent()).setOnClickListener(this);
        ((ViewGroup) miniCenter.getParent()).setOnClickListener(this);
        ((ViewGroup) miniClear.getParent()).setOnClickListener(this);
        ((ViewGroup) miniLeft.getParent()).setOnClickListener(this);
        ((ViewGroup) miniRight.getParent()).setOnClickListener(this);

        this.miniList = miniList;
        this.miniListSeparator = miniListSeparator;
        this.miniBold = miniBold;
        this.miniItalic = miniItalic;
        this.miniUnderline = miniUnderline;
        this.miniColor = miniColor;
        this.miniHighlight = miniHighlight;
        this.miniColorLine = miniColorLine;
        this.miniHighlightLine = miniHighlightLine;
        this.miniSize = miniSize;
        this.miniSizeText = miniSizeText;
        this.miniFont = miniFont;
        this.miniFontText = miniFontText;
        this.miniBullet = miniBullet;

        // init popups
        fontPopupWindow = new FormatPopupWindow(activity);
        // A picked label such as "Sans-serif-light" is lowercased by setFontSelected before the
        // listener receives it.
        initPopupWindow(fontPopupWindow, miniFont, buildFontList(), "sans-serif", new OnPopupWindowItemSelectedListener() {

            @Override
            public void onPopupWindowItemSelected(CharSequence item) {
                TrackUtils.sendEvent("format_font_selected");
                setFontSelected(item.toString());
                listener.onFontSelected(miniFontSelected);
            }
        });

        sizePopupWindow = new FormatPopupWindow(activity);
        // The picked label's text is the digit alone, e.g. "3", which Integer.valueOf parses; the
        // listener then receives the stored int.
        initPopupWindow(sizePopupWindow, miniSize, buildSizeList(), "2", new OnPopupWindowItemSelectedListener() {

            @Override
            public void onPopupWindowItemSelected(CharSequence item) {
                TrackUtils.sendEvent("format_size_selected");
                setSizeSelected(Integer.valueOf(item.toString()));
                listener.onSizeSelected(miniSizeSelected);
            }
        });

        // below API 21, show and dismiss the font and size popups once after a short delay
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            miniSize.postDelayed(new Runnable() {

                @Override
                public void run() {
                    fontPopupWindow.show();
                    fontPopupWindow.dismiss();
                    sizePopupWindow.show();
                    sizePopupWindow.dismiss();
                }
            }, 150);
        }

    }

    /**
     * Reads the tag that setButtonSelected writes on the parent container.
     */
    boolean isListSelected() {
        return isButtonSelected((View) miniList.getParent());
    }

    boolean isBoldSelected() {
        return isButtonSelected((View) miniBold.getParent());
    }

    boolean isItalicSelected() {
        return isButtonSelected((View) miniItalic.getParent());
    }

    boolean isUnderlineSelected() {
        return isButtonSelected((View) miniUnderline.getParent());
    }

    boolean isBulletSelected() {
        return isButtonSelected((View) miniBullet.getParent());
    }

    void setListSelected(boolean selected) {
        setButtonSelected(miniList, selected);
    }

    void setBoldSelected(boolean selected) {
        setButtonSelected(miniBold, selected);
    }

    void setItalicSelected(boolean selected) {
        setButtonSelected(miniItalic, selected);
    }

    void setUnderlineSelected(boolean selected) {
        setButtonSelected(miniUnderline, selected);
    }

    /**
     * Unlike setColorSelected(int), this only switches the color button's highlight and leaves the
     * color line alone.
     */
    void setColorSelected(boolean selected) {
        setButtonSelected(miniColor, selected);
    }

    void setHighlightSelected(boolean selected) {
        setButtonSelected(miniHighlight, selected);
    }

    /**
     * Only highlights the size icon; the size value itself changes through setSizeSelected(int).
     */
    private void setSizeSelected(boolean selected) {
        setButtonSelected(miniSize, selected);
    }

    private void setFontSelected(boolean selected) {
        setButtonSelected(miniFont, selected);
    }

    /**
     * Get currently selected text color, defaults to black
     */
    int getColorSelected() {
        // Black is shown on the line as hint gray, so hint gray reads back as black; after
        // setColorSelected(Color.BLACK) this returns Color.BLACK. The cast needs the line's
        // background to be a ColorDrawable, which View.setBackgroundColor in setColorSelected(int)
        // gives it.
        int color = ((ColorDrawable) miniColorLine.getBackground()).getColor();
        return color == ContextCompat.getColor(activity, R.color.hintGray) ? Color.BLACK : color;
    }

    /**
     * 0 == no color
     */
    int getHighlightColorSelected() {
        int color = ((ColorDrawable) miniHighlightLine.getBackground()).getColor();
        // Uses the same hint-gray convention as the text color, but hint gray maps to transparent
        // here.
        return color == ContextCompat.getColor(activity, R.color.hintGray) ? Color.TRANSPARENT : color;
    }

    int getSizeSelected() {
        return miniSizeSelected;
    }

    String getFontSelected() {
        return miniFontSelected;
    }

    /**
     * Black is drawn as hint gray; every other color is drawn as is.
     */
    void setColorSelected(int color) {
        miniColorLine.setBackgroundColor(color == Color.BLACK
            ? ContextCompat.getColor(activity, R.color.hintGray) : color);
    }

    /**
     * 0 == no color
     */
    void setHighlightColorSelected(int color) {
        miniHighlightLine.setBackgroundColor(color == Color.TRANSPARENT
            ? ContextCompat.getColor(activity, R.color.hintGray) : color);
    }

    /**
     * Updates the stored size, the popup's marked item (as a digit string) and the number shown on
     * the icon. The adapter refresh redraws the marked entry. The size popup from setMiniViews
     * must already exist.
     */
    void setSizeSelected(int size) {
        miniSizeSelected = size;
        sizePopupWindow.getAdapter().setSelectedItem(String.valueOf(miniSizeSelected));
        sizePopupWindow.getAdapter().notifyDataSetChanged();
        miniSizeText.setText(String.valueOf(miniSizeSelected));
    }

    void setFontSelected(String font) {
        // Locale.US lowercasing turns a picked label like "Sans-serif" back into the fonts entry
        // "sans-serif", whatever the device locale's case rules are.
        miniFontSelected = font.toLowerCase(Locale.US);
        fontPopupWindow.getAdapter().setSelectedItem(miniFontSelected);
        fontPopupWindow.getAdapter().notifyDataSetChanged();
        // The icon previews the chosen face with a single "T".
        miniFontText.setText(StrUtils.fromHtml("<font face='" + miniFontSelected + "'>T</font>"));
    }

    void setBulletSelected(boolean selected) {
        setButtonSelected(miniBullet, selected);
    }

    private boolean isButtonSelected(View view) {
        return BUTTON_SELECTED.equals(view.getTag());
    }

    /**
     * The icon's background shows the state, and the parent's tag records it. isButtonSelected
     * reads only the tag, so every change must go through this method to keep the two in step.
     */
    private void setButtonSelected(View view, boolean selected) {
        view.setBackgroundResource(selected ? MINI_SELECTED_BG_RES : MINI_BG_RES);
        ((ViewGroup) view.getParent()).setTag(selected ? BUTTON_SELECTED : null);
    }

    @Override
    public void onClick(View view) {
        // The clicked view is the parent container, so this value is the state the button is
        // switching to: a button that is off turns on, and one that is on turns off.
        final boolean isButtonSelected = !isButtonSelected(view);

        switch (view.getId()) {

            // The toggle cases (list, bold, italic, underline and bullet) send an on or off event,
            // update the button and then pass the new state to the listener.
            case R.id.miniList:
                TrackUtils.sendEvent(isButtonSelected ? "format_list_click_on" : "format_list_click_off");
                setListSelected(isButtonSelected);
                listener.onListSelected(isButtonSelected);
                break;

            case R.id.miniBold:
                TrackUtils.sendEvent(isButtonSelected ? "format_bold_click_on" : "format_bold_click_off");
                setBoldSelected(isButtonSelected);
                listener.onBoldSelected(isButtonSelected);
                break;

            // Clear, left, center and right have no selected state; they only send an event and
            // call the listener.
            case R.id.miniClear:
                TrackUtils.sendEvent("format_cleared");
                listener.onClearSelected();
                break;

            case R.id.miniItalic:
                TrackUtils.sendEvent(isButtonSelected ? "format_italic_click_on" : "format_italic_click_off");
                setItalicSelected(isButtonSelected);
                listener.onItalicSelected(isButtonSelected);
                break;

            case R.id.miniUnderline:
                TrackUtils.sendEvent(isButtonSelected ? "format_underline_click_on" : "format_underline_click_off");
                setUnderlineSelected(isButtonSelected);
                listener.onUnderlineSelected(isButtonSelected);
                break;

            case R.id.miniBullet:
                TrackUtils.sendEvent(isButtonSelected ? "format_bullet_click_on" : "format_bullet_click_off");
                setBulletSelected(isButtonSelected);
                listener.onBulletSelected(isButtonSelected);
                break;

            case R.id.miniSize:
                // Before opening, this reapplies the text selection and closes an open color
                // picker with both color buttons turned off.
                updateTextSelection();

                // dismiss colorBarPicker
                if (colorBarPicker.isVisible()) {
                    setHighlightSelected(false);
                    setColorSelected(false);
                    colorBarPicker.hide();
                }

                // Opening highlights the size icon. Closing leaves the deselect to the popup's
                // dismiss listener, 150 ms later.
                if (isButtonSelected) {
                    sizePopupWindow.show();
                    setSizeSelected(true);
                }
                else {
                    sizePopupWindow.dismiss();
                }
                break;

            case R.id.miniFont:
                updateTextSelection();

                // dismiss colorBarPicker
                if (colorBarPicker.isVisible()) {
                    setHighlightSelected(false);
                    setColorSelected(false);
                    colorBarPicker.hide();
                }

                if (isButtonSelected) {
                    fontPopupWindow.show();
                    setFontSelected(true);
                }
                else {
                    fontPopupWindow.dismiss();
                }
                break;

            // Mode 1 of the shared picker is highlight and mode 3 is text color. A second tap on
            // the button for the open mode closes the picker.
            case R.id.miniHighlight:
                // If miniHighlight is already pressed, close it instead, if colormode is highlight (1).
                if (colorBarPicker.getVisibility() == View.VISIBLE && colorBarPicker.getColorType() == 1) {
                    colorBarPicker.hide();
                    setHighlightSelected(false);
                    break;
                }

                setHighlightSelected(true);

                // dismiss othe color bar picker, if it is open.
                if (colorBarPicker.getVisibility() == View.VISIBLE) {
                    // When the picker is open in text color mode, the color button is turned off
                    // before the picker is reopened in highlight mode.
                    colorBarPicker.hide();
                    if (colorBarPicker.getColorType() == 3)
                        setColorSelected(false);
                }
                // The callback puts the color on the highlight line, turns the highlight button
                // off and passes the color on; it does not hide the picker.
                colorBarPicker.show(1, new ColorBarPicker.OnColorPickedListener() {

                    @Override
                    public void onColorPicked(int color) {
                        TrackUtils.sendEvent("format_highlight_selected");
                        setHighlightColorSelected(color);
                        setHighlightSelected(false);
                        listener.onHighlightSelected(color);
                    }
                });
                break;

            case R.id.miniColor:

                // If miniColor is already pressed, close it instead, if colormode is set to textcolor (3).
                if (colorBarPicker.getVisibility() == View.VISIBLE && colorBarPicker.getColorType() == 3) {
                    colorBarPicker.hide();
                    setColorSelected(false);
                    break;
                }

                setColorSelected(true);

                // hide other color bar picker, if it is open.
                if (colorBarPicker.getVisibility() == View.VISIBLE) {
                    colorBarPicker.hide();
                    // If other color mode is highlight.
                    if (colorBarPicker.getColorType() == 1)
                        setHighlightSelected(false);
                }
                // Mirrors the highlight case: setColorSelected(color) paints the color line, and
                // setColorSelected(false) turns off the button.
                colorBarPicker.show(3, new ColorBarPicker.OnColorPickedListener() {

                    @Override
                    public void onColorPicked(int color) {
                        TrackUtils.sendEvent("format_color_selected");
                        setColorSelected(color);
                        setColorSelected(false);
                        listener.onColorSelected(color);
                    }
                });
                break;

            case R.id.miniLeft:
                TrackUtils.sendEvent("format_left");
                listener.onLeftSelected();
                break;

            case R.id.miniCenter:
                TrackUtils.sendEvent("format_center");
                listener.onCenterSelected();
                break;

            case R.id.miniRight:
                TrackUtils.sendEvent("format_right");
                listener.onRightSelected();
                break;
        }
    }

    // re-applies the current text selection by resetting it first
    private void updateTextSelection() {
        // Acts only when a range is selected; a bare cursor is left where it is.
        if (text.hasSelection()) {
            int start = text.getSelectionStart(), end = text.getSelectionEnd();
            text.setSelection(0);
            text.setSelection(start, end);
        }
    }

    /**
     * Each dismissal also runs that popup's dismiss listener, which clears its icon's highlight
     * 150 ms later.
     */
    void dismissFormatPopupWindows() {
        fontPopupWindow.dismiss();
        sizePopupWindow.dismiss();
    }

    /**
     * The check is needed because getParent returns a ViewParent, which may not be a View.
     */
    void disableListOption() {
        ViewParent viewParent = miniList.getParent();
        if (viewParent instanceof View) {
            ((View) viewParent).setVisibility(View.GONE);
            miniListSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Receives every choice made in the toolbar. Where the toolbar keeps state, that state is
     * updated before the call, and toggle callbacks receive the new on/off state.
     */
    interface OnFormatSelectedListener {

        void onListSelected(boolean isSelected);

        void onBoldSelected(boolean isSelected);

        void onItalicSelected(boolean isSelected);

        void onUnderlineSelected(boolean isSelected);

        void onBulletSelected(boolean isSelected);

        /**
         * Color is selected from the ColorPicker
         *
         * @param color - selected color
         */
        void onColorSelected(int color);

        /**
         * Color is selected from the highlighter
         *
         * @param color selected color
         */
        void onHighlightSelected(int color);

        /**
         * From the size popup this is an int from 1 to 4.
         */
        void onSizeSelected(int size);

        /**
         * From the font popup this is a lowercase family name taken from fonts.
         */
        void onFontSelected(String font);

        void onClearSelected();

        void onLeftSelected();

        void onCenterSelected();

        void onRightSelected();

    }

    /**
     * Receives the popup entry as displayed, styling included, so the caller must turn it back
     * into a plain value.
     */
    interface OnPopupWindowItemSelectedListener {

        void onPopupWindowItemSelected(CharSequence item);

    }

}
