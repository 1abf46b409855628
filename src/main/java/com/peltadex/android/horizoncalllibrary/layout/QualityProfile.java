/*
 * Pairs a quality level with an integer factor and precomputes sizing values from that factor, and
 * keeps one process-wide current profile in a static field. Four preset profiles are built when
 * the class loads. create, setCurrent and useDefault replace the current profile, and getCurrent
 * falls back to the HD preset when none is set.
 */
package com.peltadex.android.horizoncalllibrary.layout;

public final class QualityProfile
{
    public static final QualityProfile hdProfile = new QualityProfile(QualityLevel.HD, 3);
    public static final QualityProfile highProfile = new QualityProfile(QualityLevel.HIGH, 1);
    public static final QualityProfile mediumProfile = new QualityProfile(QualityLevel.MEDIUM, 1);
    public static final QualityProfile lowProfile = new QualityProfile(QualityLevel.LOW, 1);

    private final QualityLevel quality;
    private final int factor;
    private final int scaleLimit;
    private final int span;
    private final int squared;
    private int interval;

    private QualityProfile(QualityLevel quality, int factor)
    {
        this.quality = quality;
        this.factor = factor;
        // Integer division: factor 3 gives 40 and factor 1 gives 120. A factor of zero throws
        // ArithmeticException here.
        this.interval = 120 / this.factor;

        // Floors 100 over factor squared, so factor 3 gives 100.0 / 9 = 11.1, floored to 11.
        this.scaleLimit = (int) Math.floor(100.0 / (factor * factor));

        // Equals 120 only when factor divides 120 evenly; factor 7 gives 17 * 7 = 119.
        this.span = this.interval * factor;

        this.squared = (int) Math.pow(factor, 2);
    }

    private static QualityProfile instance;

    public static QualityProfile create(QualityLevel quality, int factor)
    {
        QualityProfile.instance = new QualityProfile(quality, factor);

        return QualityProfile.instance;
    }

    public static QualityProfile setCurrent(QualityProfile profile)
    {
        QualityProfile.instance = profile;

        return QualityProfile.instance;
    }

    public static QualityProfile getCurrent()
    {
        // Because of this fallback the method never returns null, even after setCurrent(null).
        if (QualityProfile.instance == null)
        {
            QualityProfile.instance = hdProfile;
        }

        return QualityProfile.instance;
    }

    public static QualityProfile useDefault()
    {
        QualityProfile.instance = hdProfile;

        return QualityProfile.instance;
    }

    public int getSpan()
    {
        return span;
    }

    public int getScaleLimit()
    {
        return scaleLimit;
    }

    public int getFactor()
    {
        return factor;
    }

    public QualityLevel getQuality()
    {
        return quality;
    }

    public int getInterval()
    {
        return interval;
    }

    /**
     * Out of 100 is always 100.
     */
    public int getMaxPercent()
    {
        return 100;
    }

    public int getSquared()
    {
        return squared;
    }
}
