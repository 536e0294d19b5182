/*
 * Sends one of two prepared Messages to its Handler when a dialog button is clicked, so one class
 * can serve both buttons by kind.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Message;

public final class MessageClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Every listener keeps both Messages, and sendToTarget delivers the chosen one to the Handler
     * set as its target.
     */
    public final Message dontResend;
    public final Message resend;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 sends dontResend and kind 1 sends resend; the other is never sent, and
        // other kinds throw.
        switch (this.kind) {
            case 0:
                this.dontResend.sendToTarget();
                return;
            case 1:
                this.resend.sendToTarget();
                return;
            default:
                throw null;
        }
    }

    public MessageClickListener(int kind, Message dontResend, Message resend) {
        this.kind = kind;
        this.dontResend = dontResend;
        this.resend = resend;
    }
}
