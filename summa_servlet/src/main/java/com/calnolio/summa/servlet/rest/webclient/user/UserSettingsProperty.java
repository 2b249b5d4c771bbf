/*
 * Keeps one UserSettingsConfiguration per web-client session as a session property. On first
 * access it loads the settings from the user model and from the web-client settings store, keyed
 * by the user's object ID. Callers then change that same object, and when the session is destroyed
 * it is written back to both places. View settings travel as persisted strings in the user's
 * app-frame view configuration map.
 */
package com.calnolio.summa.servlet.rest.webclient.user;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSessionProperty;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.summa.database.model.webclient.settings.PersistentSize;
import com.calnolio.summa.database.model.webclient.settings.PersistentUserSettings;
import com.calnolio.summa.servlet.rest.webclient.container.Localization;
import com.calnolio.summa.servlet.rest.webclient.viewconfig.WebClientViewConfiguration;
import com.calnolio.summa.shared.viewconfig.AdditionalOtherPeriodViewColumns;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ln.imdb.persistent.maps.PersistentHashMap;

import org.jetbrains.annotations.NotNull;

public class UserSettingsProperty implements WebClientSessionProperty {
    private static final String propertyKey = "UserSettingsPropertyKey";
    private static final String hideElementsConfigurationKey ="hideElementsConfiguration";

    /**
     * Returns the session's settings and loads them on the first call. The check, the load and the
     * put all run while holding the session's monitor, so two concurrent requests of one session
     * cannot both miss the property and load twice. The returned object is the live instance that
     * sessionDestroyed later persists.
     */
    @NotNull
    public static UserSettingsConfiguration getSessionUserSettingsConfiguration(@NotNull WebClientSession session) {
        UserSettingsProperty property;
        synchronized (session) {
            property = (UserSettingsProperty) session.getSessionProperty(propertyKey);
            if (property == null) {
                property = new UserSettingsProperty();
                property.loadUserSettings(session.getSessionUser());
                session.putSessionProperty(property);
            }
        }
        return property.configuration;
    }

    private UserSettingsConfiguration configuration = null;

    private UserSettingsProperty() {}

    @NotNull
    public String getPropertyKey() {
        return propertyKey;
    }

    /**
     * Runs when the session ends and writes the settings held during the session back to storage.
     */
    public void sessionDestroyed(@NotNull WebClientSession session) {
        this.storeUserSettings(session.getSessionUser());
    }

    private void storeUserSettings(@NotNull SessionUser sessionUser) {
        User modelUser = (User) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(sessionUser.getObjectID());

        modelUser.setOnboardingTipsEnabled(configuration.isOnboardingTipsEnabled());
        modelUser.setActiveAggregations(configuration.getActiveAggregations());

        // Rebuilds the box sizes as persisted values. For example, an entry named chart with width
        // 300 and height 200 becomes PersistentSize(300, 200) under chart. They are stored under
        // the same user-derived key that loadUserSettings reads.
        PersistentHashMap persistentBoxSizes = new PersistentHashMap(
                configuration.getBoxSizes().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e ->
                        new PersistentSize(e.getValue().getWidth(), e.getValue().getHeight()))));
        PersistentUserSettings settings = new PersistentUserSettings(sessionUser, persistentBoxSizes);
        WebClientSessionSubModelRoot.current().getWebClientSettings().store(
                PersistentUserSettings.createPersistenceKey(sessionUser.getObjectID()), settings);

        Map<String, Object> appFrameViewConfig = modelUser.getAppFrameViewConfig();
        // A user without a stored view configuration starts from an empty map, so both entries
        // below can be written.
        if(appFrameViewConfig ==null){
            appFrameViewConfig = new HashMap<>();
        }
        HideElementsConfiguration hideElementsConfiguration =
                configuration.getViewConfiguration().getHideElementsConfiguration();
        AdditionalOtherPeriodViewColumns additionalOtherColumns =
                configuration.getViewConfiguration().getAdditionalOtherColumns();
        appFrameViewConfig.put(hideElementsConfigurationKey,
                hideElementsConfiguration.toPersistent());
        // The stored digit-and-period config, or the default if there is none, is the base into
        // which the session's additional columns are merged before the result is written back.
        DigitAndPeriodViewConfig digitAndPeriodViewConfig = Optional.ofNullable(appFrameViewConfig.get("digitAndPeriodViewConfig"))
                .map(persistentString -> DigitAndPeriodViewConfig.createByPersistent((String) persistentString))
                .orElseGet(DigitAndPeriodViewConfig::createDefault);
        appFrameViewConfig.put("digitAndPeriodViewConfig",
                additionalOtherColumns.merge(digitAndPeriodViewConfig).toPersistent());

        modelUser.setAppFrameViewConfig(appFrameViewConfig);
    }

    private void loadUserSettings(@NotNull SessionUser sessionUser) {
        User modelUser = (User) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(sessionUser.getObjectID());
        PersistentUserSettings settings = (PersistentUserSettings) WebClientSessionSubModelRoot.current()
                .getWebClientSettings().load(PersistentUserSettings.createPersistenceKey(sessionUser.getObjectID()));

        // May be null; each lookup below then falls back to its default.
        Map<String, Object> appFrameViewConfig = Optional.ofNullable(modelUser.getAppFrameViewConfig()).orElse(null);


        // A missing map or a missing entry yields a default HideElementsConfiguration; otherwise
        // it is parsed from the persisted string.
        HideElementsConfiguration hideElementsConfiguration = Optional.ofNullable(appFrameViewConfig)
                .map(map -> map.get(hideElementsConfigurationKey))
                .map(persistentString -> new HideElementsConfiguration((String) persistentString))
                .orElseGet(HideElementsConfiguration::new);

        DigitAndPeriodViewConfig digitAndPeriodViewConfig =
                Optional.ofNullable(appFrameViewConfig)
                .map(map -> map.get("digitAndPeriodViewConfig"))
                        .map(persistentString -> DigitAndPeriodViewConfig.createByPersistent((String) persistentString))
                        .orElseGet(DigitAndPeriodViewConfig::createDefault);

        // The additional columns are derived from the digit-and-period config, the same config
        // that storeUserSettings later merges them back into.
        WebClientViewConfiguration webClientViewConfiguration = new WebClientViewConfiguration(
                hideElementsConfiguration,
                new AdditionalOtherPeriodViewColumns(digitAndPeriodViewConfig));

        // Without stored web-client settings, the box sizes start as an empty HashMap rather than
        // null.
        configuration = new UserSettingsConfiguration(modelUser.isOnboardingTipsEnabled(),
                new Localization(Localization.LanguageCode.ofUILanguageTag(modelUser.getUILanguage()), modelUser.getUIDateFormat(),
                        modelUser.getUINumberFormat(), modelUser.getUINegativeNumberFormat()),
                modelUser.getActiveAggregations(),
                settings==null ? new HashMap<>() : settings.getBoxSizes(),
                webClientViewConfiguration
        );
    }
}
