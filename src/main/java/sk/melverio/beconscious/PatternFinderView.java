/*
 * Callbacks through which PatternFinder gets a context and shows loading, errors and results.
 */
package sk.melverio.beconscious;

import android.content.Context;

import app.base.mvp.PresenterView;

public interface PatternFinderView extends PresenterView {

    Context getContext();

    void showResults();
    void showLoading();
    void showError(String message);
    void hideLoading();
    }
