package jp.welvimex.chromium.base.library_loader;

/**
 * The native library of the process could not be loaded or initialized.
 */
public class ProcessInitException extends Exception {

    public final int errorCode;

    public ProcessInitException(int errorCode, Throwable cause) {
        super("Process init failed: " + errorCode, cause);
        this.errorCode = errorCode;
    }
}
