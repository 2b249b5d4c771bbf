/*
 * Reads a Size from a JSON object with optional integer width and height fields; a missing field
 * reaches the Size constructor as null, so {"width":200} gives width 200 and height null.
 */
package com.calnolio.summa.servlet.rest.jackson.serdes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.IntNode;
import com.calnolio.user.database.model.Size;

import java.io.IOException;

public class SizeDeserializer extends StdDeserializer<Size> {
    
    public SizeDeserializer(Class<Size> vc) {
        super(vc);
    }
    
    @Override
    public Size deserialize(JsonParser jsonParser, DeserializationContext deserContext)
        throws IOException {
        
        Integer width = null, height = null;
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        
        // The cast requires an int-valued node; a JSON null, a decimal or a number beyond int
        // range gives another node type and the cast throws ClassCastException.
        IntNode widthNode = (IntNode) node.get("width");
        if (null != widthNode) {
            width = (Integer) widthNode.numberValue();
        }
        IntNode heightNode = (IntNode) node.get("height");
        if (null != heightNode) {
            height = (Integer) heightNode.numberValue();
        }
        
        return new Size(width, height);
    }
}
