package app.base.activity;

import android.os.Bundle;

import app.base.mvp.ClassResolver;
import app.base.mvp.Presenter;
import app.base.mvp.PresenterHolder;
import app.base.mvp.PresenterView;

/**
 * An activity where a presenter is bound to a view.
 *
 * @param <T> the type of the bound view
 * @param <R> the type of the bound presenter class of the view supplied by a descendant
 */
public abstract class PresenterActivity<T extends PresenterView, R extends Presenter<T>>
        extends ViewModelActivity implements PresenterView {

    /**
     * Single holder per activity instance; every lifecycle callback below forwards to it.
     */
    private final PresenterHolder<T, R> presenterHolder = new PresenterHolder<>();

    /**
     * Returning null makes onCreate resolve the presenter class from this activity's generic type
     * arguments instead.
     */
    public Class<R> getPresenterClass() {
        return null;
    }

    public void setView(T view) {
        presenterHolder.attachView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the presenter class if the specification is missing
        Class<R> presenterClass = getPresenterClass();
        // Subclasses that override getPresenterClass skip the reflective lookup.
        if (presenterClass == null) {
            presenterClass = ClassResolver.findTypeArgument(this.getClass(), Presenter.class);
        }
        // The presenter is set up only after super.onCreate, so the view model store created by
        // ViewModelActivity already exists.
        presenterHolder.onCreate(this, savedInstanceState, presenterClass, getIntent().getExtras());
    }

    /**
     * @return the presenter bound to this view
     */
    public R getPresenter() {
        return presenterHolder.getPresenter();
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the superclass tears the activity down.
        presenterHolder.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        presenterHolder.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenterHolder.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenterHolder.onStop();
    }

}
