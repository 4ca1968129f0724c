package com.bridarix.smartreminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each task's title. The adapter keeps the list it was given as values, so a tab can
 * refill values in place and call notifyDataSetChanged.
 */
public class BaseTabArrayAdapter extends ArrayAdapter<TaskObject> {
    public ArrayList<TaskObject> values;

    public BaseTabArrayAdapter(Context context, ArrayList<TaskObject> values) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        ((TextView) v.findViewById(android.R.id.text1)).setText(values.get(position).title);

        return v;
    }
}
