/*
 * Shows EmailItem rows in a list view, each with a name, a bracketed type, an address and a check
 * mark that is visible only when the item is checked. Each row is inflated once and then reused
 * through a holder stored as the view's tag. Every bind rereads the item, so a recycled row never
 * keeps another item's mark.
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

public class EmailListAdapter extends ArrayAdapter<EmailItem> {
    private List<EmailItem> items = new ArrayList<EmailItem>();

    public EmailListAdapter(Context context, int textViewResourceId, List<EmailItem> items) {
        super(context, textViewResourceId, items);
        // getItem and getCount read this list directly instead of going through the superclass.
        this.items = items;
    }

    public EmailItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        EmailRowHolder holder;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_row_email, null);

            holder = new EmailRowHolder();
            holder.nameView = (TextView) v.findViewById(R.id.email_name);
            holder.typeView = (TextView) v.findViewById(R.id.email_type);
            holder.addressView = (TextView) v.findViewById(R.id.email_address);
            holder.checkBox = (ImageView) v.findViewById(R.id.email_checkbox);

            holder.selected = items.get(position).checked;

            v.setTag(holder);
        } else {
            holder = (EmailRowHolder) v.getTag();
            // Refreshed here too because a recycled row may have shown a different item.
            holder.selected = items.get(position).checked;
        }

        holder.nameView.setText(getItem(position).name);
        holder.typeView.setText("(" + getItem(position).type + ")");
        holder.addressView.setText(getItem(position).key);

        // The mark is set to GONE rather than hidden, so an unchecked row gives its space to the
        // other views.
        if (holder.selected)
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.GONE);

        return v;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    public static class EmailRowHolder {
        public TextView nameView, typeView, addressView;
        public ImageView checkBox;
        public boolean selected;
    }
}
