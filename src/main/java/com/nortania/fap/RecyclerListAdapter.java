/*
 * Binds DocOrderItem entries to check-box rows of a RecyclerView that the user reorders by
 * dragging, reporting each row's check state to SettingsActivity as item visibility. The list
 * passed to the constructor is kept by reference and reordered in place, so the caller sees the
 * new order directly. Dark mode is supplied by the caller and picks both the row layout and the
 * default text color.
 */
package com.nortania.fap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class RecyclerListAdapter extends RecyclerView.Adapter<ItemViewHolder> implements ItemTouchHelperAdapter {

    ArrayList<DocOrderItem> items;
    Context mContext;
    SharedPreferences sp;
    boolean DarkMode;

    public RecyclerListAdapter(Context context, ArrayList<DocOrderItem> documents, boolean DarkMode) {
        items = documents;
        mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.DarkMode = DarkMode;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = DarkMode ? R.layout.recycler_item_dark : R.layout.recycler_item;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.textView.setText(items.get(position).name);

        // The tag holds the bound item, which stays with its row when rows are moved.
        holder.textView.setTag(items.get(position));

        // Set both ways so a recycled holder never keeps the previous row's check; setChecked does
        // not fire the click listener, so binding reports nothing to SettingsActivity.
        if (items.get(position).visible)
            holder.textView.setChecked(true);
        else
            holder.textView.setChecked(false);

        if (!items.get(position).actual) {
            // The text was reset from the name just above, so the suffix never stacks; not in
            // force is checked first, so an item that is also premium shows only this suffix.
            holder.textView.setText(holder.textView.getText()+" - (документ утратил силу)");

            holder.textView.setTextColor(mContext.getResources().getColor(R.color.colorExtraText));
        } else if (items.get(position).premium) {
            holder.textView.setText(holder.textView.getText()+" - (доступен в премиум версии)");

            holder.textView.setTextColor(mContext.getResources().getColor(R.color.colorExtraText));
        } else {
            if (DarkMode)
                holder.textView.setTextColor(mContext.getResources().getColor(R.color.colorBackground));
            else
                holder.textView.setTextColor(mContext.getResources().getColor(R.color.colorText));
        }

        // Each bind replaces the listener of a recycled holder, and the item is read from the
        // view's tag at click time instead of from this position.
        holder.textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // SettingsActivity is notified before the item's flag changes. mContext must be a
                // SettingsActivity, or this cast throws. It is given the item's position from before
                // any move.
                boolean checked = (((CheckBox) v).isChecked());
                DocOrderItem item = (DocOrderItem) v.getTag();
                ((SettingsActivity) mContext).onItemChecked(item.pos, checked);

                item.visible = checked;

            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes and notifies with the same position so the view drops the matching row.
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift the rows in between by one: moving 1 to 3 swaps 1 with 2, then 2
        // with 3, leaving the moved item at 3 and the former items 2 and 3 at 1 and 2, which is
        // what notifyItemMoved(1, 3) describes.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }
}
