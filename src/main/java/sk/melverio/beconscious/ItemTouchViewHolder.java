package sk.melverio.beconscious;

/**
 * Callbacks a view holder gets when a drag or swipe begins and ends.
 */
@SuppressWarnings("EmptyMethod")
public interface ItemTouchViewHolder {
    /**
     * trieda je interface pre viewholder - udalosti pri jeho vybere a uvolneni
     */
    void onItemSelected();

    void onItemCleared();
}
