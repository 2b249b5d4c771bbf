/*
 * Declares the dimension REST API, version 1, and builds its Jersey ResourceConfig.
 * getResourceConfig starts from the shared default configuration and adds the security feature,
 * required-query-parameter validation, parameter exception mapping and Jackson JSON support. It
 * then registers the six dimension resources so that their paths are served under this API.
 */
package com.calnolio.summa.servlet.rest.dimension;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.calnolio.sarah.servlet.rest.RestApiProviderService;
import com.calnolio.sarah.servlet.rest.config.ResourceConfigUtil;
import com.calnolio.sarah.servlet.rest.validation.ParameterExceptionMapper;
import com.calnolio.sarah.servlet.rest.validation.RequiredQueryParameterValidationFilter;
import com.calnolio.sarah.servlet.rest.webclient.security.SecurityFeature;

import org.glassfish.jersey.server.ResourceConfig;
import org.jetbrains.annotations.NotNull;

public class DimensionRestApi implements RestApiProviderService {

    @NotNull
    @Override
    public String getName() {
        return "dimension";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @NotNull
    @Override
    public ResourceConfig getResourceConfig() {
        ResourceConfig resourceConfig = ResourceConfigUtil.getDefaultResourceConfig();

        // JacksonJsonProvider writes the ObjectNode trees built by the resources as JSON; a
        // resource class left out of this chain is not served.
        resourceConfig
                .register(SecurityFeature.class)
                .register(RequiredQueryParameterValidationFilter.class)
                .register(ParameterExceptionMapper.class)

                .register(JacksonJsonProvider.class)

                .register(DataLevelRestResource.class)
                .register(PartnerRestResource.class)
                .register(CurrencyRestResource.class)
                .register(AdjustmentLevelRestResource.class)
                .register(ReportingUnitRestResource.class)
                .register(FiscalYearRestResource.class);

        return resourceConfig;
    }

}
