/*
 * Supplies dropdown rows for a list of DropDownItem entries. Each row shows the item label, plus a
 * decision text and a check image that are shown or hidden by the item's showDecision and checked
 * flags. Row views are inflated once and reused, with a ViewHolder stored in each view's tag
 * caching the looked-up child views and the item's flags.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaren.mcomet2.R;

import java.util.ArrayList;
import java.util.List;

public class DropDownAdapter extends ArrayAdapter<DropDownItem> {

    /**
     * Holds the same list passed to the superclass constructor; getItem and getCount read it
     * directly.
     */
    private List<DropDownItem> items = new ArrayList<DropDownItem>();

    public DropDownAdapter(Context context, int textViewResourceId, List<DropDownItem> objects) {
        super(context, textViewResourceId, objects);

        // set elements
        this.items = objects;
    }

    @Override
    public DropDownItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // a non-null convertView is a recycled row whose contents only need updating
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so no parent is used to build the row root's layout
            // params here.
            convertView = inflater.inflate(R.layout.list_row_dropdown, null);

            // well set up the ViewHolder
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.itemText = (TextView) convertView.findViewById(R.id.dropdown_item);
            viewHolder.decisionText = (TextView) convertView.findViewById(R.id.dropdown_decision);
            viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.dropdown_checkbox);
            // Flags are copied from the item so the display code below reads them from the holder.
            viewHolder.checked = items.get(position).checked;
            viewHolder.showDecision = items.get(position).showDecision;
            // store the holder with the view.
            convertView.setTag(viewHolder);

        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A recycled row may have shown another item, so its flags are recopied from the
            // current position before use.
            holder.checked=items.get(position).checked;
            holder.showDecision=items.get(position).showDecision;
        }

        // Both branches leave a holder in the tag, so the display code below is shared.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.itemText.setText(getItem(position).label);
        // GONE removes the decision text from layout rather than leaving an empty gap.
        if (holder.showDecision) {
            holder.decisionText.setVisibility(View.VISIBLE);
        } else {
            holder.decisionText.setVisibility(View.GONE);
        }
        if (holder.checked) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    public static class ViewHolder {
        public TextView itemText;
        public TextView decisionText;
        public boolean checked;
        public boolean showDecision;
        public ImageView checkBox;

    }

}
