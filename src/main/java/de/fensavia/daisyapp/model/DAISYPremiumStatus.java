/*
 * Premium status with an integer code per constant; a map built once in a static block turns codes
 * back into constants.
 */
package de.fensavia.daisyapp.model;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public enum DAISYPremiumStatus {
    UNKNOWN(-1),
    VALID(0),
    INVALID(1);

    private final int value;

    DAISYPremiumStatus(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    private static final Map<Integer, DAISYPremiumStatus> map = new HashMap<>();

    static {
        for (DAISYPremiumStatus daisyPremiumStatus : DAISYPremiumStatus.values()) {
            map.put(daisyPremiumStatus.value, daisyPremiumStatus);
        }
    }

    /**
     * Overloads the String-based enum valueOf; codes other than -1, 0 and 1 give null, e.g.
     * valueOf(2).
     */
    public static DAISYPremiumStatus valueOf(int status) {
        return map.get(status);
    }

    @NonNull
    @Override
    public String toString() {
        if (this == UNKNOWN) {
            return "UNKNOWN";
        } else if (this == VALID) {
            return "VALID";
        } else if (this == INVALID) {
            return "INVALID";
        }
        return "UNKWON";
    }
}
