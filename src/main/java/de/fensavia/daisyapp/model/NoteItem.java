/*
 * Item that can carry user note text on top of the UserSettableItem contract.
 */
package de.fensavia.daisyapp.model;

public interface NoteItem extends UserSettableItem {
    String getNote();

    void setNote(String note);
}
