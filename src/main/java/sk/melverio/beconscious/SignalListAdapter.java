/*
 * Binds the signal list's RecyclerView rows to evaluations read from a SignalListPresenter, which
 * must be set through setPresenter before any rows appear. The presenter's signalType picks one
 * view type for all rows, and the type recorded in each holder decides whether the et or the gig
 * reader is used. Each row shows the timestamp, lookup texts for stimulus, feeling, thought and
 * activity, the note, two flags and pictogram icons chosen from stored codes. A swipe marks the
 * row through the presenter. A marked row shows an overlay whose button reports the position to
 * the click listener, as the normal selection button does.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SignalListAdapter
        extends RecyclerView.Adapter<SignalListAdapter.SignalViewHolder>   implements ItemMoveListener {

    /**
     * Taken from the click listener in the constructor and used for strings and for the lookup
     * repositories.
     */
    Context context;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Receives clicks from the overlay button and from the selection button, together with the
     * row's position.
     */
    private OnItemClickListener listener;

    /**
     * Source of the row count and row data; it stays null until setPresenter is called.
     */
    private SignalListPresenter presenter = null;

    public class SignalViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        /**
         * 1 for et rows, 2 for gig rows; any other type passed to the constructor leaves it at 0.
         */
        int viewType = 0;

        public TextView dateTimeView;
        public TextView stimuliView;
        public TextView feelingsView;
        public TextView thoughtsView;
        public TextView activitiesView;
        public TextView noteView;

        public TextView notEvaluatedView;
        public TextView manuallyAddedView;

        public ImageView observerIcon;
        public ImageView innerBodyIcon;
        public ImageView timelineIcon;
        public ImageView energyIcon;
        public ImageView centerIcon;
        public ImageView senseIcon;

        public RelativeLayout selectionButtonLayout;

        public RelativeLayout deletedLayout;
        public Button deletedButton;


        /**
         * Looks up every row view once so binding does not search the hierarchy again; both types
         * use the same layout, so the same ids apply.
         */
        public SignalViewHolder (View v, int viewType) {
            super(v);
            switch (viewType) {
                case 1:
                    this.viewType = 1;
                    break;
                case 2:
                    this.viewType = 2;
                    break;
            }

            dateTimeView = v.findViewById(R.id.tvSignalListItemDateTime1);
            stimuliView = v.findViewById(R.id.tvSignalListItemStimuli1);
            feelingsView = v.findViewById(R.id.tvSignalListItemFeelings1);
            thoughtsView = v.findViewById(R.id.tvSignalListItemThoughts1);
            activitiesView = v.findViewById(R.id.tvSignalListItemCurrentActivities1);
            noteView = v.findViewById(R.id.tvSignalListItemNote1);

            notEvaluatedView = v.findViewById(R.id.tvSignalListItemNotEvaluated1);
            manuallyAddedView = v.findViewById(R.id.tvSignalListItemManuallyAdded1);

            observerIcon = v.findViewById(R.id.ivSignalListItemPictogramObserver1);
            innerBodyIcon = v.findViewById(R.id.ivSignalListItemPictogramInnerBody1);
            timelineIcon = v.findViewById(R.id.ivSignalListItemPictogramTimeLine1);
            energyIcon = v.findViewById(R.id.ivSignalListItemPictogramEnergyType1);
            centerIcon= v.findViewById(R.id.ivSignalListItemPictogramCenter1);
            senseIcon = v.findViewById(R.id.ivSignalListItemPictogramSensePerception1);

            selectionButtonLayout = v.findViewById(R.id.rlSignalListItemSelectionButton);

            deletedLayout = v.findViewById(R.id.rlSignalListItemDeleted);
            deletedButton = v.findViewById(R.id.btSignalListItemDeleted);
        }


        /**
         * Highlights the row while it is being touched: light gray in the light theme, dark gray
         * otherwise. onItemCleared removes the color again.
         */
        @Override
        public void onItemSelected() {
            int color;
            if (AppSettings.theme.equals("light")) {
                color = Color.LTGRAY;
            } else {
                color = Color.DKGRAY;
            }
            itemView.setBackgroundColor(color);
        }

        @Override
        public void onItemCleared() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The listener is also cast to Context, so it must be a Context such as an Activity, or the
     * cast throws ClassCastException.
     */
    public SignalListAdapter(OnItemClickListener listener) {
        this.listener = listener;
        context = (Context)listener;
    }

    @Override
    public int getItemCount() {
        // Without a presenter the list is empty.
        if (presenter == null)
            return 0;

        return presenter.getCount();
    }

    @Override
    public void onBindViewHolder (final SignalViewHolder holder, final int position) {
        if (presenter == null)
            return;

        DatabaseHelper.Evaluation evaluation = null;

        // Type 1 reads the row as an et evaluation; every other type, including 0, reads it as
        // gig.
        if (holder.viewType == 1){
            evaluation = presenter.getEtSignal(position);
        } else {
            evaluation = presenter.getGigSignal(position);
        }

        holder.dateTimeView.setText(DateUtils.formatDateTime(evaluation.timestamp));

        // A code above 1 is shown with its text from the lookup repository, and 0 or 1 hides the
        // line. Any exception from the lookup is swallowed, which leaves the view as it was last
        // bound; the next three blocks follow the same rule.
        try {
            if (evaluation.stimulus > 1) {
                String stimuliLabel = context.getString(R.string.signallist_stimulus) + " - " +
                        StimuliRepository.getInstance(context).getTextById(evaluation.stimulus);
                holder.stimuliView.setText(stimuliLabel);
                holder.stimuliView.setVisibility(View.VISIBLE);
            } else {
                holder.stimuliView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {}

        try {
            // E.g. feeling 5 shows the signallist_i_felt string, a space, the name stored for 5
            // and a period.
            if (evaluation.feeling > 1) {
                String feelingsString = context.getString(R.string.signallist_i_felt) + " " +
                        FeelingsStore.getInstance(context).getFeelingName(evaluation.feeling) + ".";
                holder.feelingsView.setText(feelingsString);
                holder.feelingsView.setVisibility(View.VISIBLE);
            } else {
                holder.feelingsView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {}

        try {
            if (evaluation.thought > 1) {
                String thoughtsString = context.getString(R.string.signallist_i_was_thinking_about) + " " +
                        ThoughtList.getInstance(context).getThought(evaluation.thought) + ".";
                holder.thoughtsView.setText(thoughtsString);
                holder.thoughtsView.setVisibility(View.VISIBLE);
            } else {
                holder.thoughtsView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {}

        try {
            if (evaluation.currentActivity > 1) {
                String activitiesText = context.getString(R.string.signallist_currentactivity) + " - " +
                        ActivityRepository.getInstance(context).getTextById(evaluation.currentActivity);
                holder.activitiesView.setText(activitiesText);
                holder.activitiesView.setVisibility(View.VISIBLE);
            } else {
                holder.activitiesView.setVisibility(View.GONE);
            }
        } catch (Throwable e) {}

        // note must not be null; an empty note hides the line.
        if (!evaluation.note.equals("")) {
            holder.noteView.setText(evaluation.note);
            holder.noteView.setVisibility(View.VISIBLE);
        } else {
            holder.noteView.setVisibility(View.GONE);
        }

        if (!evaluation.evaluated) {
            holder.notEvaluatedView.setText(context.getString(R.string.signallist_notevaluated));
            holder.notEvaluatedView.setVisibility(View.VISIBLE);
        } else {
            holder.notEvaluatedView.setVisibility(View.GONE);
        }

        if (evaluation.manuallyAdded) {
            holder.manuallyAddedView.setVisibility(View.VISIBLE);
        } else {
            holder.manuallyAddedView.setVisibility(View.GONE);
        }

        // Each pictogram below maps a stored code to one drawable: the listed codes show the icon,
        // and any other value hides it. Observer, inner body and sense use 1 and 0, timeline and
        // energy add -1, and center uses 1 to 3.
        switch (evaluation.observer) {
            case 1:
                holder.observerIcon.setImageResource(R.drawable.observer_1);
                holder.observerIcon.setVisibility(View.VISIBLE);
                break;
            case 0:
                holder.observerIcon.setImageResource(R.drawable.observer_0);
                holder.observerIcon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.observerIcon.setVisibility(View.GONE);
                break;
        }

        switch (evaluation.feelInnerBody) {
            case 1:
                holder.innerBodyIcon.setImageResource(R.drawable.innerbody_1);
                holder.innerBodyIcon.setVisibility(View.VISIBLE);
                break;
            case 0:
                holder.innerBodyIcon.setImageResource(R.drawable.innerbody_0);
                holder.innerBodyIcon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.innerBodyIcon.setVisibility(View.GONE);
                break;
        }

        switch (evaluation.timeline) {
            case 1:
                holder.timelineIcon.setImageResource(R.drawable.timeline_1);
                holder.timelineIcon.setVisibility(View.VISIBLE);
                break;
            case 0:
                holder.timelineIcon.setImageResource(R.drawable.timeline_0);
                holder.timelineIcon.setVisibility(View.VISIBLE);
                break;
            case -1:
                holder.timelineIcon.setImageResource(R.drawable.timeline_minus1);
                holder.timelineIcon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.timelineIcon.setVisibility(View.GONE);
                break;
        }

        switch (evaluation.energyType) {
            case 1:
                holder.energyIcon.setImageResource(R.drawable.energy_1);
                holder.energyIcon.setVisibility(View.VISIBLE);
                break;
            case 0:
                holder.energyIcon.setImageResource(R.drawable.energy_0);
                holder.energyIcon.setVisibility(View.VISIBLE);
                break;
            case -1:
                holder.energyIcon.setImageResource(R.drawable.energy_minus1);
                holder.energyIcon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.energyIcon.setVisibility(View.GONE);
                break;
        }

        switch (evaluation.center) {
            case 1:
                holder.centerIcon.setImageResource(R.drawable.center_1);
                holder.centerIcon.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.centerIcon.setImageResource(R.drawable.center_2);
                holder.centerIcon.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.centerIcon.setImageResource(R.drawable.center_3);
                holder.centerIcon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.centerIcon.setVisibility(View.GONE);
                break;
        }

        switch (evaluation.sensePerception) {
            case 1:
                holder.senseIcon.setImageResource(R.drawable.sense_1);
                holder.senseIcon.setVisibility(View.VISIBLE);
                break;
            case 0:
                holder.senseIcon.setImageResource(R.drawable.sense_0);
                holder.senseIcon.setVisibility(View.VISIBLE);
                break;
            default:
                holder.senseIcon.setVisibility(View.GONE);
                break;
        }

        // A marked row shows the overlay in the theme's gray, with its button wired to the
        // listener; an unmarked row hides the overlay and wires the selection button instead.
        if (evaluation.selected) {
            holder.deletedLayout.setVisibility(View.VISIBLE);

            if (AppSettings.theme.equals("light"))
                holder.deletedLayout.setBackgroundColor(Color.LTGRAY);
            else
                holder.deletedLayout.setBackgroundColor(Color.DKGRAY);

            holder.deletedButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // position is the value captured at bind time, so the click reports where the
                    // row stood when it was last bound.
                    listener.onItemClick(v, position);
                }
            });
        } else {
            holder.deletedLayout.setVisibility(View.GONE);

            holder.selectionButtonLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);

                }
            });
        }

    }

    /**
     * Only stores the reference; nothing here notifies the adapter of the new data.
     */
    public void setPresenter(SignalListPresenter p) {
        presenter = p;
    }

    @NonNull
    @Override
    public SignalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types inflate the same layout; they differ only in the type stored in the
        // holder, which picks the reader in onBindViewHolder.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.signallist_item, parent, false);
            SignalViewHolder vh = new SignalViewHolder(v, 1);
            return vh;
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.signallist_item, parent, false);
            SignalViewHolder vh = new SignalViewHolder(v, 2);
            return vh;
        } else
            return null;
    }

    @Override
    public int getItemViewType(int position) {
        if (presenter == null) {
            return 0;
        }

        // All rows share one type taken from the presenter's signalType: "et" gives 1, "gig" gives
        // 2, and anything else, like a missing presenter, gives 0.
        if (presenter.signalType.equals("et"))
            return 1;
        else if (presenter.signalType.equals("gig"))
            return 2;
        else
            return 0;
    }


    /**
     * A swipe asks the presenter to mark the row, which flags it in the database and schedules its
     * deletion.
     */
    @Override
    public void onItemSwiped(int position) {
        if (presenter != null) {
            presenter.markSelected(position);
        }
    }

    /**
     * Required by ItemMoveListener; a drag leaves the data unchanged.
     */
    @Override
    public void onItemMoved(int from, int to) {
        // moving items is not supported
    }
}
