/*
 * Feeds a ListView with bookmark rows from a caller-supplied list of List objects. Each row shows
 * the entry's name and about text, and in day mode colors them by the premium flag. Each row has
 * an icon that calls back into the Bookmarks activity's edit dialog. The night-mode setting is
 * read once, when the adapter is built, and decides both the row layout and whether colors are
 * set.
 */
package com.nortania.fap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BookListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    /**
     * This is the same list instance the caller passes in, not a copy; the caller changes it and
     * then calls notifyDataSetChanged to refresh the rows.
     */
    ArrayList<List> objects;

    // Shared Preferences
    SharedPreferences sp;

    /**
     * Assigned only in the constructor, so changing the preference later does not affect an
     * adapter that already exists.
     */
    Boolean night_mode;

    BookListAdapter(Context context, ArrayList<List> lists) {
        ctx = context;
        objects = lists;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Preferences
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        night_mode = sp.getBoolean("night_mode", false);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift whenever an earlier row is removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view

        View view = convertView;
        // A recycled row is reused as is; because night_mode cannot change within one adapter, the
        // row already has the right layout.
        if (view == null) {
            if (night_mode) {
                view = lInflater.inflate(R.layout.bookmark_darkitem, parent, false);
            } else {
                view = lInflater.inflate(R.layout.bookmark_item, parent, false);
            }
        }

        List Item = getDocument(position);

        // заполняем View в пункте списка данными закладки
        ((TextView) view.findViewById(R.id.text2)).setText(Item.name);
        ((TextView) view.findViewById(R.id.text1)).setText(Item.about);
        // Ещё и цвет
        if (!night_mode) {
            // Both the premium and the non-premium branch set a color, so a recycled row never
            // keeps the color of the bookmark it showed before; in night mode the colors are left
            // untouched.
            if (Item.premium) {
                ((TextView) view.findViewById(R.id.text1)).setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                ((TextView) view.findViewById(R.id.text2)).setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
            } else {
                ((TextView) view.findViewById(R.id.text1)).setTextColor(ctx.getResources().getColor(R.color.colorText));
                ((TextView) view.findViewById(R.id.text2)).setTextColor(ctx.getResources().getColor(R.color.colorText));
            }
        }

        ImageView EditBook = (ImageView) view.findViewById(R.id.delete_bookmark);
        // The listener is replaced on every bind, so it always holds the current position. The
        // cast requires the adapter's context to be a Bookmarks activity, otherwise the click
        // throws ClassCastException.
        EditBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Bookmarks) ctx).ShowEditBookDialog(position);
            }
        });

        return view;
    }

    // документ по позиции
    List getDocument(int position) {
        return ((List) getItem(position));
    }


}
