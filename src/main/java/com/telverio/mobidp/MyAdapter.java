/*
 * Shows plan records, each a map of string fields, as rows of a list, and opens the DisView screen
 * with one record's fields when that row's button is tapped. getView builds a row for a position,
 * fills its text views and button from the map at that position, applies one font to all of them,
 * and attaches the click handler. The list it reads is the one passed to the constructor, which
 * the superclass also holds, so the caller and the adapter share it.
 */
package com.telverio.mobidp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    /**
     * Read by position in getView and again in the click handler, so it must still hold the record
     * for a row when that row's button is tapped.
     */
    private ArrayList<HashMap<String, String>> value;
    /**
     * Map keys read from each record; they must match the keys the list's producer stores,
     * otherwise get returns null and the view shows no text.
     */
    private static final String TAG_SPEED = "speed";
    private static final String TAG_NAME = "name";
    private static final String TAG_DATA_VOL = "data_vol";
    private static final String TAG_SUBS_FEE = "subs_fee";
    private static final String TAG_USAGE_VAL = "usage_val";
    private static final String TAG_SUBS_CODE = "subs_code";


    public MyAdapter(Context context, ArrayList<HashMap<String, String>> value) {
        super(context, R.layout.list_item, value);
        this.context = context;
        this.value = value;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the ListView can attach the row itself; convertView is not
        // reused, so each call inflates a new row.
        View rowView = inflater.inflate(R.layout.list_item, parent, false);
        // The font is loaded from assets on each call, once for every row built.
        Typeface tf=Typeface.createFromAsset(context.getAssets(),"Comfortaa.ttf");
        TextView sp = (TextView) rowView.findViewById(R.id.lspeed);
        TextView nm = (TextView) rowView.findViewById(R.id.lname);
        TextView dv = (TextView) rowView.findViewById(R.id.ldata_vol);
        TextView sf = (TextView) rowView.findViewById(R.id.lsubs_fee);
        TextView uv = (TextView) rowView.findViewById(R.id.lusage_val);
        Button sc = (Button) rowView.findViewById(R.id.lsubs_code);
        sp.setText(value.get(position).get(TAG_SPEED));
        // A record with a name shows the name and hides the speed field; a record without one
        // keeps speed shown and name at its layout visibility.
        if (value.get(position).get(TAG_NAME)!=null) {
            nm.setVisibility(View.VISIBLE);
            sp.setVisibility(View.GONE);
            nm.setText(value.get(position).get(TAG_NAME));
        }
        dv.setText(value.get(position).get(TAG_DATA_VOL));
        sf.setText(value.get(position).get(TAG_SUBS_FEE));
        uv.setText(value.get(position).get(TAG_USAGE_VAL));
        sc.setText(value.get(position).get(TAG_SUBS_CODE));
        sp.setTypeface(tf);
        nm.setTypeface(tf);
        dv.setTypeface(tf);
        sf.setTypeface(tf);
        uv.setTypeface(tf);
        sc.setTypeface(tf);
        // The handler reads the record again at click time through the captured position, so it
        // sends what the list holds at that index then.
        sc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra keys are the same strings as the TAG constants, so DisView reads them
                // under those names.
                Intent intent = new Intent(parent.getContext(), DisView.class);
                intent.putExtra("speed", value.get(position).get(TAG_SPEED));
                intent.putExtra("data_vol", value.get(position).get(TAG_DATA_VOL));
                intent.putExtra("subs_fee", value.get(position).get(TAG_SUBS_FEE));
                intent.putExtra("usage_val", value.get(position).get(TAG_USAGE_VAL));
                intent.putExtra("subs_code", value.get(position).get(TAG_SUBS_CODE));
                parent.getContext().startActivity(intent);

            }
        });
        return rowView;
    }
}
