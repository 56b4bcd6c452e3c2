/*
 * Callbacks through which touch gestures reorder or remove adapter items by position.
 */
package com.nortania.fap;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
