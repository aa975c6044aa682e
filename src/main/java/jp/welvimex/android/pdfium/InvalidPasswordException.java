package jp.welvimex.android.pdfium;

/**
 * The PDF is protected and the password is missing or wrong.
 */
public class InvalidPasswordException extends RuntimeException {

    public InvalidPasswordException(String message) {
        super(message);
    }
}
