/*
 * Builds search-result rows showing a document's name and its description followed by a
 * match-count line. The layout and colors are picked by a night-mode flag read once from the
 * default shared preferences at construction. getItem yields null for an empty list, and getView
 * then returns the row unfilled.
 */
package com.nortania.fap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<SearchList> objects;

    SharedPreferences sp;

    boolean night_mode;

    SearchListAdapter(Context context, ArrayList<SearchList> array) {
        this.ctx = context;
        this.objects = array;
        this.lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        night_mode = sp.getBoolean("night_mode", false);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        // Only an empty list is guarded; with items present, an out-of-range position still throws
        // IndexOutOfBoundsException.
        return objects.size() > 0 ? objects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            //Check what mode used
            if (night_mode) {
                view = lInflater.inflate(R.layout.item_searchlist_dark, parent, false);
            } else {
                view = lInflater.inflate(R.layout.item_searchlist, parent, false);
            }
        }

        SearchList document = getDocument(position);

        // On null, the inflated or recycled view is returned as it is, so a recycled row keeps the
        // text and colors it last showed.
        if (document!=null) {
            TextView viewName = ((TextView) view.findViewById(R.id.text1));
            TextView viewAbout = ((TextView) view.findViewById(R.id.text2));

            viewName.setText(document.name);

            String text = document.about;
            // Adds a second line with the count, so count 3 gives the description, a newline, then
            // the label and 3.
            text += "\nСовпадений: "+document.count;
            viewAbout.setText(text);

            // Set on every bind so the description never shows in bold.
            viewAbout.setTypeface(null, Typeface.NORMAL);

            // ставим цвет слов в режиме day/night mode

            if (!night_mode) {
                //day mode
                viewName.setTextColor(ctx.getResources().getColor(R.color.colorText));
                viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorText));
            } else {
                //night mode
                viewName.setTextColor(ctx.getResources().getColor(R.color.colorBackground));
                viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorBackground));
            }

        }
        return view;
    }

    // документ по позиции
    SearchList getDocument(int position) {
        return ((SearchList) getItem(position));
    }
}
