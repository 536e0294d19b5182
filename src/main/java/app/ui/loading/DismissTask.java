/*
 * Runnable that dismisses its LoadingDialog when run, posted for the show timeout.
 */
package app.ui.loading;

public final class DismissTask implements Runnable {
    @Override
    public final void run() {
        owner.dismiss();
    }

    public DismissTask(LoadingDialog owner) {
        this.owner = owner;
    }

    public final LoadingDialog owner;
}
