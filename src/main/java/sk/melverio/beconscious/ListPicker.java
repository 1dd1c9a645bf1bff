/*
 * Shows one directory at a time as a list and lets the user walk the tree until a file is chosen.
 * configure must run before the view is created, since it sets currentDir from the start path and
 * decides whether the new-folder button appears. Once the view exists, refresh restarts loader 0
 * if permission is held, otherwise requestPermission is called, and onLoadFinished hands the
 * sorted result to the adapter the RecyclerView shows. Row clicks go through itemListener, which
 * either changes currentDir and refreshes or reports a file's Uri through listener.
 */
package sk.melverio.beconscious;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

/**
 * The picker's list of currentDir: a ".." row, then the items createLoader lists. A tap on a
 * directory enters it, on ".." goes to getParentDir, on a file hands toUri(file) to the host.
 */
public abstract class ListPicker<T> extends FilePicker<T>
        implements ChartRowBinder<T>, LoaderManager.LoaderCallbacks<SortedList<T>> {

    /**
     * The directory being listed: set by configure, then replaced by header and directory taps
     * just before each refresh.
     */
    protected T currentDir;
    /**
     * The mode passed to configure, kept for subclasses.
     */
    protected int filterMode;
    /**
     * Read only in onCreateView, so configure must set it before the view is inflated for the
     * new-folder button to appear.
     */
    private boolean allowCreateDir;

    /**
     * Receives every row click from both holder types; setListener can swap in another
     * ItemListener.
     */
    private ItemListener itemListener = new ItemListener();
    /**
     * The one adapter attached to the RecyclerView; being final, every onLoadFinished updates the
     * list the user actually sees.
     */
    private final PagedAdapter<T> adapter = new PagedAdapter<>(this);

    protected abstract void requestPermission();

    protected abstract boolean hasPermission();

    public abstract void createFolder(String name);

    /**
     * Must run before onCreateView, which reads allowCreateDir; fromPath turns startPath into the
     * subclass's item type.
     */
    @Override
    public void configure(String startPath, int mode, boolean allowCreateDir, boolean allowMultiple) {
        filterMode = mode;
        currentDir = fromPath(startPath);
        this.allowCreateDir = allowCreateDir;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picker_list, container, false);
        RecyclerView list = view.findViewById(R.id.picker_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        // Only this branch makes the button visible; otherwise it keeps whatever visibility the
        // layout gives it.
        if (allowCreateDir) {
            View newFolder = view.findViewById(R.id.picker_new_folder);
            newFolder.setVisibility(View.VISIBLE);
            newFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entered name goes to the subclass's createFolder; nothing here calls
                    // refresh afterwards, so relisting is up to createFolder.
                    NewFolderDialog.show(getFragmentManager(), new FolderNameDialog.FolderNameListener() {
                        @Override
                        public void onNameEntered(String name) {
                            createFolder(name);
                        }
                    });
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without permission no loader starts here, so the list stays empty until something calls
        // refresh.
        if (hasPermission()) {
            refresh();
        } else {
            requestPermission();
        }
    }

    /** Lists currentDir anew. */
    public void refresh() {
        // restartLoader rather than initLoader drops any earlier load, so the current currentDir
        // is read even when loader 0 already exists; the result arrives in onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * The target of the SortedList the loader builds. It reports its inserts off the main thread
     * and without the header row, so they go to an adapter no RecyclerView observes;
     * onLoadFinished then shows the whole list.
     */
    protected RecyclerView.Adapter<?> getAdapter() {
        return new PagedAdapter<>(this);
    }

    @NonNull
    @Override
    public Loader<SortedList<T>> onCreateLoader(int id, Bundle args) {
        // id and args are not used: loader 0 is the only one, and createLoader supplies a new
        // loader on every restart.
        return createLoader();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SortedList<T>> loader, SortedList<T> data) {
        // Replaces the shown items with the whole sorted result in one step.
        adapter.submitList(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SortedList<T>> loader) {
        // The shown list stays until the next one arrives.
    }

    @Override
    public void setListener(ItemListener listener) {
        itemListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_row, parent, false);
        // viewType 0 gets the header holder and every other type gets ItemHolder; both inflate the
        // same row layout.
        return viewType == 0 ? new HeaderViewHolder(v) : new ItemHolder(v);
    }

    @Override
    public void bindHeader(HeaderViewHolder holder) {
        // The header always reads "..", even at the top of the tree; what a tap does there depends
        // on getParentDir.
        holder.text.setText("..");
    }

    @Override
    public void bindViewHolder(ItemHolder holder, int position, T item) {
        holder.item = item;
        // Directories end with a slash, so they can be told from files.
        holder.text.setText(isDirectory(item) ? getName(item) + "/" : getName(item));
    }

    /** Every item uses ItemHolder; 0 is the header's. */
    @Override
    public int getItemViewType(int position, T item) {
        return 1;
    }

    public class ItemListener {

        /**
         * Goes up one level and relists; whatever getParentDir returns becomes currentDir.
         */
        public void onHeaderClicked() {
            currentDir = getParentDir(currentDir);
            refresh();
        }

        public void onItemClicked(T item) {
            if (isDirectory(item)) {
                currentDir = item;
                refresh();
            } else if (listener != null) {
                // FilePickerActivity, as host, then finishes with this Uri as its result.
                listener.onFilePicked(toUri(item));
            }
        }
    }

    /**
     * Row holder for ".."; it keeps no item, because its click always means going up.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView text;

        public HeaderViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.picker_row_text);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemListener.onHeaderClicked();
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView text;
        /**
         * Set on every bind, so a recycled holder reports the item it shows now.
         */
        T item;

        public ItemHolder(View v) {
            super(v);
            text = v.findViewById(R.id.picker_row_text);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            itemListener.onItemClicked(item);
        }
    }
}
