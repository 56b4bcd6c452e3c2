/*
 * Shows one checkbox per document for choosing which documents a search covers. Each click flips
 * that item's chosen flag in the shared list. It then saves the indices of all chosen items to
 * default preferences as a dash-joined string under docsToSearchArray, and restyles the filter
 * button the caller passed in. The night-mode flag also comes from the caller and picks both the
 * row layouts and the border drawables.
 */
package com.nortania.fap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ChooseDocsForSearchAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    /**
     * Shared with the caller, not copied; the indices of this list are the values written to
     * preferences.
     */
    ArrayList<ChooseDocsSearchItem> objects;

    // Search preferences
    SharedPreferences sp;

    // Night mode
    boolean night_mode;

    // Filter image
    LinearLayout filterImage;

    ChooseDocsForSearchAdapter(Context context, ArrayList<ChooseDocsSearchItem> p, LinearLayout filter_image, boolean night_mode) {
        ctx = context;
        objects = p;
        filterImage = filter_image;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Search preferences
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Night mode
        this.night_mode = night_mode;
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            if (night_mode) {
                v = lInflater.inflate(R.layout.choose_doc_search_item_dark, parent, false);
            } else {
                v = lInflater.inflate(R.layout.choose_doc_search_item, parent, false);
            }
        }

        CheckBox nameOfDocument = ((CheckBox) v.findViewById(R.id.choose_doc_search_text));
        nameOfDocument.setText(objects.get(position).name);
        // The checked state is reset from the item on every bind, so a recycled checkbox never
        // shows another row's state.
        nameOfDocument.setChecked(objects.get(position).chosen);
        // The listener is replaced on every bind, so it always refers to the current position.
        nameOfDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Изменяем статус нового предмета на противоположный
                ChooseDocsSearchItem newItem = objects.get(position);
                // The item is changed in place. Removing it and adding it back at position leaves
                // the list order unchanged.
                newItem.chosen = !newItem.chosen;

                // Помещаем его обратно
                objects.remove(position);
                objects.add(position, newItem);

                // Сохраняем список выбранных документов
                String FilteredDocuments = "";
                // Builds the chosen indices joined by dashes. With items 0 and 2 chosen out of
                // three, the loop builds "0-2-" and the trim below gives "0-2"; with nothing
                // chosen the string stays empty.
                for (int i = 0; i < objects.size(); i++) {
                    if (objects.get(i).chosen) FilteredDocuments += i + "-";
                }
                // Any non-empty result ends in a dash and is at least two characters long, so this
                // removes exactly that trailing dash; for example "0-" becomes "0".
                if (FilteredDocuments.length() > 1) {
                    FilteredDocuments = FilteredDocuments.substring(0, FilteredDocuments.length() - 1);
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("docsToSearchArray", FilteredDocuments);
                // apply writes to disk in the background, but reads from the same preferences see
                // the new value at once.
                editor.apply();

                boolean hasAny = false;
                for (int i = 0; i < objects.size(); i++) { // Проверяем на пустоту
                    if (objects.get(i).chosen) {
                        hasAny = true;
                        break;
                    }
                }
                // hasAll is checked only when something is chosen; with nothing chosen it stays
                // true, and !hasAny already decides the result.
                boolean hasAll = true;
                if (hasAny) { // проверяем на полноту
                    for (int i = 0; i < objects.size(); i++) {
                        if (!objects.get(i).chosen) {
                            hasAll = false;
                            break;
                        }
                    }
                }

                // Подсвечиваем кнопку фильтра, только если выбраны
                // некоторые, но не все документы.

                boolean isAbleToShow = !hasAny || hasAll;
                // With three documents and one chosen, hasAny is true and hasAll is false, so
                // isAbleToShow is false and the highlighted border is used.
                filterImage.setBackground(ctx.getResources().getDrawable(
                        isAbleToShow ?
                                (night_mode ? R.drawable.search_settings_item_border_dark : R.drawable.search_settings_item_border)
                                : (night_mode ? R.drawable.search_settings_item_border_highlighted_dark : R.drawable.search_settings_item_border_highlighted)
                ));
            }
        });

        return v;
    }
}
