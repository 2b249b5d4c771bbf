package com.calnolio.summa.servlet.rest.webclient.expansion;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSessionProperty;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.summa.database.model.webclient.settings.PersistentExpansionState;
import com.calnolio.summa.servlet.rest.webclient.WebClientKey;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one stored-view expansion state per workspace and web report for a session. The states are
 * loaded from the web client settings on first access and written back when the session is
 * destroyed.
 */
public class ExpansionStateProperty implements WebClientSessionProperty {

    private static final String PROPERTY_KEY = "ExpansionStatePropertyKey";

    /**
     * The concurrent map makes computeIfAbsent atomic per key when requests of one session
     * overlap.
     */
    private final Map<WebClientKey, StoredViewExpansionState> storedStates = new ConcurrentHashMap<>();

    private ExpansionStateProperty() {
    }

    /**
     * Retrieves the {@link ExpansionState} for the given session and expand mode.
     * There may be a current expansion state for each view (identified by a workspace and web report oid).
     * On first access, the stored view state is loaded from database.
     * @param session The session
     * @param expandMode The mode to use (which expansion state to retrieve)
     * @param workspaceOid The workspace oid, only used with {@link ExpandMode#expand_stored_view}
     * @param webReportOid The web report oid, only used with {@link ExpandMode#expand_stored_view}
     * @return The expansion state instance
     */
    @NotNull
    public static ExpansionState getSessionExpansionState(@NotNull WebClientSession session, @NotNull ExpandMode expandMode, long workspaceOid, long webReportOid) {
        switch (expandMode) {
            case expand_stored_view:
                return storedViewState(session, workspaceOid, webReportOid);
            case expand_all_accounts:
                return AllAccountsExpansionState.INSTANCE;
            case expand_all_items:
                return AllItemsExpansionState.INSTANCE;
            default:
                // Reached only by an ExpandMode constant that is missing from this switch.
                throw new IllegalStateException("Unhandled expand mode: " + expandMode);
        }
    }

    /**
     * Expand the given item.
     * @param session The session
     * @param workspaceOid The workspace oid
     * @param viewConfig The viewconfig
     * @param itemKey The item's key
     * @param levels The number of levels that should be expanded
     */
    public static void expandItem(@NotNull WebClientSession session, long workspaceOid, @NotNull PersistentFinancialViewConfig viewConfig,
                                  @NotNull String itemKey, int levels) {
        // The view config's object id serves as the web report oid in the key.
        storedViewState(session, workspaceOid, viewConfig.getObjectID()).expand(itemKey, levels);
    }

    /**
     * Collapse the given item.
     * @param session The session
     * @param workspaceOid The workspace oid
     * @param viewConfig The viewconfig
     * @param itemKey The item's key
     */
    public static void collapseItem(@NotNull WebClientSession session, long workspaceOid, @NotNull PersistentFinancialViewConfig viewConfig, @NotNull String itemKey) {
        storedViewState(session, workspaceOid, viewConfig.getObjectID()).collapse(itemKey);
    }

    @NotNull
    @Override
    public String getPropertyKey() {
        return PROPERTY_KEY;
    }

    @Override
    public void sessionDestroyed(@NotNull WebClientSession session) {
        saveStates(session.getSessionUser());
    }

    @NotNull
    private static StoredViewExpansionState storedViewState(@NotNull WebClientSession session, long workspaceOid, long webReportOid) {
        // The property is created, and the saved states loaded, only the first time a stored-view
        // state is requested in this session.
        ExpansionStateProperty prop;
        synchronized (session) {
            prop = (ExpansionStateProperty) session.getSessionProperty(PROPERTY_KEY);
            if (prop == null) {
                prop = new ExpansionStateProperty();
                prop.loadStates(session.getSessionUser());
                session.putSessionProperty(prop);
            }
        }

        // An unknown view starts with an empty state, which applies the default expansion on its
        // first query.
        return prop.storedStates.computeIfAbsent(new WebClientKey(workspaceOid, webReportOid), k -> new StoredViewExpansionState());
    }

    private void saveStates(@NotNull SessionUser user) {
        PersistentExpansionState state = new PersistentExpansionState(user);
        IdentifiableManager manager = IdentifiableManager.current();
        for (Map.Entry<WebClientKey, StoredViewExpansionState> e : storedStates.entrySet()) {
            long workspaceOid = e.getKey().getWorkspaceOid();
            long webReportOid = e.getKey().getWebReportOid();
            // Drops views whose workspace or web report no longer exists.
            if (manager.getIdentifiableOptional(workspaceOid).isPresent() && manager.getIdentifiableOptional(webReportOid).isPresent()) {
                // Keeps only keys whose elements still exist.
                Set<String> expandedNodes = e.getValue().getExpandedNodes().stream().filter(RowDimensionProvider::checkElementsExist).collect(Collectors.toSet());
                // An empty set is not saved, so after the next load that view falls back to the
                // default expansion.
                if (!expandedNodes.isEmpty()) {
                    state.add(workspaceOid, webReportOid, expandedNodes);
                }
            }
        }
        // The states for all views are stored together under a single key per user.
        WebClientSessionSubModelRoot.current().getWebClientSettings().store(PersistentExpansionState.createPersistenceKey(user.getObjectID()), state);
    }

    private void loadStates(@NotNull SessionUser user) {
        PersistentExpansionState state = (PersistentExpansionState) WebClientSessionSubModelRoot.current().getWebClientSettings()
                .load(PersistentExpansionState.createPersistenceKey(user.getObjectID()));
        // When nothing is stored for the user, the map stays empty.
        if (state != null) {
            state.getPersistentExpansions().forEach(e -> storedStates.put(new WebClientKey(e.getWorkspaceOid(), e.getWebReportOid()), new StoredViewExpansionState(e.getExpandedNodes())));
        }
    }
}
