package app.base.mvp;

/**
 * An owner of a {@link ViewModelStore}, i.e. an activity keeping its presenters in one.
 */
public interface ViewModelHolder {

    /**
     * @return the store as a plain object
     */
    Object getStore();

    /**
     * @return the {@link ViewModelStore} of this owner
     */
    ViewModelStore getViewModelStore();
}
