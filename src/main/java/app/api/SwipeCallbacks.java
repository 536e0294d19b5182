package app.api;

/*
 * Callback used to react to user list actions
 */
public interface SwipeCallbacks {
    public void onItemSwiped(int position);
    /**
     * SwipeCallback.onMove passes the result of onItemMove back unchanged.
     */
    public boolean onItemMove(int fromPosition, int toPosition);
    public void setSwipeEnabled(boolean enabled);
}
