/*
 * Holds an immutable traffic light setting: for each of green, yellow and red, an on/off flag and
 * a numeric range value. It can be built directly, as all-off defaults, from three URL values
 * where "-" means off, or from a persisted string. The persisted string is pipe-separated and
 * starts with a version tag. createByPersistent reads three tagged layouts, while toPersistent
 * writes only the V3 layout, so its output is read back by the V3 branch. toURLString produces the
 * three values that createByUrlParamters parses, joined by a separator the caller chooses.
 */
package com.calnolio.summa.client.viewconfig;

import java.io.Serializable;

import ln.base_util.LNStringTokenizer;

/**
 * The traffic light configuration stores the activation flags and the values of the
 * green, yellow and red range.
 */
public class TrafficLightConfiguration implements Serializable {
    /**
     * Version tags that open a persisted string. Only the V3 tag is ever written; the other two
     * are only read.
     */
    private static final String COMPARE_V1_TAG = "CompareConfiguration_V1";
    private static final String TRAFFIC_LIGHT_V2_TAG = "TrafficLightConfiguration_V2";
    private static final String TRAFFIC_LIGHT_V3_TAG = "TrafficLightConfiguration_V3";
    private static final String FIELD_SEPARATOR = "|";
    /**
     * Marks a disabled range in URL values; a disabled range is written as this marker instead of
     * its number.
     */
    private static final String DISABLED_RANGE_MARKER = "-";

    /**
     * A factory method to create a new traffic light configuration
     */
    public static TrafficLightConfiguration create(boolean greenRangeActivated, boolean yellowRangeActivated, boolean redRangeActivated,
                                                   double greenRange, double yellowRange, double redRange) {
        return new TrafficLightConfiguration(greenRangeActivated, yellowRangeActivated, redRangeActivated, greenRange, yellowRange, redRange);
    }

    /**
     * The default ranges are all turned off with a value of 0.0
     */
    public static TrafficLightConfiguration createDefault() {
        return new TrafficLightConfiguration(false, false, false , 0.0, 0.0, 0.0);
    }

    /**
     * Create a traffic light configuration out of a <tt>String</tt> representation used in the URL
     */
    public static TrafficLightConfiguration createByUrlParamters(String greenRange, String yellowRange, String redRange) {
        // Any value other than "-" counts as active and is parsed with Double.valueOf. So "12.5"
        // gives active 12.5, "-" gives inactive 0.0, and a non-numeric string throws
        // NumberFormatException. A null argument is taken as active and then throws from
        // Double.valueOf.
        boolean greenRangeActivated = !DISABLED_RANGE_MARKER.equals(greenRange);
        double parsedGreenRange = greenRangeActivated ? Double.valueOf(greenRange) : 0.0;

        boolean yellowRangeActivated = !DISABLED_RANGE_MARKER.equals(yellowRange);
        double parsedYellowRange = yellowRangeActivated ? Double.valueOf(yellowRange) : 0.0;

        boolean redRangeActivated = !DISABLED_RANGE_MARKER.equals(redRange);
        double parsedRedRange =  redRangeActivated ? Double.valueOf(redRange) : 0.0;

        return new TrafficLightConfiguration(greenRangeActivated, yellowRangeActivated, redRangeActivated, parsedGreenRange, parsedYellowRange, parsedRedRange);
    }

    /**
     * Create the configuration by the persistent value.
     *
     * The configuration depends on the given persistent value's version.
     */
    public static TrafficLightConfiguration createByPersistent(String trafficLightConfiguration) {
        LNStringTokenizer stringTokenizer = new LNStringTokenizer(trafficLightConfiguration, FIELD_SEPARATOR);

        // The first token is the version tag that selects one of the layouts below; an unknown tag
        // throws IllegalArgumentException.
        String token = stringTokenizer.nextToken();

        double greenRange;
        double yellowRange;
        double redRange;

        boolean greenRangeActivated;
        boolean yellowRangeActivated;
        boolean redRangeActivated;

        // In this layout the third and fourth fields carry the values. For example,
        // "CompareConfiguration_V1|1|2|5.0|10.0" gives green 5.0 active and yellow and red 10.0
        // active.
        if (COMPARE_V1_TAG.equals(token)) {
            // the first two values are not needed
            stringTokenizer.nextToken();
            stringTokenizer.nextToken();

            // the second value is used for both the yellow and the red range
            greenRange = Double.parseDouble(stringTokenizer.nextToken());
            yellowRange = Double.parseDouble(stringTokenizer.nextToken());
            redRange = yellowRange;

            // a range is activated only when its value is not 0.0
            greenRangeActivated = greenRange != 0.0;
            yellowRangeActivated = yellowRange != 0.0;
            redRangeActivated = redRange != 0.0;
        } else if (TRAFFIC_LIGHT_V2_TAG.equals(token)) {
            // the V2 supports only two ranges, the second value is used for both the yellow and the red range
            greenRange = Double.parseDouble(stringTokenizer.nextToken());
            yellowRange = Double.parseDouble(stringTokenizer.nextToken());
            redRange = yellowRange;

            // a range is activated only when its value is not 0.0
            greenRangeActivated = greenRange != 0.0;
            yellowRangeActivated = yellowRange != 0.0;
            redRangeActivated = redRange != 0.0;
        } else if (TRAFFIC_LIGHT_V3_TAG.equals(token)) {
            // V3 stores flags and values separately, so a range can be off while keeping a nonzero
            // value; the V1 and V2 branches cannot produce that.
            greenRangeActivated = Boolean.parseBoolean(stringTokenizer.nextToken());
            yellowRangeActivated = Boolean.parseBoolean(stringTokenizer.nextToken());
            redRangeActivated = Boolean.parseBoolean(stringTokenizer.nextToken());

            greenRange = Double.parseDouble(stringTokenizer.nextToken());
            yellowRange = Double.parseDouble(stringTokenizer.nextToken());
            redRange = Double.parseDouble(stringTokenizer.nextToken());
        } else {
            throw new IllegalArgumentException("Could not parse: " + trafficLightConfiguration);
        }

        return new TrafficLightConfiguration(greenRangeActivated, yellowRangeActivated, redRangeActivated, greenRange, yellowRange, redRange);
    }


    private final boolean greenRangeActivated;
    private final boolean yellowRangeActivated;
    private final boolean redRangeActivated;

    private final double greenRange;
    private final double yellowRange;
    private final double redRange;

    private TrafficLightConfiguration(boolean greenRangeActivated, boolean yellowRangeActivated, boolean redRangeActivated, double greenRange, double yellowRange, double redRange) {
        this.greenRangeActivated = greenRangeActivated;
        this.yellowRangeActivated = yellowRangeActivated;
        this.redRangeActivated = redRangeActivated;
        this.greenRange = greenRange;
        this.yellowRange = yellowRange;
        this.redRange = redRange;
    }

    public boolean isGreenRangeActivated() {
	    return greenRangeActivated;
    }

	public boolean isYellowRangeActivated() {
		return yellowRangeActivated;
	}

	public boolean isRedRangeActivated() {
		return redRangeActivated;
	}

	public double getGreenRange() {
	    return greenRange;
    }

    public double getYellowRange() {
        return yellowRange;
    }

    public double getRedRange() {
        return redRange;
    }

    /**
     * Convert this class to its persistent form.
     * The persistent is separated by the {@link #FIELD_SEPARATOR}
     */
    public String toPersistent() {
        // Writes the tag, three flags and three values, each followed by the separator; the
        // defaults give "TrafficLightConfiguration_V3|false|false|false|0.0|0.0|0.0|". The field
        // order must match the V3 branch of createByPersistent.
        return TRAFFIC_LIGHT_V3_TAG +
                FIELD_SEPARATOR +
                greenRangeActivated +
                FIELD_SEPARATOR +
                yellowRangeActivated +
                FIELD_SEPARATOR +
                redRangeActivated +
                FIELD_SEPARATOR +
                greenRange +
                FIELD_SEPARATOR +
                yellowRange +
                FIELD_SEPARATOR +
                redRange +
                FIELD_SEPARATOR;
    }

    /**
     * Writes green, yellow and red in that order, with the separator between them but not after
     * the last. A disabled range writes "-" and drops its value: active green 5.0, inactive yellow
     * and active red 9.0 with "," give "5.0,-,9.0". A round trip through createByUrlParamters
     * therefore resets a disabled range's value to 0.0.
     */
    public String toURLString(String separator) {
    	String urlStringEnded = "";
    	if(isGreenRangeActivated()) {
    		urlStringEnded += greenRange;
    	} else {
    		urlStringEnded += DISABLED_RANGE_MARKER;
    	}
    	urlStringEnded += separator;
    	
    	if(isYellowRangeActivated()) {
    		urlStringEnded += yellowRange;
    	} else {
    		urlStringEnded += DISABLED_RANGE_MARKER;
    	}
    	urlStringEnded += separator;
    	
       	if(isRedRangeActivated()) {
    		urlStringEnded += redRange;
    	} else {
    		urlStringEnded += DISABLED_RANGE_MARKER;
    	}
    	
        // Convert the traffic light configuration to a string to be used in the URL
        return urlStringEnded;
    }

    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrafficLightConfiguration)) return false;

        TrafficLightConfiguration that = (TrafficLightConfiguration) o;

        // Doubles are compared with Double.compare, so 0.0 and -0.0 differ and NaN equals NaN,
        // unlike with ==.
        if (Double.compare(that.greenRange, greenRange) != 0) return false;
        if (greenRangeActivated != that.greenRangeActivated) return false;
        if (Double.compare(that.redRange, redRange) != 0) return false;
        if (redRangeActivated != that.redRangeActivated) return false;
        if (Double.compare(that.yellowRange, yellowRange) != 0) return false;
        if (yellowRangeActivated != that.yellowRangeActivated) return false;

        return true;
    }

    @Override
	public int hashCode() {
        int result;
        long temp;
        result = (greenRangeActivated ? 1 : 0);
        result = 31 * result + (yellowRangeActivated ? 1 : 0);
        result = 31 * result + (redRangeActivated ? 1 : 0);
        // Each double is hashed from its bit pattern folded to 32 bits. +0.0 hashes to 0 and -0.0
        // to its own nonzero bits, consistent with equals treating them as different.
        temp = greenRange != +0.0d ? Double.doubleToLongBits(greenRange) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = yellowRange != +0.0d ? Double.doubleToLongBits(yellowRange) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = redRange != +0.0d ? Double.doubleToLongBits(redRange) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
