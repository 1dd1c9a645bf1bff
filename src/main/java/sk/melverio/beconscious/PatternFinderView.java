package sk.melverio.beconscious;

import android.content.Context;

import d.a.a.b_2;

public interface PatternFinderView extends b_2 {

    /**
     * Context used by PatternFinder for database access and strings.
     */
    Context getContext();

    void showResults();
    void showLoading();
    void showError(String message);
    void hideLoading();
    }
