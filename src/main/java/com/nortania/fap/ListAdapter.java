/*
 * Builds list rows for List items, choosing the layout and text colors by a night-mode flag read
 * once from the default shared preferences at construction. A loading item shows its name and a
 * bold placeholder with a visible progress bar. Otherwise the description, normal typeface and
 * hidden bar are restored, so a recycled row drops the loading look. Items not in force get a
 * notice appended, naming the replacement document when replaceDoc is not -1. Colors go by
 * favorite first, then premium, then not in force, then the day or night default, and a loading
 * description keeps its loading color.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<List> objects;

    SharedPreferences sp;

    boolean night_mode;

    ListAdapter(Context context, ArrayList<List> array) {
        this.ctx = context;
        this.objects = array;
        this.lInflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this.ctx);
        // A missing key defaults to false, so rows use the day layout and colors until night mode
        // is saved.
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
        // The position doubles as the id, so ids do not follow an item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // night_mode is fixed per adapter, so a recycled view from this adapter already has the
        // layout this branch would inflate.
        if (view == null) {
            //Check what mode used
            if (night_mode) {
                view = lInflater.inflate(R.layout.itemdocuments_dark, parent, false);
            } else {
                view = lInflater.inflate(R.layout.itemdocuments, parent, false);
            }
        }

        List document = getDocument(position);

        TextView viewName = ((TextView) view.findViewById(R.id.text1));
        TextView viewAbout = ((TextView) view.findViewById(R.id.text2));
        ProgressBar viewProgressBar = ((ProgressBar) view.findViewById(R.id.item_loading_icon));

        //Is document loading
        if (document.loading)
        {
            viewName.setText(document.name);
            viewName.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
            viewAbout.setText("Обновление документа...");
            viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorLoadingText));
            viewAbout.setTypeface(null, Typeface.BOLD);
            viewProgressBar.setVisibility(View.VISIBLE);
        }
        else{
            viewName.setText(document.name);
            viewAbout.setText(document.about);
            viewAbout.setTypeface(null, Typeface.NORMAL);
            viewProgressBar.setVisibility(View.GONE);
        }

        //Is document actual
        if (!document.actual)
        {
            // Starts from whatever the description now shows, so for an item that is both loading
            // and not in force the notice follows the loading placeholder instead of the
            // description.
            String doc_about = viewAbout.getText().toString();
            doc_about += "\n\nДокумент утратил силу";

            // -1 means no replacement; any other value is passed to
            // MainActivity.GetJsonObjectFromHeaders, whose short_name goes into the notice.
            if (document.replaceDoc!=-1) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = MainActivity.GetJsonObjectFromHeaders(document.replaceDoc);
                    // The right side is built before doc_about is reassigned, so if getString
                    // throws JSONException the whole replacement clause is dropped and the row
                    // keeps the base notice.
                    doc_about += ". Вместо него \"" + jsonObject.getString("short_name") + "\".";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            viewAbout.setText(doc_about);
        }

        // ставим цвет слов в режиме day/night mode
        if (!night_mode) {
            //favorite
            if (document.fav){
                viewName.setTextColor(ctx.getResources().getColor(R.color.colorFavItem));
                // While loading, the description keeps colorLoadingText, so every branch below
                // recolors it only for items that are not loading.
                if (!document.loading)viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorFavItem));
            }
            else {
                // premium
                //is document premium?
                if (document.premium) {
                    viewName.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                    if (!document.loading)
                        viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));

                } else {
                    //is document actual
                    if (!document.actual) {
                        viewName.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                        if (!document.loading)
                            viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                    } else {
                        // In day mode a loading item of this kind keeps the name color set in the
                        // loading branch, whereas the night-mode branch recolors the name.
                        if (!document.loading) {
                            viewName.setTextColor(ctx.getResources().getColor(R.color.colorText));
                            viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorText));
                        }
                    }
                }
            }
        } else {
            //night mode
            //favorite
            if (document.fav){
                viewName.setTextColor(ctx.getResources().getColor(R.color.colorFavItemDark));
                if (!document.loading)viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorFavItemDark));
            }
            else {
                //premium
                if (document.premium) {
                    viewName.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                    if (!document.loading)viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                } else {
                    //actual
                    if (!document.actual) {
                        viewName.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                        if (!document.loading) viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorExtraText));
                    } else {
                        viewName.setTextColor(ctx.getResources().getColor(R.color.colorBackground));
                        if (!document.loading) viewAbout.setTextColor(ctx.getResources().getColor(R.color.colorBackground));
                    }
                }
            }
        }

        return view;
    }

    // документ по позиции
    List getDocument(int position) {
        return ((List) getItem(position));
    }
}
