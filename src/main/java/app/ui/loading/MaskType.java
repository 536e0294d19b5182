/*
 * Mask choices for LoadingDialog that control dimming and touch pass-through.
 */
package app.ui.loading;

public enum MaskType {
    NONE, CLEAR, BLACK
}
