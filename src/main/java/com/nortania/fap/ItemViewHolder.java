/*
 * Holds one RecyclerView row with its CheckBox looked up once, so binding never searches the row's
 * views again.
 */
package com.nortania.fap;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final CheckBox textView;

    public ItemViewHolder(View itemView) {
        super(itemView);
        textView = (CheckBox) itemView.findViewById(R.id.recycler_doc);
    }
}
