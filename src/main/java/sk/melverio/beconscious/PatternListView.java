/*
 * Callbacks that PatternsPresenter uses to report loading, selection, removal, restore, reload and
 * errors to its view, plus access to the view's Context.
 */
package sk.melverio.beconscious;

import android.content.Context;

import app.base.mvp.PresenterView;

public interface PatternListView extends PresenterView {

    void onDataLoaded();
    void onSelectionChanged();
    void onItemRemoved(int position);
    void onItemRestored(int position);
    void onDataReloaded();
    void showError(String errorMessage);
    Context getContext();
}
