/*
 * Holds the string resource ids for the certificate-error dialog's title and message.
 */
package app.ssl;

import res.R;

public abstract class DialogStrings {
    public static final int dialogTitleRes = R.string.str_certificate_error_dialog_title;
    public static final int dialogMessageRes = R.string.str_certificate_error_dialog_message;
}
