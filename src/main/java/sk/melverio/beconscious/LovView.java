package sk.melverio.beconscious;

import android.content.Context;

import d.a.a.b_2;

/**
 * What LovPresenter calls back on the screen showing the list.
 */
public interface LovView extends b_2 {
    /**
     * Chooses the table: 1 feelings, 2 thoughts, 3 activities, 4 stimuli.
     */
    int getListType();
    Context getContext();
    void onDataLoaded();
    void refreshList();
    void showWarning(String message);
    void hideProgress();
    void notifyItemRemoved(int position);
    void notifyItemChanged(int position);
}
