package app.base.mvp;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A view model store that also keeps the activity's presenters.
 * <p>
 * One store per activity; a recreated activity (configuration change) gets the same store back.
 * The store's id is put into the activity's intent, which the recreated activity receives again.
 */
public class ViewModelStore extends androidx.lifecycle.ViewModelStore {

    private static final String KEY_STORE_ID = "app.base.mvp.ViewModelStore.id";

    /**
     * The stores of the activities that have not finished yet, by id.
     */
    private static final Map<String, ViewModelStore> STORES = new HashMap<>();

    private final String id;

    private final Map<String, Presenter<?>> presenters = new HashMap<>();

    private ViewModelStore(String id) {
        this.id = id;
    }

    /**
     * Get the store for this activity: the one kept for it before a recreation, or a new one.
     *
     * @param activity the activity, before its super.onCreate
     * @return the store
     */
    public static ViewModelStore of(Activity activity) {
        Intent intent = activity.getIntent();
        String id = intent.getStringExtra(KEY_STORE_ID);
        ViewModelStore store = id == null ? null : STORES.get(id);
        if (store == null) {
            id = UUID.randomUUID().toString();
            intent.putExtra(KEY_STORE_ID, id);
            store = new ViewModelStore(id);
            STORES.put(id, store);
        }
        return store;
    }

    /**
     * Clears the view models and forgets this store; called once the activity is finishing.
     * The presenters are released by their {@link PresenterHolder}.
     */
    public void release() {
        clear();
        STORES.remove(id);
    }

    Presenter<?> getPresenter(String key) {
        return presenters.get(key);
    }

    void putPresenter(String key, Presenter<?> presenter) {
        presenters.put(key, presenter);
    }

    Presenter<?> removePresenter(String key) {
        return presenters.remove(key);
    }
}
