package unnamed;

public interface GameListener {
    void onShow();

    void onHide();

    void onPause();

    void onResume();

    void onDestroy();

    void onKey(int i);

    void onRender(ImageSheet g);
}
