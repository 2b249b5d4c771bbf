package com.calnolio.summa.servlet.rest.webclient.drilldown;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSessionProperty;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.summa.database.model.webclient.settings.PersistentDrillDownConfiguration;
import com.calnolio.summa.servlet.rest.webclient.WebClientKey;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * An object owned by the {@link WebClientSession} which stores {@link DrillDownConfiguration}s for combinations of
 * workspaces and web reports.<br>
 * <strong>NOTE: method calls on this property are not necessarily thread safe.</strong>
 *
 * @see WebClientSession
 * @see WebClientSessionProperty
 */
public class DrillDownProperty implements WebClientSessionProperty {

    private static final String PROPERTY_KEY = "DrillDownPropertyKey";

    private final Map<WebClientKey, DrillDownConfiguration> configurations;

    private DrillDownProperty() {
        this.configurations = new HashMap<>();
    }

    /**
     * Retrieves the session {@link DrillDownConfiguration} for the specified workspace and web report oids.
     *
     * @param webClientSession the current web client session
     * @param workspaceOid object id of the workspace
     * @param webReportOid object id of the web report corresponding to the config
     * @return the DrillDownConfiguration for the given parameters mapped to the session user
     */
    @NotNull
    public static DrillDownConfiguration getSessionDrillDownConfiguration(@NotNull WebClientSession webClientSession,
                                                                          long workspaceOid,
                                                                          long webReportOid) {
        // Created and filled from the user's settings only on the first access in a session.
        DrillDownProperty property;
        synchronized (webClientSession) {
            property = (DrillDownProperty) webClientSession.getSessionProperty(PROPERTY_KEY);

            if (property == null) {
                property = new DrillDownProperty();
                property.loadFromSettings(webClientSession.getSessionUser());
                webClientSession.putSessionProperty(property);
            }
        }

        // Plain reads also add an empty configuration for the workspace and report pair.
        // storeToSettings skips these because they serialize to nothing.
        return property.configurations.computeIfAbsent(new WebClientKey(workspaceOid, webReportOid), m -> new DrillDownConfiguration());
    }

    /**
     * Sets the drill down dimension for the given row element of the specified view config in the specified workspace
     *
     * @param webClientSession the web client session
     * @param workspaceOid object id of the workspace
     * @param viewConfig the PersistentFinancialViewConfig
     * @param elementKey the element key
     * @param drillDownDimension      the drill down dimension to be set
     */
    public static void setDrillDownDimension(@NotNull WebClientSession webClientSession,
                                             long workspaceOid,
                                             @NotNull PersistentFinancialViewConfig viewConfig,
                                             @NotNull String elementKey,
                                             @NotNull DrillDownDimension drillDownDimension) {

        // The view config's object id serves as the web report oid of the key.
        getSessionDrillDownConfiguration(webClientSession, workspaceOid, viewConfig.getObjectID())
                .setDrillDownDimension(elementKey, drillDownDimension);
    }

    /**
     * Returns the key of this property as a String
     *
     * @return the property key String
     */
    @Override
    public @NotNull String getPropertyKey() {
        return PROPERTY_KEY;
    }

    /**
     * Callback when the session is about to be destroyed. Stores the drill down configurations to the
     * user's web client settings.
     *
     * @param webClientSession the current web client session
     */
    @Override
    public void sessionDestroyed(@NotNull WebClientSession webClientSession) {
        storeToSettings(webClientSession.getSessionUser());
    }

    private void storeToSettings(@NotNull SessionUser user) {
        PersistentDrillDownConfiguration persConf = new PersistentDrillDownConfiguration(user);
        IdentifiableManager identMan = IdentifiableManager.current();
        // Pairs whose workspace or web report no longer resolves are not persisted.
        for (var entry : configurations.entrySet()) {

            long workspaceOid = entry.getKey().getWorkspaceOid();
            long webReportOid = entry.getKey().getWebReportOid();

            if (identMan.getIdentifiableOptional(workspaceOid).isEmpty()
                    || identMan.getIdentifiableOptional(webReportOid).isEmpty()) {
                continue;
            }

            // Row elements that no longer exist are dropped. Dimensions are stored by name, so
            // renaming a constant breaks loading, while reordering does not.
            Map<String, String> serialized = entry.getValue().getDimensions().entrySet()
                    .stream()
                    .filter(m -> RowDimensionProvider.checkElementsExist(m.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, n -> n.getValue().name()));

            // Empty configurations are left out, including those created only by reads.
            if (!serialized.isEmpty()) {
                persConf.add(workspaceOid, webReportOid, serialized);
            }
        }

        // Written under the same per-user key that loadFromSettings reads.
        WebClientSessionSubModelRoot.current().getWebClientSettings()
                .store(PersistentDrillDownConfiguration.createPersistenceKey(user.getObjectID()), persConf);
    }

    /**
     * Called only on a newly created property. A stored name that matches no DrillDownDimension
     * constant makes valueOf throw IllegalArgumentException.
     */
    private void loadFromSettings(@NotNull SessionUser user) {
        PersistentDrillDownConfiguration persConf = WebClientSessionSubModelRoot.current().getWebClientSettings()
                .load(PersistentDrillDownConfiguration.createPersistenceKey(user.getObjectID()));
        if (persConf != null) {
            persConf.getPersistentDrillDowns().forEach(p -> configurations.put(new WebClientKey(p.getWorkspaceOid(), p.getWebReportOid()), new DrillDownConfiguration(
                    p.getDrillDowns().entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, n -> DrillDownDimension.valueOf(n.getValue())))
                    )
            ));
        }
    }
}
