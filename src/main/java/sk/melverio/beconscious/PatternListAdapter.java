/*
 * RecyclerView adapter that draws reaction patterns supplied by a PatternsPresenter. The presenter
 * is set after construction; until then the list has zero rows and binding returns early. Each row
 * shows the pattern's name and, when present, its recommendation, plus the stimulus text, feeling
 * name and thought text, each looked up in its own shared store. A swipe asks the presenter to
 * mark the pattern for deletion. Clicks on a row or on a marked row's delete button go to the
 * ItemClickListener together with the row position.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PatternListAdapter extends RecyclerView.Adapter<PatternListAdapter.PatternViewHolder> implements ItemMoveListener {
    Context context;
    private ItemClickListener listener;
    private PatternsPresenter presenter = null;

    public PatternListAdapter(ItemClickListener listener) {
        this.listener = listener;
        // The listener is also used as the Context, so it must be a Context; otherwise the cast
        // throws ClassCastException.
        this.context = (Context) listener;
    }

    public interface ItemClickListener {
        void onItemClick(View v, int pos);
    }

    /**
     * Left empty, so a drag does not change the order of patterns.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

    }

    @Override
    public void onItemSwiped(int position) {
        // The presenter sets the row's SELECTED flag, reloads its cursor and tells the view, so
        // the row is bound again with the deleted overlay.
        if(this.presenter!= null) this.presenter.markForDeletion(position);
    }

    /**
     * Every row uses the same layout, so every view type is 0.
     */
    @Override
    public int getItemViewType(int position) {
        // can use different layouts using this method
        return 0;
    }

    @Override
    public PatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.patternlist_item, parent, false);
        PatternViewHolder vh = new PatternViewHolder(view, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, final int position) {

        if(presenter==null) return;
        DatabaseHelper.Pattern pattern = presenter.getPattern(position);
        // set data on holder views
        holder.nameView.setText(pattern.name);
        // An empty recommendation hides both the text and its label with GONE, so they take no
        // space in the row.
        if(!pattern.recommendation.equals("")) {
            holder.recommendationView.setText(pattern.recommendation);
            holder.recommendationView.setVisibility(View.VISIBLE);
            holder.recommendationLabelView.setVisibility(View.VISIBLE);
        }else{
            holder.recommendationView.setVisibility(View.GONE);
            holder.recommendationLabelView.setVisibility(View.GONE);
        }
        // Each lookup is wrapped on its own, so a failing lookup leaves only that line unchanged
        // while the other lines still bind.
        try {
            StimuliRepository stimuli = StimuliRepository.getInstance(context);
            String stimulus = stimuli.getTextById(pattern.stimulus);
            holder.stimuliView.setText(context.getString(R.string.signallist_stimulus) + " - " + stimulus);
        }catch(Throwable e) {}
        try{
            FeelingsStore store = FeelingsStore.getInstance(context);
            // getFeelingName shows "???" when the pattern's feeling id is not in the store.
            holder.feelingsView.setText(context.getString(R.string.activity_patternslist_feel) + " " + store.getFeelingName(pattern.feeling));
        } catch(Throwable e){}
        try{
            ThoughtList store = ThoughtList.getInstance(context);
            holder.thoughtsView.setText(context.getString(R.string.activity_patternslist_thing) + " " + store.getThought(pattern.thought));
        } catch(Throwable e){}
        // A selected pattern is one marked for deletion: it shows the overlay in a theme-dependent
        // gray, and only its delete button reports clicks.
        if(pattern.selected){
            holder.deletedLayout.setVisibility(View.VISIBLE);
            if(AppSettings.theme.equals("light"))
                holder.deletedLayout.setBackgroundColor(Color.LTGRAY);
            else
                holder.deletedLayout.setBackgroundColor(Color.DKGRAY);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is captured when the row is bound, so the value reported is the
                    // index at bind time.
                    listener.onItemClick(v, position);

                }
            });
        }else{
            holder.deletedLayout.setVisibility(View.GONE);
            // An unmarked row hides the overlay and reports clicks on its selection area instead.
            holder.selectionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if(this.presenter == null) return 0;
        return this.presenter.getCount();
    }

    /**
     * Assigns the presenter without notifying the adapter, so the caller must trigger a refresh
     * for rows to appear.
     */
    public void setPresenter(PatternsPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Holds the row's views, looked up once per created view. Through ItemTouchViewHolder it also
     * highlights the row while it is dragged or swiped and clears the highlight afterwards.
     */
    public class PatternViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchViewHolder {

        public TextView nameView;
        public TextView stimuliView;
        public TextView feelingsView;
        public TextView thoughtsView;
        public TextView recommendationView;
        public TextView recommendationLabelView;
        public RelativeLayout selectionLayout;
        public RelativeLayout deletedLayout;
        public Button deleteButton;

        /**
         * viewType is accepted but not used, since every row uses one layout.
         */
        public PatternViewHolder(View itemView, int viewType) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.tvPatternListItemName1);
            this.stimuliView = itemView.findViewById(R.id.tvReactionPatternStimuli1);
            this.feelingsView = itemView.findViewById(R.id.tvReactionPatternFeelings1);
            this.thoughtsView = itemView.findViewById(R.id.tvReactionPatternThoughts1);
            this.recommendationView = itemView.findViewById(R.id.tvPatternListItemRecommendation1);
            this.recommendationLabelView = itemView.findViewById(R.id.tvPatternListItemRecommendationLabel1);
            this.selectionLayout = itemView.findViewById(R.id.rlPatternListItemSelectionButton);
            this.deletedLayout = itemView.findViewById(R.id.rlPatternListItemDeleted);
            this.deleteButton = itemView.findViewById(R.id.btPatternListItemDeleted);
        }

        @Override
        public void onItemSelected() {
            // The "light" theme uses light gray; any other theme value uses dark gray.
            if(AppSettings.theme.equals("light"))
                itemView.setBackgroundColor(Color.LTGRAY);
            else
                itemView.setBackgroundColor(Color.DKGRAY);
        }

        @Override
        public void onItemCleared() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }


}
