package sk.melverio.beconscious;

import android.content.Context;

import d.a.a.b_2;

/**
 * View side of the patterns screen; the presenter calls back into it after loads, reloads and
 * selection changes.
 */
public interface PatternListView extends b_2 {

    void onDataLoaded();
    void onSelectionChanged();
    void onItemRemoved(int position);
    void onItemRestored(int position);
    void onDataReloaded();
    void showError(String errorMessage);
    Context getContext();
}
