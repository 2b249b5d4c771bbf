/*
 * Keeps, for each web client session, the dimension selections of the master and the compare view,
 * in two maps keyed by web report oid. The property is created lazily under a lock on the session,
 * filled from the user's persisted settings, and registered on the session. saveDimensions and the
 * getters then work on those maps. When the session is destroyed, entries whose report still
 * resolves are written back to the settings, with each dimension node reduced to its id (0 for
 * none). Loading reverses this, so an id of 0 or one that no longer resolves comes back as null.
 */
package com.calnolio.summa.servlet.rest.webclient.dimension;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSessionProperty;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.summa.database.model.webclient.settings.PersistentDimensions;
import com.calnolio.summa.database.model.webclient.settings.PersistentDimensionsConfiguration;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.servlet.rest.webclient.container.PeriodType;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object owned by the {@link WebClientSession} which stores the dimensions used by the master and compare view.
 * <br>The entries are indexed by report oid.
 */
public final class DimensionsProperty implements WebClientSessionProperty {

    private static final String PROPERTY_KEY = "DimensionsPropertyKey";

    /**
     * A later save for the same report oid replaces the earlier entry; the compare map follows the
     * same rule.
     */
    private final Map<Long, Dimensions> masterDimensions;
    private final Map<Long, Dimensions> compareDimensions;

    private DimensionsProperty() {
        this.masterDimensions = new HashMap<>();
        this.compareDimensions = new HashMap<>();
    }

    /**
     * The property is taken as getSessionDimensionsProperty gives it, so persisted settings are
     * loaded first when none exists yet.
     */
    public static void saveDimensions(@NotNull WebClientSession webClientSession, long webReportOid, @NotNull DimensionsContext context, @NotNull Dimensions dimensions) {
        DimensionsProperty property = getSessionDimensionsProperty(webClientSession);

        // Any context other than master lands in the compare map.
        if (context == DimensionsContext.master) {
            property.masterDimensions.put(webReportOid, dimensions);
        } else {
            property.compareDimensions.put(webReportOid, dimensions);
        }
    }

    public static DimensionsProperty getSessionDimensionsProperty(@NotNull WebClientSession webClientSession) {
        DimensionsProperty property;
        // Locking on the session makes the look-up, creation and registration one step, so two
        // concurrent first calls cannot each load settings and register their own property.
        synchronized (webClientSession) {
            property = (DimensionsProperty) webClientSession.getSessionProperty(PROPERTY_KEY);

            if (property == null) {
                property = new DimensionsProperty();
                property.loadFromSettings(webClientSession.getSessionUser());
                webClientSession.putSessionProperty(property);
            }
        }

        return property;
    }

    public static void reloadSessionDimensionsProperty(@NotNull WebClientSession webClientSession) {
        DimensionsProperty property = (DimensionsProperty) webClientSession.getSessionProperty(PROPERTY_KEY);

        // A session that never touched dimensions is left without a property here; it is created
        // and loaded on first use instead.
        if (property == null) {
            return;
        }

        // Persisted entries are put into the existing maps: they overwrite session entries for the
        // same report oid, while oids that are absent from the settings keep their session values.
        property.loadFromSettings(webClientSession.getSessionUser());
        webClientSession.putSessionProperty(property);
    }

    @Nullable
    public Dimensions getMasterDimensions(long webReportOid) {
        return masterDimensions.get(webReportOid);
    }

    @Nullable
    public Dimensions getCompareDimensions(long webReportOid) {
        return compareDimensions.get(webReportOid);
    }

    @Override
    public @NotNull String getPropertyKey() {
        return PROPERTY_KEY;
    }

    @Override
    public void sessionDestroyed(@NotNull WebClientSession webClientSession) {
        storeToSettings(webClientSession.getSessionUser());
    }

    private void loadFromSettings(@NotNull SessionUser user) {
        PersistentDimensionsConfiguration persisted = WebClientSessionSubModelRoot.current()
                .getWebClientSettings()
                .load(PersistentDimensionsConfiguration.createPersistenceKey(user.getObjectID()));

        // Nothing persisted for this user leaves both maps empty.
        if (persisted == null) {
            return;
        }

        for (PersistentDimensions pd : persisted.getPersistentMasterDimensions()) {
            masterDimensions.put(pd.webReportOid(), toDimensions(pd));
        }

        for (PersistentDimensions pd : persisted.getPersistentCompareDimensions()) {
            compareDimensions.put(pd.webReportOid(), toDimensions(pd));
        }
    }

    private void storeToSettings(@NotNull SessionUser user) {
        PersistentDimensionsConfiguration configuration = new PersistentDimensionsConfiguration(user);
        IdentifiableManager identMan = IdentifiableManager.current();

        for (var entry : masterDimensions.entrySet()) {
            long webReportOid = entry.getKey();
            // Only reports that still resolve are persisted, so entries for deleted reports are
            // dropped on store.
            if (identMan.getIdentifiableOptional(webReportOid).isPresent()) {
                Dimensions d = entry.getValue();
                // The period type is stored through toString and read back with PeriodType.valueOf
                // in toDimensions, so the round trip relies on toString giving the constant's
                // name.
                configuration.addMasterDimension(webReportOid,
                        toId(d.datalevel),
                        toId(d.adjustmentlevel),
                        toId(d.reportingunit),
                        toId(d.partner),
                        toId(d.displayCurrency),
                        toId(d.transactionCurrency),
                        d.startdate,
                        d.enddate,
                        d.periodType != null ? d.periodType.toString() : null,
                        d.firstMonthOfFiscalYear);
            }
        }

        for (var entry : compareDimensions.entrySet()) {
            long webReportOid = entry.getKey();
            if (identMan.getIdentifiableOptional(webReportOid).isPresent()) {
                Dimensions d = entry.getValue();
                configuration.addCompareDimension(webReportOid,
                        toId(d.datalevel),
                        toId(d.adjustmentlevel),
                        toId(d.reportingunit),
                        toId(d.partner),
                        toId(d.displayCurrency),
                        toId(d.transactionCurrency),
                        d.startdate,
                        d.enddate,
                        d.periodType != null ? d.periodType.toString() : null,
                        d.firstMonthOfFiscalYear);
            }
        }

        // The configuration is stored under the same per-user key that loadFromSettings reads.
        WebClientSessionSubModelRoot.current()
                .getWebClientSettings()
                .store(PersistentDimensionsConfiguration.createPersistenceKey(user.getObjectID()), configuration);
    }

    @NotNull
    private static Dimensions toDimensions(@NotNull PersistentDimensions dim) {
        String periodType = dim.periodType();
        return new Dimensions(
                toDimensionNode(dim.dataLevelOid()),
                toDimensionNode(dim.adjustmentLevelOid()),
                toDimensionNode(dim.reportingUnitOid()),
                toDimensionNode(dim.partnerOid()),
                toDimensionNode(dim.displayCurrencyOid()),
                toDimensionNode(dim.transactionCurrencyOid()),
                dim.startDate(),
                dim.endDate(),
                periodType != null ? PeriodType.valueOf(periodType) : null,
                dim.firstMonthOfFiscalYear()
        );
    }

    @Nullable
    private static DimensionNode toDimensionNode(long elementOid) {
        // 0 is the id that toId writes for a missing node, so it maps straight back to null
        // without a look-up.
        if (elementOid == 0) {
            return null;
        }
        // The name is taken from the current element, not from the settings, and an element that
        // no longer resolves also yields null.
        return IdentifiableManager.current().getIdentifiableOptional(elementOid)
                .map(element -> new DimensionNode(element.getObjectID(), WebReportUtil.getName(element)))
                .orElse(null);
    }

    private static long toId(@Nullable DimensionNode dimension) {
        // For example, a node with id 42 gives 42, and null gives 0.
        return dimension == null ? 0 : dimension.id;
    }


}
