package tv.dratenix.ui;

public final class R {
    private R() {
        // Nothing
    }
}
