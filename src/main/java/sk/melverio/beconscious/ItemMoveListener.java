package sk.melverio.beconscious;

/**
 * Listener for drag and swipe of items in a list; positions are adapter positions.
 */
public interface ItemMoveListener {
    /**
     * trieda je interface - udalosti ohladne prenosu a potiahnutia viewholderu
     */
    @SuppressWarnings({"EmptyMethod"})
    void onItemMoved(int fromPosition, int toPosition);

    @SuppressWarnings({"EmptyMethod"})
    void onItemSwiped(int position);
}
