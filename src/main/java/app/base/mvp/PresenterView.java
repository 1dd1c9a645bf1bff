package app.base.mvp;

/**
 * Marker for a view a {@link Presenter} can be bound to.
 */
public interface PresenterView {
}
