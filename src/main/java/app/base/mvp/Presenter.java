package app.base.mvp;

/**
 * A presenter bound to at most one view at a time.
 * <p>
 * Created by {@link PresenterHolder} from its class (public no-arg constructor) and kept in the
 * activity's {@link ViewModelStore}, so its state survives a recreation of the activity.
 *
 * @param <V> the type of the bound view
 */
public abstract class Presenter<V extends PresenterView> {

    private volatile V view;

    /**
     * Binds the view. Called again with the new view after the activity was recreated.
     *
     * @param view the view, never null
     */
    public void attachView(V view) {
        this.view = view;
    }

    /**
     * @return the bound view, or null while none is bound
     */
    public V getView() {
        return view;
    }

    /**
     * Final release, called once when the activity really finishes.
     */
    public void onDestroy() {
        view = null;
    }

    /**
     * Unbinds the view without calling {@link #attachView(PresenterView)}, e.g. when the activity
     * is destroyed.
     */
    void dropView() {
        view = null;
    }
}
