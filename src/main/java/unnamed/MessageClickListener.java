package unnamed;

import android.content.DialogInterface;
import android.os.Message;

public final class MessageClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object firstMessage;
    public final Object secondMessage;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 sends firstMessage and kind 1 sends secondMessage; the other is never sent, and
        // other kinds throw.
        switch (this.kind) {
            case 0:
                ((Message) this.firstMessage).sendToTarget();
                return;
            case 1:
                ((Message) this.secondMessage).sendToTarget();
                return;
            default:
                throw null;
        }
    }

    public MessageClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.firstMessage = obj;
        this.secondMessage = obj2;
    }
}
