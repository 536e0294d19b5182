/*
 * Paired hooks for an object that is switched into and out of an active state.
 */
package app.api;

public interface Activatable {
    public void onActivated();
    public void onDeactivated();
}
