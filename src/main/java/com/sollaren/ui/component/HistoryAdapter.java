/*
 * Lists Confirmation records as history rows, where reserved picks a plain row (0) or a row headed
 * by a date (1). Each row shows an icon chosen by type, the title, the added time and the sent
 * time. Both times are shifted by the calendar skew before local formatting. A record that has not
 * been sent shows a placeholder time and a coloured dot instead.
 */
package com.sollaren.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.store.Confirmation;

import com.sollaren.mcomet2.R;
import com.sollaren.util.Utils;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<Confirmation> {
    private List<Confirmation> items;
    private LayoutInflater inflater;

    public HistoryAdapter(Context context, int textViewResourceId, List<Confirmation> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Confirmation getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // reserved doubles as the view type, so it must be 0 or 1 to stay inside the two types
        // declared below.
        return items.get(pos).reserved;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Confirmation conf = getItem(position);

        View v = convertView;

        // A new row is inflated on every call for reserved 0 or 1, so convertView is kept only for
        // other values.
        switch (conf.reserved) {
            case 0:
                v = inflater.inflate(R.layout.history_row, null);
                break;

            case 1:
                v = inflater.inflate(R.layout.history_row_header, null);
                break;
        }

        // Both layouts are searched with the same ids, and dateText is used only for header rows.
        TextView dateText = (TextView) v.findViewById(R.id.history_header_text);
        ImageView image = (ImageView) v.findViewById(R.id.history_image);
        TextView text = (TextView) v.findViewById(R.id.history_start);
        TextView title = (TextView) v.findViewById(R.id.history_title);
        TextView recipient = (TextView) v.findViewById(R.id.history_send);

        // Types 0 to 7 each pick an icon; any other type leaves whatever image the layout
        // supplies.
        switch (conf.type) {
            case 0:
                image.setImageResource(R.drawable.icon_panic);
                break;
            case 1:
                image.setImageResource(R.drawable.icon_timeclock);
                break;
            case 2:
                image.setImageResource(R.drawable.icon_orders);
                break;
            case 3:
                image.setImageResource(R.drawable.icon_forms);
                break;
            case 4:
                image.setImageResource(R.drawable.icon_status);
                break;
            case 5:
                image.setImageResource(R.drawable.icon_landmarks);
                break;
            case 6:
                image.setImageResource(R.drawable.icon_supervisortimeentry);
                break;
            case 7:
                image.setImageResource(R.drawable.icon_timepunch);
                break;
        }

        if (conf.reserved == 1) {
            StringBuffer day = new StringBuffer(String.valueOf(conf.calendarDay));

            // yyyyMMdd -> MM/dd/yyyy
            if (day.length() > 7) {
                day = new StringBuffer(day.substring(4, 6) + "/" + day.substring(6, 8) + "/" + day.substring(0, 4));
                dateText.setText(day);
            }
        }

        title.setText(conf.title);
        text.setText("Added: " + Utils.formatDateTimeLocal(conf.startTime + Utils.getCalendarSkewSeconds()) + " ");

        // A positive sentTime counts as sent. Otherwise -1 gets a red dot, and any other value,
        // such as 0, gets a yellow one.
        if (conf.sentTime > 0)
            recipient.setText("Sent: " + Utils.formatDateTimeLocal(conf.sentTime + Utils.getCalendarSkewSeconds()) + " ");
        else {
            recipient.setText("Sent: --:-- ");
            ImageView dot = (ImageView) v.findViewById(R.id.historyDot);
            dot.setImageResource(conf.sentTime == -1 ? R.drawable.icon_red_dot : R.drawable.icon_yellow_dot);
        }

        return v;
    }
}
