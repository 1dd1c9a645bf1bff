/*
 * Callbacks through which SignalListPresenter reports data reloads and refreshes, marked, restored
 * or removed rows and warnings, and obtains a Context.
 */
package sk.melverio.beconscious;

import android.content.Context;

import app.base.mvp.PresenterView;

public interface SignalListView extends PresenterView {


    void onDataChanged();

    void onDataRefreshed();

    Context getContext();

    void showWarning (String message);

    void onItemSelected(int position);
    void onItemMarked();
    void onItemRemoved(int position);
}
