/*
 * Supplies the web client REST API, named webclient with version 1, as a RestApiProviderService:
 * it builds one Jackson ObjectMapper with custom Size and HideElementsConfiguration deserializers,
 * wraps it in a JSON provider, and registers that provider with security, validation and both
 * resource classes in a Jersey ResourceConfig. The same mapper is exposed through getObjectMapper,
 * so JSON handled by the resources and by other users of the mapper follows the same rules.
 */
package com.calnolio.summa.servlet.rest.webclient;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.calnolio.sarah.servlet.rest.RestApiProviderService;
import com.calnolio.sarah.servlet.rest.config.ResourceConfigUtil;
import com.calnolio.sarah.servlet.rest.validation.ParameterExceptionMapper;
import com.calnolio.sarah.servlet.rest.validation.RequiredQueryParameterValidationFilter;
import com.calnolio.sarah.servlet.rest.webclient.security.SecurityFeature;
import com.calnolio.summa.servlet.rest.jackson.serdes.HideElementsConfigurationDeserializer;
import com.calnolio.summa.servlet.rest.jackson.serdes.SizeDeserializer;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;
import com.calnolio.user.database.model.Size;

import org.glassfish.jersey.server.ResourceConfig;
import org.jetbrains.annotations.NotNull;

public class WebClientRestApi implements RestApiProviderService {
    
    private final ObjectMapper objectMapper;
    private final JacksonJsonProvider jsonProvider;
    
    public WebClientRestApi() {
        SimpleModule deserModule = new SimpleModule().addDeserializer(Size.class,
                                                                      new SizeDeserializer(Size.class))
            .addDeserializer(HideElementsConfiguration.class,
                             new HideElementsConfigurationDeserializer(HideElementsConfiguration.class));
        objectMapper = new ObjectMapper().registerModule(deserModule);
        // Null-valued properties are left out of serialized output, so clients see absent fields
        // rather than explicit nulls.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        jsonProvider = new JacksonJsonProvider(objectMapper);
    }
    
    @NotNull
    public String getName() {
        return "webclient";
    }

    public int getVersion() {
        return 1;
    }
    
    @NotNull
    public ResourceConfig getResourceConfig() {
        // The provider instance, not its class, is registered so Jersey uses this configured
        // mapper instead of building a default one.
        return ResourceConfigUtil.getDefaultResourceConfig()
            .register(SecurityFeature.class)
            .register(RequiredQueryParameterValidationFilter.class)
            .register(ParameterExceptionMapper.class)
            .register(jsonProvider)
            .register(WebClientRestResource.class)
            .register(UserConfigurationRestResource.class);
    }

    @NotNull
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
