/*
 * Callbacks the list presenter needs from its screen: list type, context, load and refresh
 * notices, warnings and row updates.
 */
package sk.melverio.beconscious;

import android.content.Context;

import app.base.mvp.PresenterView;

public interface LovView extends PresenterView {
    int getListType();
    Context getContext();
    void onDataLoaded();
    void refreshList();
    void showWarning(String message);
    void hideProgress();
    void notifyItemRemoved(int position);
    void notifyItemChanged(int position);
}
