package sk.melverio.beconscious;

import android.net.Uri;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import androidx.loader.content.Loader;

/**
 * Everything the picker needs for item type T: making and binding rows, loading a sorted listing,
 * and converting between items, paths, names and URIs.
 */
public interface ChartRowBinder<T> {
    void setListener(ListPicker<T>.ItemListener listener);
    /**
     * Create a {@link RecyclerView.ViewHolder} for a specific view type
     *
     * @param parent Parent {@link ViewGroup}
     * @param viewType Current view type
     * @return New instance
     */
    RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType);

    /**
     * Bind a type of data to a {@link ListPicker.ItemHolder}
     *
     * @param holder Holder to bind data to
     * @param position Current adapter position
     * @param item Data value
     */
    void bindViewHolder(ListPicker<T>.ItemHolder holder, int position, T item);

    /**
     * Bind the ".." header row at adapter position 0
     *
     * @param holder Holder to bind
     */
    void bindHeader(ListPicker<T>.HeaderViewHolder holder);

    /**
     * Called to create the loader for this type of data
     *
     * @return New loader instance
     */
    Loader<SortedList<T>> createLoader();

    boolean isDirectory(T file);
    T fromPath(String path);
    String getName(T object);
    String getPath(T object);
    T getParentDir(T object);
    Uri toUri(T object);
    T getRoot();
    int getItemViewType(int position, T item);
}
