/*
 * Renders a list of Item rows for an Android list view: each row shows the item's title and
 * description, plus a marker that is visible only for active items and tinted according to the
 * theme index held statically in MainActivity. The adapter keeps its own reference to the same
 * list it hands to ArrayAdapter, so getView reads rows from that list while the base class counts
 * them.
 */
package com.daldarix.fastdnschanger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daldarix.fastdnschanger.MainActivity;
import com.daldarix.fastdnschanger.R;
import com.daldarix.fastdnschanger.model.Item;

import java.util.ArrayList;

public class MyAdapter extends ArrayAdapter<Item> {

    private final Context context;
    private final ArrayList<Item> itemsArrayList;

    public MyAdapter(Context context, ArrayList<Item> itemsArrayList) {

        super(context, R.layout.list_item, itemsArrayList);

        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    /**
     * Holds the three child views of one row; here it is filled on every getView call and not
     * attached to the row.
     */
    private static class ViewHolder {
        TextView labelView;
        TextView valueView;
        View activeView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = new ViewHolder();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // A new row is inflated on every call and convertView is not used; passing false lets the
        // list view attach the row itself while parent still supplies layout parameters.
        View rowView = inflater.inflate(R.layout.list_item, parent, false);

        viewHolder.labelView = rowView.findViewById(R.id.label);
        viewHolder.valueView = rowView.findViewById(R.id.value);
        viewHolder.activeView = rowView.findViewById(R.id.active);

        viewHolder.labelView.setText(itemsArrayList.get(position).getTitle());
        viewHolder.valueView.setText(itemsArrayList.get(position).getDescription());
        if (itemsArrayList.get(position).isActive()) {
            viewHolder.activeView.setVisibility(View.VISIBLE);
            // Only theme indexes 1 to 3 set a drawable; any other value leaves the marker with the
            // background from the layout.
            switch (MainActivity.currentThemeIndex) {
                case 1:
                    viewHolder.activeView.setBackgroundResource(R.drawable.circle_theme_1);
                    break;
                case 2:
                    viewHolder.activeView.setBackgroundResource(R.drawable.circle_theme_2);
                    break;
                case 3:
                    viewHolder.activeView.setBackgroundResource(R.drawable.circle_theme_3);
                    break;
            }
        } else viewHolder.activeView.setVisibility(View.INVISIBLE);

        return rowView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }



}
