/*
 * Writes a CellValue as a JSON object with up to two string fields, formattedValue and value,
 * leaving out whichever of the two is null; a cell with neither yields an empty object {}.
 */
package com.calnolio.summa.servlet.rest.jackson.serdes;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.calnolio.summa.servlet.rest.webclient.container.CellValue;

import java.io.IOException;

public class CellValueSerializer extends StdSerializer<CellValue> {
    
    public CellValueSerializer() {
        super(CellValue.class);
    }

    @Override
    public void serialize(CellValue cellValue, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // The start and end object tokens are written unconditionally, so the output is always a
        // well-formed object even when both fields are skipped.
        jsonGenerator.writeStartObject();
        try {
            if (cellValue.getFormattedValue() != null) {
                jsonGenerator.writeStringField("formattedValue", cellValue.getFormattedValue());
            }
        }
        catch (IOException e) {
            throw unwrapIoException(e);
        }
        try {
            if (cellValue.getValue() != null) {
                jsonGenerator.writeStringField("value", cellValue.getValue());
            }
        }
        catch (IOException e) {
            throw unwrapIoException(e);
        }
        jsonGenerator.writeEndObject();
    }
    
    private static IOException unwrapIoException(IOException exception) {
        return exception;
    }
}
