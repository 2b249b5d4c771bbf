/*
 * Serves the JAX-RS endpoints under /user that read and change the current session user's
 * settings: onboarding tips, active aggregations, box sizes, view configuration, model locale and
 * localization. Each handler runs its body through session.withSarahReadAccess, and the settings
 * handlers fetch the session's UserSettingsConfiguration through UserSettingsProperty and then
 * read it or call one setter on it. The model locale handlers share one literal key for the global
 * locale: the list endpoint emits it first and validateModelLocale accepts it without an attribute
 * lookup.
 */
package com.calnolio.summa.servlet.rest.webclient;

import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.servlet.rest.validation.Required;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.servlet.rest.webclient.container.Localization;
import com.calnolio.summa.servlet.rest.webclient.container.ModelLocale;
import com.calnolio.summa.servlet.rest.webclient.container.UserConfiguration;
import com.calnolio.summa.servlet.rest.webclient.dimension.DimensionsProperty;
import com.calnolio.summa.servlet.rest.webclient.user.UserSettingsConfiguration;
import com.calnolio.summa.servlet.rest.webclient.user.UserSettingsProperty;
import com.calnolio.summa.servlet.rest.webclient.viewconfig.WebClientViewConfiguration;
import com.calnolio.user.database.model.Aggregation;
import com.calnolio.user.database.model.Size;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/user")
public class UserConfigurationRestResource {

    /**
     * Injected by JAX-RS; every handler reads or updates state through this session.
     */
    @Context
    WebClientSession session;


    /**
     * Returns the current configuration of the logged in user, including saved user preferences and other
     * application configurations.
     */
    @GET
    @Path("configuration")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserConfiguration() {
        return session.withSarahReadAccess(() -> {
            UserSettingsConfiguration userSettingsConfig =
                UserSettingsProperty.getSessionUserSettingsConfiguration(session);
            // Aggregations are sent as their enum constant names, a set of strings, while the PUT
            // endpoint reads them back as Aggregation values; the model locale id comes from the
            // session rather than from the settings object.
            return new UserConfiguration(
                userSettingsConfig.isOnboardingTipsEnabled(),
                Localization.ofLanguageAndFormattingProvider(session.getLanguageAndFormattingProvider()),
                userSettingsConfig.getActiveAggregations().stream().map(Enum::name).collect(Collectors.toSet()),
                userSettingsConfig.getBoxSizes(),
                userSettingsConfig.getViewConfiguration(),
                session.getModelLocaleId()
            );
        });
    }
    
    /**
     * Changes the onboarding tips enablement for the current user.
     */
    @PUT
    @Path("configuration/onboardingtips")
    public Response putOnboardingTips(@Required@QueryParam("enabled") boolean onboardingTipsEnabled) {
        return session.withSarahReadAccess(() -> {
            UserSettingsConfiguration userSettingsConfig =
                UserSettingsProperty.getSessionUserSettingsConfiguration(session);
            // Only this flag is set; the rest of the settings object is not touched by this
            // handler.
            userSettingsConfig.setOnboardingTipsEnabled(onboardingTipsEnabled);
            return Response.ok().build();
        });
    }
    
    /**
     * Sets active aggregations for the current user.
     */
    @PUT
    @Path("configuration/activeaggregations")
    @Produces(MediaType.APPLICATION_JSON)
    public Response putActiveAggregations(Set<Aggregation> activeAggregations) {
        return session.withSarahReadAccess(() -> {
            UserSettingsConfiguration userSettingsConfig =
                UserSettingsProperty.getSessionUserSettingsConfiguration(session);
            // The request body arrives as a JSON array of Aggregation constant names, the same
            // strings getUserConfiguration emits.
            userSettingsConfig.setActiveAggregations(activeAggregations);
            return Response.ok().build();
        });
    }
    
    /**
     * Sets box sizes by box id.
     */
    @PUT
    @Path("configuration/boxsizes")
    @Produces(MediaType.APPLICATION_JSON)
    public Response putBoxSizes(Map<String, Size> boxSizes) {
        return session.withSarahReadAccess(() -> {
            UserSettingsConfiguration userSettingsConfig =
                UserSettingsProperty.getSessionUserSettingsConfiguration(session);
            // Each body entry maps a box id to a Size read by SizeDeserializer, so a box's width
            // or height can be null when its JSON omits that field.
            userSettingsConfig.setBoxSizes(boxSizes);
            return Response.ok().build();
        });
    }

    /**
     * Saves the view configuration for the logged in user.
     */
    @PUT
    @Path("configuration/viewconfigurations")
    public Response viewConfiguration(WebClientViewConfiguration viewConfiguration) {
        return session.withSarahReadAccess(() -> {
            UserSettingsConfiguration userSettings = UserSettingsProperty
                .getSessionUserSettingsConfiguration(session);
            userSettings.setViewConfiguration(viewConfiguration);
            return Response.ok().build();
        });
    }
    
    /**
     * Returns the global locale followed by all model locale attributes of the attribute model.
     */
    @GET
    @Path("configuration/modellocale/list")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getModelLocales() {
        return session.withSarahReadAccess(() -> {
            // Get all model locales
            Stream<ModelLocale> modelLocales = WebClientRestResource
                .asStream(ModelRoot.current().getAttributeModel().getRootFolder().getTreeIterator())
                .filter(PersistentAttribute.class::isInstance)
                .map(PersistentAttribute.class::cast)
                .filter(PersistentAttribute::isModelLocale)
                .map(ModelLocale::of);
            // Put the global locale first
            ModelLocale globalLocale = new ModelLocale(DisplayDataFormatContextManager.toDisplayString(
                (Data) ModelLocaleManager.GLOBAL_NAME), "____ global_key___");
            // Prepending puts the global entry at index 0 of the returned list, and its id is the
            // literal that validateModelLocale accepts.
            modelLocales = Stream.concat(Stream.of(globalLocale), modelLocales);

            // Streams are lazy, so the attribute tree is only walked here; collecting inside the
            // read-access block keeps that walk within it.
            return modelLocales.collect(Collectors.toList());
        });
    }

    /**
     * Updates the Model Locale for this session and reloads the session dimensions.
     */
    @PUT
    @Path("configuration/modellocale")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changeModelLocale(@NotNull ModelLocale modelLocale) {
        return session.withSarahReadAccess(() -> {
            // Check that id is a valid model locale
            String locId = validateModelLocale(modelLocale.getId());
            // An unknown id, or an attribute that is not a model locale, gives 400 with no body
            // and leaves the session's previous locale in place.
            if (locId == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // Set and reload dimensions
            session.setModelLocaleId(locId);
            // Runs after the id is stored, so it is handed a session that already carries the new
            // locale.
            DimensionsProperty.reloadSessionDimensionsProperty(session);

            return Response.ok().build();
        });
    }

    /**
     * Updates the Localization for this session.
     */
    @PUT
    @Path("configuration/localization")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changeLocalization(Localization localization) {
        // Checked before entering read access; BadRequestException makes JAX-RS answer 400 for a
        // missing or JSON null body.
        if (localization == null) {
            throw new BadRequestException();
        }
        return session.withSarahReadAccess(() -> {

            session.setLanguageAndFormattingProvider(localization.toLanguageAndFormattingProvider());

            return Response.ok().build();
        });
    }

    /**
     * Validates the specified Model Locale. The string should be either global or the id of a model locale attribute.
     */
    @Nullable
    private String validateModelLocale(@NotNull String modelLocale) {
        // Verify global
        if ("____ global_key___".equals(modelLocale)) {
            return modelLocale;
        }

        // Verify model locale attribute
        PersistentAttribute modelLocaleAttr = ModelRoot.current().getAttributeModel().getAttribute(modelLocale);
        // A missing attribute, or one not flagged as a model locale, yields null, which
        // changeModelLocale treats as invalid.
        if (modelLocaleAttr == null || !modelLocaleAttr.isModelLocale()) {
            return null;
        }

        // On success the input string itself is returned, so the session stores exactly the id the
        // client sent.
        return modelLocale;
    }
}
