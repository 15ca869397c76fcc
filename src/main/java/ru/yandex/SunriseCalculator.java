/*
 * Computes the time of a solar event for a day and a position, using polynomial series in Julian
 * centuries for the sun's position. computeSunTime converts the day into centuries since J2000,
 * gets the equation of time and the declination, solves the hour angle for the given angle, and
 * turns it into minutes after midnight UTC. It runs twice so the second pass evaluates the sun at
 * the first estimate's time. An infinite result marks a day with no hour angle for that angle.
 */
package ru.yandex;

public final class SunriseCalculator {

    /**
     * Shifts angle by whole ranges into [minimumAngle, maximumAngle). For example, wrapAngle(370,
     * 0, 360) gives 10 and wrapAngle(-30, 0, 360) gives 330.
     */
    public static final double wrapAngle(double angle, final double minimumAngle,
                                         final double maximumAngle) {
        final double range = maximumAngle - minimumAngle;
        while (angle < minimumAngle) {
            angle += range;
        }
        while (angle >= maximumAngle) {
            angle -= range;
        }
        return angle;
    }

    public static final double computeSunTime(final boolean rising, double jd,
                                              final double lat, final double lon, final double angle) {
        // Starting at 0 makes the first pass evaluate the sun at jd itself.
        double result = 0.f;
        for (int i = 0; i < 2; ++i) {
            // the second pass refines the estimate from the first one
            double timeUTC = result;
            // result is in minutes, and dividing by 1440 turns it into days, so 360 minutes adds
            // 0.25 day.
            final double newTime = jd + timeUTC / 1440.d;
            // Julian centuries since J2000.0: jd 2451545 gives t = 0, and adding 36525 days gives
            // t = 1.
            final double t = (newTime - 2451545.d) / 36525.d;
            final double eqTime = getEquationOfTime(t);
            final double solarDec = getSunDeclination(t);
            final double hourAngle = getHourAngle(rising, lat, solarDec, angle);
            // Four minutes per degree of rotation. For example, lon 0, an hour angle of 90° and
            // eqTime 0 give 720 − 360 = 360 minutes, which is 06:00.
            result = 720.d - 4.d * (lon + toDegrees(hourAngle)) - eqTime;
// in minutes
            if (result == Double.POSITIVE_INFINITY) {
                // The infinite hour angle is returned at once, since it can't serve as a time for
                // the second pass. For a rise, cosh < -0.999 yields -Infinity and cosh > 0.999
                // yields +Infinity; a set gives the opposite signs.
                return Double.POSITIVE_INFINITY;
            }
            if (result == Double.NEGATIVE_INFINITY) {
                return Double.NEGATIVE_INFINITY;
            }
        }
        return result;
    }

    /**
     * Repeats the mean-obliquity series inline and adds the same cos(125.04 − 1934.136·t) term as
     * getObliquityCorrectionDegrees. Declination is asin(sin ε · sin λ) with λ the corrected
     * longitude.
     */
    private static final double getSunDeclination(final double t) {
        final double e = 23.d + (26.d + (21.448d - t *
                (46.815d + t * (0.00059d - t * (0.001813d)))) / 60
        ) / 60.d;
        final double epsilon = e + 0.00256d * Math.cos(toRadians(125.04d - 1934.136d * t));
        // apparent longitude of the sun
        final double ll = getSunTrueLongitude(t) - 0.00569d
                - 0.00478d * Math.sin(toRadians(125.04d - 1934.136d * t));
        final double radians = toRadians(epsilon);
        return toDegrees(Math.asin(Math.sin(radians) * Math.sin(toRadians(ll))));
    }

    private static final double getHourAngle(final boolean rising, final double lat,
                                             final double solarDec, final double offsetAngle) {
        final double latitudeInRadians = toRadians(lat);
        final double solarDecInRadians = toRadians(solarDec);
        // angle acts as a zenith angle because cos(angle) is used. At latitude 0 with angle 90,
        // cosh is 0, giving an hour angle of 90°, six hours from noon.
        final double cosh = Math.cos(toRadians(offsetAngle)) /
                (Math.cos(latitudeInRadians) * Math.cos(solarDecInRadians)) -
                Math.tan(latitudeInRadians) * Math.tan(solarDecInRadians);
        final double result;
        // The ±0.999 limits stop acos from seeing values at or beyond ±1. Returning an infinity
        // lets computeSunTime report that no time exists.
        if (cosh < -0.999) {
            result = Double.POSITIVE_INFINITY;
        } else if (cosh > 0.999) {
            result = Double.NEGATIVE_INFINITY;
        } else {
            result = Math.acos(cosh);
        }
        // Rising returns a positive angle, which computeSunTime subtracts to give a time before
        // noon; setting negates it to give a time after noon.
        return rising ? result : -result;
    }

    private static final double getEquationOfTime(final double t) {
        final double epsilon = getObliquityCorrectionDegrees(t);
        final double l0 = getSunGeometricMeanLongitude(t);
        final double e = getSunOrbitEccentricity(t);
        final double m = getSunGeometricMeanAnomaly(t);
        // y = tan²(ε/2), the factor used by every obliquity term of the series.
        double y = Math.tan(toRadians(epsilon) / 2.d);
        y *= y;
        final double sin2l0 = Math.sin(2.0 * toRadians(l0));
        final double sinm = Math.sin(toRadians(m));
        final double cos2l0 = Math.cos(2.0 * toRadians(l0));
        final double sin4l0 = Math.sin(4.0 * toRadians(l0));
        final double sin2m = Math.sin(2.0 * toRadians(m));
        final double Etime = y * sin2l0 - 2.0 * e * sinm + 4.0 * e * y * sinm *
                cos2l0 - 0.5 * y * y * sin4l0 - 1.25 * e * e * sin2m;
        // The series is in radians; converting to degrees and multiplying by 4 gives minutes,
        // since 360° spans 1440 minutes.
        return toDegrees(Etime) * 4.0; //in minutes of time
    }

    private static final double getObliquityCorrectionDegrees(final double t) {
        final double epsilon0 = getMeanObliquityOfEcliptic(t);
        final double omega = 125.04d - 1934.136d * t;
        return epsilon0 + 0.00256d * Math.cos(toRadians(omega)); //in degrees
    }

    /**
     * Builds degrees from 23° 26′ plus seconds. At t = 0 this is 23 + (26 + 21.448/60)/60 ≈
     * 23.439291°.
     */
    private static final double getMeanObliquityOfEcliptic(final double t) {
        final double secondsIn60Fraction = 21.448d - t *
                (46.8150d + t * (0.00059d - t * (0.001813d)));
        final double seconds = secondsIn60Fraction / 60.d;
        final double minutesIn60Fraction = 26.d + seconds;
        final double minutes = minutesIn60Fraction / 60.d;
        return 23.d + minutes; //in degrees
    }

    private static final double getSunTrueLongitude(final double t) {
        return getSunGeometricMeanLongitude(t) + getSunEquationOfCenter(t);
    }

    /**
     * Sum of the sin M, sin 2M and sin 3M terms in degrees; mrad + mrad and mrad + mrad + mrad
     * form 2M and 3M.
     */
    private static final double getSunEquationOfCenter(final double t) {
        final double m = getSunGeometricMeanAnomaly(t);
        final double mrad = toRadians(m);
        final double sinm = Math.sin(mrad);
        final double sin2m = Math.sin(mrad + mrad);
        final double sin3m = Math.sin(mrad + mrad + mrad);
        return sinm * (1.914602d - t *
                (0.004817d + 0.000014d * t)) + sin2m * (0.019993d - 0.000101d * t) + sin3m * 0.000289d;
//in degrees
    }

    /**
     * Not reduced to 0..360, since it only feeds sin and cos.
     */
    private static final double getSunGeometricMeanAnomaly(final double t) {
        return 357.52911d + t * (35999.05029d - 0.0001537d * t); //in degrees
    }

    private static final double getSunOrbitEccentricity(final double t) {
        return 0.016708634d - t * (0.000042037d + 0.0000001267d * t); // Earth orbit unitless
    }

    /**
     * Reduced into [0, 360] by whole turns. At t = 1 the raw value 36281.2366 becomes 281.2366
     * after subtracting 100 × 360.
     */
    private static final double getSunGeometricMeanLongitude(final double t) {
        double L0 = 280.46646d + t * (36000.76983d + 0.0003032d * t);
        while (L0 > 360.d) {
            L0 -= 360.d;
        }
        while (L0 < 0.d) {
            L0 += 360.d;
        }
        return L0;// in degrees
    }

    private static final double toRadians(final double degrees) {
        return degrees * Math.PI / 180.d;
    }

    private static final double toDegrees(final double radians) {
        return radians * 180.d / Math.PI;
    }
}
