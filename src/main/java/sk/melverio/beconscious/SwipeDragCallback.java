/*
 * Adapts RecyclerView's ItemTouchHelper to the ItemMoveListener interface and the
 * ItemTouchViewHolder interface. Swipes and moves are passed to the listener by adapter position,
 * while selection and release of a row are passed to the view holder itself. Only horizontal
 * swipes are declared, in both directions.
 */
package sk.melverio.beconscious;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDragCallback extends ItemTouchHelper.Callback {
    /**
     * trieda je callback pre reyclerview, pre urcene ucely
     */
    private final ItemMoveListener listener;

    @SuppressWarnings({"WeakerAccess"})
    public SwipeDragCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Every view holder must implement ItemTouchViewHolder, because the cast here and the one
        // in clearView would otherwise throw.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
        itemViewHolder.onItemCleared();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping is turned off whenever the listener is a SignalListAdapter, even though
        // getMovementFlags declares swipe directions.
        return (!(listener instanceof SignalListAdapter));
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // With zero drag flags, ItemTouchHelper starts no drag for a row, even though long-press
        // drag is enabled.
        final int dragFlags = 0;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the move was applied.
        return true;
    }
}
