/*
 * Feeds a RecyclerView from a SortedList with one header row at position 0 ahead of all list
 * items. View creation, view types and binding are all handed to a ChartRowBinder, and item
 * positions are shifted down by one before they reach it.
 */
package sk.melverio.beconscious;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class PagedAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ChartRowBinder<T> binder;
    private androidx.recyclerview.widget.SortedList<T> pagedList = null;

    public PagedAdapter(ChartRowBinder<T> binder) {
        this.binder = binder;
    }

    @Override
    public int getItemCount() {
        // With no list submitted the count is 0, so even the header is not shown; a list of 3
        // items gives 4 rows.
        return pagedList == null ? 0 : pagedList.size() + 1; // +1 for header
    }

    public void submitList(androidx.recyclerview.widget.SortedList<T> list){
        this.pagedList = list;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return binder.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position == 0){
            // The holder is cast to ListPicker's header or item holder type, so the binder must
            // create those types for these positions.
            binder.bindHeader((ListPicker<T>.HeaderViewHolder) holder);
        } else {
            int index = position - 1;
            binder.bindViewHolder((ListPicker<T>.ItemHolder) holder, index, pagedList.get(index));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return 0; // header type
        }
        int index = position - 1;
        // Position 1 maps to list index 0, so the binder sees indexes that match the SortedList.
        return binder.getItemViewType(index, pagedList.get(index));
    }
}
