/*
 * Contract for parcelable items that expose a fee schedule and a string identifier.
 */
package de.fensavia.daisyapp.model;

import android.os.Parcelable;

public interface UserSettableItem extends Parcelable {
	FeeSchedule getFeeSchedule();

	String getIdentifier();
}
