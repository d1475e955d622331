/*
 * Callbacks a screen implements for lifecycle, per-tick update, key input and drawing.
 */
package unnamed;

public interface GameListener {
    void onShow();

    void onHide();

    void onRestore();

    void onUpdate();

    void onKeyReleased();

    void onKey(int keyCode);

    void onRender(ImageSheet g);
}
