/*
 * Error kinds for premium access; the later group is marked as server errors.
 */
package de.fensavia.daisyapp.model;

public enum DAISYPremiumError {
    NONE,
    NO_CONNECTION,
    INVALID_SERVER_RESPONSE,

    // Server error
    UNKNOWN_USER,
    INVALID_PASSWORD,
    NO_PREMIUM_USER,
    TIMESTAMP_OUTDATED,
    UNKNOWN_SERVER_ERROR
}
