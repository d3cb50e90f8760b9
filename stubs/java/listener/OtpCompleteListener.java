/*
 * Stand-in for the completion listener of the OtpEditText2 library (see OtpEditText).
 */
package listener;

public interface OtpCompleteListener {
    void onComplete(String code);
}
