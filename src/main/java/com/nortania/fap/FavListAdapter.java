/*
 * Feeds a list view with rows built from FavList items, each showing a name and a description. The
 * day/night flag is read once from the default shared preferences at construction and picks both
 * the row layout and the text colors. getView inflates a row only when the list view supplies no
 * recycled one. It then sets the text and both colors on every call, so a reused row keeps nothing
 * from its previous item. Items not in force get a notice appended to the description and, like
 * premium items, are drawn in the extra-text color.
 */
package com.nortania.fap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FavListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Held by reference, not copied: getCount and getView read the caller's list each time they
     * run.
     */
    ArrayList<FavList> objects;

    SharedPreferences sp;

    /**
     * Fixed for the adapter's lifetime; a change to the preference only takes effect in a newly
     * created adapter.
     */
    boolean night_mode;

    FavListAdapter(Context context, ArrayList<FavList> array) {
        this.ctx = context;
        this.objects = array;
        this.lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        // A missing key defaults to false, so day mode is used until night mode has been saved.
        night_mode = sp.getBoolean("night_mode", false);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item if the list's order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // Since night_mode never changes, a recycled view from this adapter already has the layout
        // this branch would inflate.
        if (view == null) {
            //Check what mode used
            if (night_mode) {
                view = lInflater.inflate(R.layout.itemdocuments_dark, parent, false);
            } else {
                view = lInflater.inflate(R.layout.itemdocuments, parent, false);
            }
        }

        // An out-of-range position throws IndexOutOfBoundsException from the ArrayList lookup.
        FavList document = getDocument(position);

        TextView viewText1 = ((TextView) view.findViewById(R.id.text1));
        viewText1.setText(document.name);

        TextView viewText2 = ((TextView) view.findViewById(R.id.text2));
        viewText2.setText(document.about);

        //Is document actual
        if (!document.actual)
        {
            // Reads back the text just set from document.about, so the notice is appended once per
            // bind and never stacks on a reused row.
            String doc_about = ((TextView) view.findViewById(R.id.text2)).getText().toString();
            doc_about += "\n\nДокумент утратил силу";
            ((TextView) view.findViewById(R.id.text2)).setText(doc_about);
        }

        // ставим цвет слов в режиме day/night mode
        if (!night_mode) {
            // premium
            //is document premium?
            if (document.premium){
                ((TextView) view.findViewById(R.id.text1))
                        .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                ((TextView) view.findViewById(R.id.text2))
                        .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
            } else {
                //is document actual
                if (!document.actual)
                {
                    ((TextView) view.findViewById(R.id.text1))
                            .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                    ((TextView) view.findViewById(R.id.text2))
                            .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                }
                else
                    {
                        ((TextView) view.findViewById(R.id.text1))
                                .setTextColor(ctx.getResources().getColor(R.color.colorText));
                        ((TextView) view.findViewById(R.id.text2))
                                .setTextColor(ctx.getResources().getColor(R.color.colorText));
                    }
            }
        } else {
            //night mode
            if (document.premium){
                ((TextView) view.findViewById(R.id.text1))
                        .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                ((TextView) view.findViewById(R.id.text2))
                        .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
            } else {
                //is document actual
                if (!document.actual)
                {
                    ((TextView) view.findViewById(R.id.text1))
                            .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                    ((TextView) view.findViewById(R.id.text2))
                            .setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                }
                else
                    {
                        ((TextView) view.findViewById(R.id.text1))
                                .setTextColor(ctx.getResources().getColor(R.color.colorBackground));
                        ((TextView) view.findViewById(R.id.text2))
                                .setTextColor(ctx.getResources().getColor(R.color.colorBackground));
                    }
            }
        }
        // Premium is checked before actuality, so a premium item that is not in force takes the
        // premium branch; both give the extra-text color, and only an in-force, non-premium item
        // gets colorText by day or colorBackground by night.
        return view;
    }

    // документ по позиции
    FavList getDocument(int position) {
        return ((FavList) getItem(position));
    }
}
