package app.base.mvp;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

/**
 * Binds a presenter to the view of one activity instance.
 * <p>
 * The presenter lives in the activity's {@link ViewModelStore} under an id saved in the instance
 * state, so a recreated activity gets the same presenter back. It is released with
 * {@link Presenter#onDestroy()} when the activity finishes.
 *
 * @param <T> the type of the bound view
 * @param <R> the type of the presenter
 */
public class PresenterHolder<T extends PresenterView, R extends Presenter<T>> {

    private static final String KEY_PRESENTER_ID = "app.base.mvp.PresenterHolder.id";

    private R presenter;
    private String presenterId;
    private ViewModelStore store;

    /**
     * Binds the view to the presenter.
     */
    public void attachView(T view) {
        presenter.attachView(view);
    }

    /**
     * Takes the presenter kept for this activity, or creates one from its class.
     *
     * @param host       the activity, a {@link ViewModelHolder}
     * @param savedState the saved instance state or null
     * @param cls        the presenter class, with a public no-arg constructor
     * @param extras     the intent extras (not used)
     */
    @SuppressWarnings("unchecked")
    public void onCreate(Activity host, Bundle savedState, Class<R> cls, Bundle extras) {
        store = ((ViewModelHolder) host).getViewModelStore();
        if (savedState != null) {
            presenterId = savedState.getString(KEY_PRESENTER_ID);
            if (presenterId != null) {
                Presenter<?> kept = store.getPresenter(presenterId);
                if (cls.isInstance(kept)) {
                    presenter = (R) kept;
                    return;
                }
            }
        }
        try {
            presenter = cls.getConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create presenter " + cls, e);
        }
        presenterId = UUID.randomUUID().toString();
        store.putPresenter(presenterId, presenter);
    }

    /**
     * @return the presenter
     */
    public R getPresenter() {
        return presenter;
    }

    /**
     * Unbinds the view; when the activity is finishing, also releases the presenter (once).
     */
    public void onDestroy(Activity host) {
        if (presenter == null) return;
        presenter.dropView();
        if (host.isFinishing() && store.removePresenter(presenterId) != null) {
            presenter.onDestroy();
        }
    }

    /**
     * Saves the presenter's id, so the recreated activity finds the presenter again.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_PRESENTER_ID, presenterId);
    }

    /**
     * onStart hook; the view stays bound while the activity exists.
     */
    public void onStart() {
    }

    /**
     * onStop hook; the view stays bound for callbacks after a restart or an activity result.
     */
    public void onStop() {
    }
}
