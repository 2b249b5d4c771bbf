/*
 * Builds a HideElementsConfiguration from a JSON object by reading ten boolean flags by name from
 * the parsed tree and passing them to its constructor in a fixed order. A flag that is absent or
 * JSON null becomes false, so a partial object such as {"hideFormulas":true} yields a
 * configuration with only that flag set. Keys not read here are ignored.
 */
package com.calnolio.summa.servlet.rest.jackson.serdes;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.io.IOException;

public class HideElementsConfigurationDeserializer extends StdDeserializer<HideElementsConfiguration> {
    
    /**
     * Takes the handled class explicitly; WebClientRestApi passes HideElementsConfiguration.class
     * when it registers this deserializer.
     */
    public HideElementsConfigurationDeserializer(Class<HideElementsConfiguration> vc) {
        super(vc);
    }
    
    @Override
    public HideElementsConfiguration deserialize(JsonParser jsonParser, DeserializationContext deserContext)
        throws IOException, JsonProcessingException {

        // Reads the whole object into a tree so each flag can be looked up by name regardless of
        // its position in the input.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        boolean hideAccounts, hidePositions, hideCalculationSums, hideFormulas, hideCalculationSpecials,
            hideOrganisationElements, hideConsolidationSums, hideValuationLevels, hideLegalEntityPartners,
            hideTransactionTypes;

        // Jackson's asBoolean converts leniently: the text "true" gives true, a nonzero integer
        // gives true, and other text or an object gives false, so no present value makes this step
        // fail.
        hideAccounts = node.hasNonNull("hideAccounts") ? node.get("hideAccounts").asBoolean() : false;

        hidePositions = node.hasNonNull("hidePositions") ? node.get("hidePositions").asBoolean() : false;

        hideCalculationSums = node.hasNonNull("hideCalculationSums")
            ? node.get("hideCalculationSums").asBoolean()
            : false;

        hideFormulas = node.hasNonNull("hideFormulas") ? node.get("hideFormulas").asBoolean() : false;

        hideCalculationSpecials = node.hasNonNull("hideCalculationSpecials")
            ? node.get("hideCalculationSpecials").asBoolean()
            : false;

        hideOrganisationElements = node.hasNonNull("hideOrganisationElements")
            ? node.get("hideOrganisationElements").asBoolean()
            : false;

        hideConsolidationSums = node.hasNonNull("hideConsolidationSums")
            ? node.get("hideConsolidationSums").asBoolean()
            : false;

        hideValuationLevels = node.hasNonNull("hideValuationLevels")
            ? node.get("hideValuationLevels").asBoolean()
            : false;

        hideLegalEntityPartners = node.hasNonNull("hideLegalEntityPartners")
            ? node.get("hideLegalEntityPartners").asBoolean()
            : false;

        hideTransactionTypes = node.hasNonNull("hideTransactionTypes")
            ? node.get("hideTransactionTypes").asBoolean()
            : false;

        // The argument order must match the constructor's parameter order; all ten are booleans,
        // so a swap would still compile and silently exchange two flags.
        return new HideElementsConfiguration(hideAccounts,
                                             hidePositions,
                                             hideCalculationSums,
                                             hideFormulas,
                                             hideCalculationSpecials,
                                             hideOrganisationElements,
                                             hideConsolidationSums,
                                             hideValuationLevels,
                                             hideLegalEntityPartners,
                                             hideTransactionTypes);
    }
}
