package sk.melverio.beconscious;

import android.content.Context;

import d.a.a.b_2;

/**
 * View side of the signal list; row callbacks report adapter positions.
 */
public interface SignalListView extends b_2 {


    void onDataChanged();

    void onDataRefreshed();

    Context getContext();

    void showWarning (String message);

    void onItemSelected(int position);
    void onItemMarked();
    void onItemRemoved(int position);
}
