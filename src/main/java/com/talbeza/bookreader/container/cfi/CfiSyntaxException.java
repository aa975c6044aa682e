package com.talbeza.bookreader.container.cfi;

/**
 * this is expected to be thrown when there is a syntax-error in CfiString.
 */
public class CfiSyntaxException extends Exception {
  /**
   * Fixed so serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = -7087444613044014850L;

  public CfiSyntaxException() {
    super();
  }

  public CfiSyntaxException(String message) {
    super(message);
  }

  public CfiSyntaxException(Throwable cause) {
    super(cause);
  }

  public CfiSyntaxException(String message, Throwable cause) {
    super(message, cause);
  }
}
