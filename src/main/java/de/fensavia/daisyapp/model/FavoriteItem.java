package de.fensavia.daisyapp.model;

/**
 * A base interface for all model classes which can be marked as favorite by the user.
 */
public interface FavoriteItem extends UserSettableItem {

    /**
     * @return Returns true, if the item has been marked as a favorite.
     */
    boolean isFavorite();


    /**
     * Mark/unmark the item as favorite.
     * @param favorite If true, the item will be marked as favorite, otherwise unmarked.
     */
    void setFavorite(boolean favorite);
}
