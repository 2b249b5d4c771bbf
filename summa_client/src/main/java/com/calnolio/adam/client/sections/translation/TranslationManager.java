/*
 * Application component that loads the source code string data model on first use and registers
 * itself as a listener on it. It keeps an unmodifiable list of visible containers, which is
 * rebuilt on every structural data model event and whenever the filter is set or cleared.
 * Listeners hear either a structure change or a single changed container. All reads from
 * SourceCodeStringServlet go through one error path that shows a message and returns an empty
 * fallback, so callers get empty data rather than an exception.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.adam.shared.communication.datamodel.SourceCodeStringDataModelGenerator;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;

public class TranslationManager extends AbstractApplicationComponent implements DataModelListener {

    /**
     * getInstance and the builder use the same ID, so the lookup returns the instance that the
     * builder registered.
     */
    private static final ApplicationComponentID componentId = ApplicationComponentID.createWithApplicationComponentClass(TranslationManager.class);
    private MapDataModel<String, SourceCodeStringContainer> stringDataModel;
    private List<SourceCodeStringContainer> containers;
    private List<TranslationManagerListener> listeners = new ArrayList<>();
    private TranslationFilter2 filter;

    public static TranslationManager getInstance() {
        return (TranslationManager) Application.getApplicationComponent(componentId);
    }

    private TranslationManager() {
    }

    public static ApplicationComponentBuilder createApplicationComponentBuilder() {
        return new DefaultApplicationComponentBuilder(componentId, false, TranslationManager::new);
    }

    @Override
    public void dataModelChanged(DataModelEvent event) {
        // Passes the event's action type and value unchanged to dispatchEvent, so a model event is
        // handled like the forced rebuilds.
        this.dispatchEvent(event.getActionType(), event.getValue());
    }

    public List<TreeDataNode> getAvailableHelpTopicRoots() {
        // On a ServerAccessException the error is shown and an empty list is returned, as with
        // every other callServer read.
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .executeReadingFindHelpTopicRootList(),
                Collections.emptyList());
    }

    public List<String> readReleaseKeys() {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .readReleaseKeys(),
                Collections.emptyList());
    }

    public List<String> readModules() {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .readModules(),
                Collections.emptyList());
    }

    public List<ReleaseAssociation> readReleaseAssociations() {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .readReleaseAssociations(),
                Collections.emptyList());
    }

    /**
     * Loads the data model lazily on first access, which also builds the initial container list.
     */
    public SourceCodeStringContainer getSourceCodeStringContainer(String id) {
        if (stringDataModel == null) {
            this.loadDataModel();
        }
        return stringDataModel.get(id);
    }

    /**
     * Uses the same show-error-then-empty fallback as callServer, written inline.
     */
    public List<IdentifiableView> getHelpProjectTrees() {
        try {
            return ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class)).readHelpProjectTrees();
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(null, ex);
            return Collections.emptyList();
        }
    }

    private Map<String, Set<String>> readSupportedReleasesAndModules() {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .readSupportedReleasesAndModulesMap(),
                Collections.emptyMap());
    }

    private Map<String, Set<String>> readSupportedReleasesForFeatures() {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .readSupportedReleasesMapForFeatures(),
                Collections.emptyMap());
    }

    private Set<String> readNewTextsOfJiraIssues2() {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .readNewTextsOfJiraIssues(),
                Collections.emptySet());
    }

    protected void executeStart() {

    }

    /**
     * Removes the listener only if the data model was loaded, because until then none was
     * registered.
     */
    protected void executePrepareStop() {
        if (this.stringDataModel != null) {
            DataModelAccess.removeDataModelListener(this.stringDataModel, this);
        }
    }

    protected void executeStop() {

    }

    /**
     * Sends the spec's criteria to the server, which returns matching IDs. Each ID is then looked
     * up in the local data model, so the result keeps the server's order. The visible container
     * list and the stored filter are not changed.
     */
    List<SourceCodeStringContainer> filterContainers(TranslationFilterSpec filter) {
        List<String> filterResult = this.readFilteredSourceCodeStrings(
                filter.getReleaseKeys(),
                filter.getModules(),
                filter.getHelpTopicRoots(),
                filter.onlyApprovedHelpTopics(),
                filter.onlyEmptyTranslations(),
                filter.getLanguages(),
                filter.getFilterType()
        );
        List<SourceCodeStringContainer> filteredContainers = new ArrayList<>();
        for (String id :
                filterResult) {
            filteredContainers.add(this.stringDataModel.get(id));
        }
        return filteredContainers;
    }

    /**
     * Loads the model if needed, then makes four server reads. Any failed read gives an empty map
     * or set, so a snapshot is still built with partial data.
     */
    TranslationStatistics createSnapshot() {
        if (this.stringDataModel == null) {
            this.loadDataModel();
        }
        return new TranslationStatistics(
                this.stringDataModel.values(),
                this.readSupportedReleasesAndModules(),
                this.readSupportedReleasesForFeatures(),
                this.readNewTextsOfJiraIssues2(),
                this.readHelpTopicRootMap()
        );
    }

    /**
     * Clearing sets the filter to null, so the rebuild triggered by setFilter shows every
     * container in the data model.
     */
    void clearFilter() {
        setFilter((TranslationFilter2) null);
    }

    void setFilter(TranslationFilter2 filter) {
        // The filter is stored before the rebuild below, because buildVisibleContainers reads this
        // field.
        this.filter = filter;
        // force filter
        dispatchEvent((byte) 0, null);
    }

    /**
     * Returns the list from the last rebuild; it cannot be modified and is replaced, not changed,
     * on the next rebuild.
     */
    List<SourceCodeStringContainer> getContainers() {
        if (this.stringDataModel == null) {
            this.loadDataModel();
        }
        return containers;
    }

    /**
     * The same listener is not checked for, so adding it twice makes it receive each notification
     * twice.
     */
    void addListener(TranslationManagerListener listener) {
        listeners.add(listener);
    }

    void removeListener(TranslationManagerListener listener) {
        listeners.remove(listener);
    }

    private Map<String, Set<IdentifiableView>> readHelpTopicRootMap() {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .readHelpTopicRootNodeMap(),
                Collections.emptyMap());
    }

    private void notifyStructureChanged() {
        listeners.forEach(TranslationManagerListener::structureChanged);
    }

    private void notifyDataChanged(SourceCodeStringContainer container) {
        for (TranslationManagerListener listener : listeners) {
            listener.dataChanged(container);
        }
    }

    /**
     * The listener is registered before the first dispatch, so model events after loading also
     * reach dispatchEvent.
     */
    private void loadDataModel() {
        this.stringDataModel = (MapDataModel<String, SourceCodeStringContainer>) DataModelAccess.get(SourceCodeStringDataModelGenerator.class);
        DataModelAccess.addDataModelListener(this.stringDataModel, this);

        // force to load container and build initial structure
        this.dispatchEvent((byte) 0, null);
    }

    private void dispatchEvent(byte actionType, Object value) {
        // Action type 32 hands the event value to listeners as one changed container, without
        // rebuilding the list; the value must be a SourceCodeStringContainer.
        switch (actionType) {
            case 32:
                this.notifyDataChanged((SourceCodeStringContainer) value);
                break;
            default:
                // any other action rebuilds the structure
                containers = CollectionUtil.unmodifiableList(this.buildVisibleContainers());
                this.notifyStructureChanged();
                break;
        }
    }

    /**
     * With a filter, the server chooses the IDs and their order from the filter's text, class and
     * release criteria, its search string and its filter type. Without one, every value of the
     * data model is shown in the model's own order.
     */
    private List<SourceCodeStringContainer> buildVisibleContainers() {
        List<SourceCodeStringContainer> containers = new ArrayList<>();

        if (filter != null) {
            List<String> idList = this.readValidFilteredSourceCodeStrings(
                    filter.getTextFilters(),
                    filter.getClassFilters(),
                    filter.getReleaseIds(),
                    filter.getSearch(),
                    filter.getTranslationFilterType());

            for (String id : idList) {
                containers.add(this.stringDataModel.get(id));
            }
        } else {
            containers.addAll(this.stringDataModel.values());
        }

        return containers;
    }

    private List<String> readFilteredSourceCodeStrings(
            Set<String> releaseKeys,
            Set<String> modules,
            Set<IdentifiableView> helpTopicRoots,
            boolean onlyApprovedHelpTopics,
            boolean onlyEmptyTranslations,
            List<UILocale> languageKeys,
            TranslationFilterType filterType) {
        // Locales are turned into their keys before the call, because the server is passed a list
        // of keys rather than UILocale objects.
        List<String> keys = languageKeys.stream().map(UILocale::getKey).collect(Collectors.toList());
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .executeReadingFilterSourceCodeStrings(
                                releaseKeys,
                                modules,
                                helpTopicRoots,
                                onlyApprovedHelpTopics,
                                onlyEmptyTranslations,
                                keys,
                                filterType),
                Collections.emptyList()
        );
    }

    private List<String> readValidFilteredSourceCodeStrings(
            List<String> textFilters,
            List<String> classFilters,
            List<Long> releaseFilters,
            String searchString,
            TranslationFilterType filterType) {
        return this.callServer(() ->
                        ((SourceCodeStringServlet) ServletAccess.get(SourceCodeStringServlet.class))
                                .executeReadingFilterValidSourceCodeStrings(
                                textFilters,
                                classFilters,
                                releaseFilters,
                                searchString,
                                filterType),
                Collections.emptyList()
        );
    }

    /**
     * Only ServerAccessException is caught; it is shown with no parent component and the given
     * fallback is returned. Any other exception reaches the caller.
     */
    private <E> E callServer(ServerAccessCall<E> call, E alternate) {
        try {
            return call.call();
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(null, ex);
            return alternate;
        }
    }

    /**
     * Implemented by TranslationSection, which rebuilds its explorer on structureChanged and
     * updates a single row on dataChanged.
     */
    interface TranslationManagerListener {

        void structureChanged();

        void dataChanged(SourceCodeStringContainer changed);

    }
}
