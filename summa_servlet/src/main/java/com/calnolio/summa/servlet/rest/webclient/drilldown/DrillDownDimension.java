/*
 * Lists four drill down dimensions and uses each constant's ordinal as its numeric id. The Jackson
 * serializer and deserializer attached through the annotations write and read that same ordinal as
 * a JSON number. Reordering or inserting constants therefore changes the ids and the meaning of
 * values that are already serialized.
 */
package com.calnolio.summa.servlet.rest.webclient.drilldown;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Enum for the possible drill down dimensions.<br>
 * A value is serialized as its ordinal.
 */
@JsonSerialize(using = DrillDownDimension.DrillDownDimensionSerializer.class)
@JsonDeserialize(using = DrillDownDimension.DrillDownDimensionDeserializer.class)
public enum DrillDownDimension {
    /** items dimension */
    items,
    /** partner dimension */
    partner,
    /** adjustment level dimension */
    adjustmentlevel,
    /** reporting unit dimension */
    reportingunit;

    @NotNull
    public static DrillDownDimension of(int dimensionId) {
        // The id indexes values() directly, so of(1) gives partner, and any id outside 0 to 3
        // throws ArrayIndexOutOfBoundsException.
        return DrillDownDimension.values()[dimensionId];
    }

    public int getDimensionId() {
        return this.ordinal();
    }

    /**
     * DrillDownDimension serializer
     */
    @SuppressWarnings("NullableProblems")
    public static class DrillDownDimensionSerializer extends StdSerializer<DrillDownDimension> {

        public DrillDownDimensionSerializer() {
            super(DrillDownDimension.class);
        }

        @Override
        public void serialize(DrillDownDimension value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // For example, adjustmentlevel is written as the number 2.
            gen.writeNumber(value.ordinal());
        }
    }

    /**
     * DrillDownDimension deserializer
     */
    public static class DrillDownDimensionDeserializer extends StdDeserializer<DrillDownDimension> {

        public DrillDownDimensionDeserializer() {
            super(DrillDownDimension.class);
        }

        @Override
        public DrillDownDimension deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The JSON value is read as a Byte and widened to int. For example, 3 gives
            // reportingunit, and an index outside the constants throws.
            int ordinal = p.readValueAs(Byte.class);
            return DrillDownDimension.values()[ordinal];
        }
    }
}
