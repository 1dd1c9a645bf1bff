/*
 * Shows the rows of an editable list in a RecyclerView, reading the count and the items from a
 * LovPresenter that is set after construction. A swipe goes to the presenter's markDeleted. A tap
 * on a name, a checkbox or the undo button goes to the OnLovItemClickListener with the row's
 * position, and the listener decides what each tap means. Rows marked for deletion show an overlay
 * with an undo button until the presenter deletes or restores them.
 */
package sk.melverio.beconscious;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class LovAdapter extends RecyclerView.Adapter<LovAdapter.LovViewHolder> implements ItemMoveListener {

    private OnLovItemClickListener listener;
    /**
     * Stays null until setPresenter is called. Until then the list reports no items and binding
     * does nothing.
     */
    private LovPresenter presenter = null;

    public LovAdapter(OnLovItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
         return this.presenter == null ? 0 : this.presenter.getCount();
    }

    @Override
    public void onItemSwiped(int position) {
        // A swipe marks the row deleted through the presenter, which checks the row's usage and
        // schedules the real delete. With no presenter the swipe is ignored.
        if (this.presenter!=null) {
            this.presenter.markDeleted(position);
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

    }

    @Override
    public void onBindViewHolder(LovViewHolder holder, final int position) {
        if (this.presenter == null) return;

        final DatabaseHelper.LovItem item = this.presenter.getItem(position);
        // The row with id 1 is never shown: its layout is set to GONE, but it still counts as an
        // item.
        if (item.id == 1) {
            holder.itemLayout.setVisibility(View.GONE);
        }
        else {
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.nameView.setText(item.text);
            holder.enabledBox.setChecked(item.enabled);
            // A selected row is drawn as swiped away. It gets the overlay, tinted for the current
            // theme, and only its undo button is wired.
            if (item.selected) {
                holder.deletedOverlay.setVisibility(View.VISIBLE);
                if (AppSettings.theme.equals("light"))
                    holder.deletedOverlay.setBackgroundColor(Color.LTGRAY);
                else
                    holder.deletedOverlay.setBackgroundColor(Color.DKGRAY);

                // Handler for undo button (undo the swipe-delete action).
                holder.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is the one captured when this row was bound. The listener
                        // gets the same call for undo, name and checkbox taps, told apart only by
                        // the view passed in.
                        listener.onItemClick(v, position);
                    }
                });
            }
            else {
                // Views are recycled, so the overlay must be hidden again for rows that are no
                // longer marked.
                holder.deletedOverlay.setVisibility(View.GONE);
                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);
                    }
                });

                holder.enabledBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);
                    }
                });
            }
        }
    }

    public void setPresenter(LovPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public LovViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lov_item, parent, false);

        return new LovViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so every position reports view type 0.
        return 0;
    }

    public class LovViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        public TextView nameView;
        public CheckBox enabledBox;
        public RelativeLayout deletedOverlay;
        public RelativeLayout itemLayout;
        public Button undoButton;

        public LovViewHolder(View itemView, int viewType) {

            super(itemView);

            nameView = itemView.findViewById(R.id.tvLOVItemName1);
            enabledBox = itemView.findViewById(R.id.cbLOVItemEnabled1);
            deletedOverlay = itemView.findViewById(R.id.rlLOVItemDeleted);
            itemLayout = itemView.findViewById(R.id.rlLOVItem);
            undoButton = itemView.findViewById(R.id.btLOVItemUndo);
        }

        /**
         * onItemCleared undoes this highlight by making the background transparent.
         */
        @Override
        public void onItemSelected() {
            // Lighter highlight in the light style, darker otherwise.
            if (AppSettings.isLightTheme()) {
                itemView.setBackgroundColor(Color.LTGRAY);
            }
            else {
                itemView.setBackgroundColor(Color.DKGRAY);
            }
        }

        @Override
        public void onItemCleared() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    public interface OnLovItemClickListener {
        void onItemClick(View view, int position);
    }

}
