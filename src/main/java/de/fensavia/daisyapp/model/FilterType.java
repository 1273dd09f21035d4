/*
 * Three filter choices whose toString gives each one's label text, "Alle" for ALL.
 */
package de.fensavia.daisyapp.model;

public enum FilterType {
    ALL, GKV, PKV;

    @Override
    public String toString() {
        switch (this) {
            case ALL:
                return "Alle";
            case GKV:
                return "GKV";
            case PKV:
                return "PKV";
        }
        return "";
    }
}
