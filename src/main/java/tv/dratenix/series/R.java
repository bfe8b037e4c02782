package tv.dratenix.series;

public final class R {
    private R() {
    }
}
