package com.jalvitix.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;

import java.util.List;
import java.util.Locale;

/**
 * Feeds a list of text items to a popup list and draws a check beside the item that equals the
 * selected one, ignoring case. The caller sets that item with setSelectedItem and can ask
 * getSelectedPos for its index. ViewHolder objects cached in the row tags spare recycled rows from
 * repeating view lookups.
 */
public class PopupWindowAdapter extends BaseAdapter {

    private Context context;
    private CharSequence selectedItem;
    private List<CharSequence> list;

    PopupWindowAdapter(Context context, List<CharSequence> list){
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CharSequence getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        ViewHolder vh;
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent ignores the root layout's parameters. The text and
            // check colours are applied once here, since recycled rows keep them.
            convertView = inflater.inflate(R.layout.popup_window_item, null);

            vh = new ViewHolder();
            vh.text = convertView.findViewById(R.id.text);
            vh.check = convertView.findViewById(R.id.check);
            @ColorInt int color = ContextCompat.getColor(context, ThemeUtils.getTextColorRes());
            vh.text.setTextColor(color);
            vh.check.setColorFilter(color);

            convertView.setTag(vh);
        } else vh = (ViewHolder) convertView.getTag();

        CharSequence item = list.get(position);
        vh.text.setText(item);
        // Mark the selected item with a check
        vh.check.setVisibility(areEquals(item, selectedItem) ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView check;
    }

    /**
     * Case-insensitive comparison of two items
     */
    private boolean areEquals(CharSequence first, CharSequence second){
        // Locale.US keeps the lower-casing independent of the device language.
        return first.toString().toLowerCase(Locale.US).equals(second.toString().toLowerCase(Locale.US));
    }

    void setSelectedItem(CharSequence selectedItem){
        this.selectedItem = selectedItem;
    }

    /**
     * Position of the selected item, or 0 if none matches
     */
    int getSelectedPos(){
        // A match on the first item and no match at all both return 0. For example, the list
        // ["Red","Blue"] with "blue" selected gives 1.
        for (int i=0; i<list.size(); i++){
            if (areEquals(list.get(i), selectedItem)) return i;
        }
        return 0;
    }
}
