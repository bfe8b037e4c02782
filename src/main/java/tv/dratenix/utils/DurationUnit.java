package tv.dratenix.utils;

import java.util.concurrent.TimeUnit;

/**
 * A counterpart of {@link TimeUnit} whose conversions return fractional values.
 */
public enum DurationUnit {
    NANOSECONDS {
        public double toNanos(long d)   { return d; }
        public double toMicros(long d)  { return d / (C1 / C0); }
        public double toMillis(long d)  { return d / (C2 / C0); }
        public double toSeconds(long d) { return d / (C3 / C0); }
        public double toMinutes(long d) { return d / (C4 / C0); }
        public double toHours(long d)   { return d / (C5 / C0); }
        public double toDays(long d)    { return d / (C6 / C0); }

        TimeUnit getUnit() { return TimeUnit.NANOSECONDS; }
    },
    MICROSECONDS {
        public double toNanos(long d)   { return x(d, (C1 / C0)); }
        public double toMicros(long d)  { return d; }
        public double toMillis(long d)  { return d / (C2 / C1); }
        public double toSeconds(long d) { return d / (C3 / C1); }
        public double toMinutes(long d) { return d / (C4 / C1); }
        public double toHours(long d)   { return d / (C5 / C1); }
        public double toDays(long d)    { return d / (C6 / C1); }

        TimeUnit getUnit() { return TimeUnit.MICROSECONDS; }
    },
    MILLISECONDS {
        public double toNanos(long d)   { return x(d, (C2 / C0)); }
        public double toMicros(long d)  { return x(d, (C2 / C1)); }
        public double toMillis(long d)  { return d; }
        public double toSeconds(long d) { return d / (C3 / C2); }
        public double toMinutes(long d) { return d / (C4 / C2); }
        public double toHours(long d)   { return d / (C5 / C2); }
        public double toDays(long d)    { return d / (C6 / C2); }

        TimeUnit getUnit() { return TimeUnit.MILLISECONDS; }
    },
    SECONDS {
        public double toNanos(long d)   { return x(d, (C3 / C0)); }
        public double toMicros(long d)  { return x(d, (C3 / C1)); }
        public double toMillis(long d)  { return x(d, (C3 / C2)); }
        public double toSeconds(long d) { return d; }
        public double toMinutes(long d) { return d / (C4 / C3); }
        public double toHours(long d)   { return d / (C5 / C3); }
        public double toDays(long d)    { return d / (C6 / C3); }

        TimeUnit getUnit() { return TimeUnit.SECONDS; }
    },
    MINUTES {
        public double toNanos(long d)   { return x(d, (C4 / C0)); }
        public double toMicros(long d)  { return x(d, (C4 / C1)); }
        public double toMillis(long d)  { return x(d, (C4 / C2)); }
        public double toSeconds(long d) { return x(d, (C4 / C3)); }
        public double toMinutes(long d) { return d; }
        public double toHours(long d)   { return d / (C5 / C4); }
        public double toDays(long d)    { return d / (C6 / C4); }

        TimeUnit getUnit() { return TimeUnit.MINUTES; }
    },
    HOURS {
        public double toNanos(long d)   { return x(d, (C5 / C0)); }
        public double toMicros(long d)  { return x(d, (C5 / C1)); }
        public double toMillis(long d)  { return x(d, (C5 / C2)); }
        public double toSeconds(long d) { return x(d, (C5 / C3)); }
        public double toMinutes(long d) { return x(d, (C5 / C4)); }
        public double toHours(long d)   { return d; }
        public double toDays(long d)    { return d / (C6 / C5); }

        TimeUnit getUnit() { return TimeUnit.HOURS; }
    },
    DAYS {
        public double toNanos(long d)   { return x(d, (C6 / C0)); }
        public double toMicros(long d)  { return x(d, (C6 / C1)); }
        public double toMillis(long d)  { return x(d, (C6 / C2)); }
        public double toSeconds(long d) { return x(d, (C6 / C3)); }
        public double toMinutes(long d) { return x(d, (C6 / C4)); }
        public double toHours(long d)   { return x(d, (C6 / C5)); }
        public double toDays(long d)    { return d; }

        TimeUnit getUnit() { return TimeUnit.DAYS; }
    };

    abstract TimeUnit getUnit();

    /**
     * Scale d by m.
     * This has a short name to make above code more readable.
     */
    static double x(long d, double m) {
        // The multiplication is done in double, so large values lose precision instead of
        // overflowing as long would.
        return d * m;
    }

    public abstract double toNanos(long duration);

    public abstract double toMicros(long duration);

    public abstract double toMillis(long duration);

    public abstract double toSeconds(long duration);

    public abstract double toMinutes(long duration);

    public abstract double toHours(long duration);

    public abstract double toDays(long duration);

    /**
     * These are the number of nanoseconds in each unit, from nanoseconds up to days: 1, 1e3, 1e6,
     * 1e9, 6e10, 3.6e12 and 8.64e13.
     */
    static final double C0 = 1.0;
    static final double C1 = C0 * 1000L;
    static final double C2 = C1 * 1000L;
    static final double C3 = C2 * 1000L;
    static final double C4 = C3 * 60L;
    static final double C5 = C4 * 60L;
    static final double C6 = C5 * 24L;

    /**
     * Gets the reminder nanoseconds, truncating added units.
     *
     * @param duration the duration to convert.
     * @return the truncated value.
     */
    public int takeNanos(long duration) {
        // The duration is turned to whole nanoseconds through TimeUnit, then kept modulo 1000:
        // 1,234,567 ns gives 567.
        return reminder(getUnit().toNanos(duration), 1000);
    }

    /**
     * Gets the reminder microseconds, truncating added units.
     *
     * @param duration the duration to convert.
     * @return the truncated value.
     */
    public int takeMicros(long duration) {
        return reminder(getUnit().toMicros(duration), 1000);
    }

    /**
     * Gets the reminder milliseconds, truncating added units.
     *
     * @param duration the duration to convert.
     * @return the truncated value.
     */
    public int takeMillis(long duration) {
        return reminder(getUnit().toMillis(duration), 1000);
    }

    /**
     * Gets the reminder seconds, truncating added units.
     *
     * @param duration the duration to convert.
     * @return the truncated value.
     */
    public int takeSeconds(long duration) {
        // For example, 3725 SECONDS gives 5 here, because 3725 mod 60 is 5.
        return reminder(getUnit().toSeconds(duration), 60);
    }

    /**
     * Gets the reminder minutes, truncating added units.
     *
     * @param duration the duration to convert.
     * @return the truncated value.
     */
    public int takeMinutes(long duration) {
        return reminder(getUnit().toMinutes(duration), 60);
    }

    /**
     * Gets the reminder hours, truncating added units.
     *
     * @param duration the duration to convert.
     * @return the truncated value.
     */
    public int takeHours(long duration) {
        // This gives the hours left after whole days are removed, so the value is in 0 to 23.
        return reminder(getUnit().toHours(duration), 24);
    }

    /**
     * Gets the whole days of the duration.
     *
     * @param duration the duration to convert.
     * @return the truncated value.
     */
    public long takeDays(long duration) {
        // TimeUnit truncates toward zero, so 47 hours gives 1 day.
        return getUnit().toDays(duration);
    }


    /**
     * Formats the duration using the format '{@code H:MM:SS}', or '{@code MM:SS}' when under an hour.
     *
     * @param duration the duration expressed in this unit.
     * @return the formatted string.
     */
    public String formatH_MM_SS(long duration) {
        int seconds = takeSeconds(duration);
        int minutes = takeMinutes(duration);
        // Hours are not wrapped at 24, so days roll into the hour field: 90000 SECONDS gives
        // "25:00:00".
        long hours = getUnit().toHours(duration);
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            // 3725 SECONDS formats as "1:02:05", and 125 SECONDS formats as "02:05".
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    static int reminder(long d, long m) {
        // Java's % keeps the sign of the dividend, so negative durations give negative parts.
        return (int) (d % m);
    }
}
