/*
 * Checked billing exception carrying a numeric result code and a message.
 */
package com.ralnevan.android.iab;

public class RalnevanBillingException extends Exception
{
    private static final long serialVersionUID = 5124269356870952682L;
    public int resultCode;
    public String message;
    
    public RalnevanBillingException(int resultCode, String message)
    {
        // super() leaves getMessage() null, so the text is held only in the public message field.
        super();
        this.resultCode = resultCode;
        this.message = message;
    }
}
