/*
 * Holds a request URL and its encoded body for InquirySendingHandler.
 */
package com.talbeza.android.sh_hanadan.preference;

public class InquiryMessage{
    public String message;
    public String url;
    public InquiryMessage(String url, String message) {
        this.message = message;
        this.url = url;
    }
}
