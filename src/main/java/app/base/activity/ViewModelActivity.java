package app.base.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.base.mvp.ViewModelHolder;
import app.base.mvp.ViewModelStore;

/**
 * An abstract activity for special view model support.
 * <p>
 * Adds a view model store
 */
public abstract class ViewModelActivity extends AppCompatActivity
        implements ViewModelHolder {

    private ViewModelStore viewModelStore;

    @Override
    public Object getStore() {
        return viewModelStore;
    }

    /**
     * Get the {@link ViewModelStore} associated with this activity
     *
     * @return a {@link ViewModelStore}
     */
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The store must exist before super.onCreate, since fragments or subclasses may ask for it
        // during creation.
        viewModelStore = ViewModelStore.of(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The store is cleared only when the activity is really finishing, so it outlives
        // configuration changes.
        if (isFinishing()) {
            if (viewModelStore == null) {
                throw new IllegalStateException("ViewModelProvider for activity " + this + " was null.");
            }
            viewModelStore.release();
        }
    }
}
