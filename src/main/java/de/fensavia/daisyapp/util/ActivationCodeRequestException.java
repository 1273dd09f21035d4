package de.fensavia.daisyapp.util;

/**
 * Thrown when the activation code list cannot be downloaded; errorDetails tells why.
 */
public class ActivationCodeRequestException extends Exception {

    public enum ErrorCode {
        NO_CONNECTION("Der Server für Aktivierungscodes ist nicht erreichbar."),
        REQUEST_REFUSED("Der Server hat die Anfrage abgelehnt."),
        INVALID_RESPONSE("Die Antwort des Servers konnte nicht gelesen werden.");

        private final String errorMessage;

        ErrorCode(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public final ErrorCode errorDetails;

    public ActivationCodeRequestException(ErrorCode errorDetails, Throwable cause) {
        super(errorDetails.getErrorMessage(), cause);
        this.errorDetails = errorDetails;
    }
}
