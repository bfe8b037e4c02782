package tv.dratenix.support;

public final class R {

    private R() {
    }

}
