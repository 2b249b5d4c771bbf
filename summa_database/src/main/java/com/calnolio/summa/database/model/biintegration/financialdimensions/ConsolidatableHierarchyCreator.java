package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPConsolidatableHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

/**
 * Creates the elements of an organisation element hierarchy for a consolidatable dimension subset.
 * (Objects of this class do not create hierarchy objects directly, rather the
 * {@linkplain #createHierarchy(LNOLAPConsolidatableHierarchy) createHierarchy method} adds elements to the given
 * hierarchy object.)
 */
public class ConsolidatableHierarchyCreator extends
        AbstractIdentifiableHierarchyCreator<Long, OrganisationElement, ConsolidatableDimensionSubset, LNOLAPConsolidatableHierarchy> {

    public ConsolidatableHierarchyCreator(ConsolidatableDimensionSubset dimensionSubset) {
        super(dimensionSubset);
    }

    /**
     * Computes unique element IDs for all elements in the given configuration and returns a map from object ID to
     * changed element ID for the elements whose ID had to be made unique.
     * 
     * @see #validateElementConfiguration()
     */
    @Override
    public Map<Long, String> validateElementConfiguration(List<PersistentElementConfiguration<OrganisationElement>> oldConfig) {
        // Starts from an empty map, so no element keeps an ID changed earlier.
        // revalidateElementConfiguration starts from the stored map instead.
        return validateElementConfiguration(oldConfig, Collections.<Long, String>emptyMap());
    }

    /**
     * Same as {@link #validateElementConfiguration(List)}, but starts from a pre-existing changed element ID map.
     */
    public Map<Long, String> validateElementConfiguration(List<PersistentElementConfiguration<OrganisationElement>> oldConfig,
            Map<Long, String> existingIDMap) {
        // Holds the highest suffix given out so far for each base ID. A value of 0 means the base
        // ID is taken but nothing has been suffixed yet.
        Map<String, Integer> lastIDIndexMap = new HashMap<String, Integer>();
        Map<Long, String> resultIDMap = new HashMap<Long, String>(existingIDMap);
        // This set is shared across all configurations. An element reached twice, for example
        // listed itself and also lying below an ALL_NEXT parent, fails with
        // IllegalUserActionException.
        Set<Long> processedObjectIDs = new HashSet<Long>();
        for (PersistentElementConfiguration<OrganisationElement> element : oldConfig) {
            OrganisationElement identifiable = element.getElement();
            // Cases fall through on purpose. THIS_AND_ALL_NEXT handles the element and then
            // continues as ALL_NEXT for all descendants, and THIS_AND_NEXT continues as NEXT for
            // the direct children. The element gets its ID before its children, so on a clash it
            // keeps the base ID.
            switch (element.getHierarchyType()) {
            case THIS_AND_ALL_NEXT:
                assignUniqueElementId(identifiable, lastIDIndexMap, resultIDMap, processedObjectIDs);
            case ALL_NEXT:
                assignIdsToChildren(identifiable, lastIDIndexMap, resultIDMap, processedObjectIDs, true);
                break;
            case THIS_AND_NEXT:
                assignUniqueElementId(identifiable, lastIDIndexMap, resultIDMap, processedObjectIDs);
            case NEXT:
                assignIdsToChildren(identifiable, lastIDIndexMap, resultIDMap, processedObjectIDs, false);
                break;
            case THIS:
                assignUniqueElementId(identifiable, lastIDIndexMap, resultIDMap, processedObjectIDs);
            }
        }
        // Holds only the entries of existingIDMap plus the elements whose ID had to be suffixed.
        return resultIDMap;
    }

    @Override
    public void validateElementConfiguration() {
        validateElementConfiguration(dimensionSubset.getElementConfiguration());
    }

    /**
     * Recomputes the unique element IDs for all elements in the configuration, starting from
     * {@link ConsolidatableDimensionSubset#getChangedElementIDMap()}, and stores them in the subset.
     */
    public void revalidateElementConfiguration() {
        dimensionSubset.setChangedElementIDMap(
                validateElementConfiguration(dimensionSubset.getElementConfiguration(), dimensionSubset.getChangedElementIDMap()));
    }

    /**
     * Creates the persistent hierarchy items according to the configuration.
     */
    @Override
    public void createHierarchy(LNOLAPConsolidatableHierarchy identifiedHierarchy) throws LNOLAPException {
        // Unknown elements are removed first and IDs recomputed after that, so the subset holds
        // current unique IDs for the elements created below.
        dimensionSubset.removeUnknownElements();
        revalidateElementConfiguration();
        List<PersistentElementConfiguration<OrganisationElement>> config = dimensionSubset.getElementConfiguration();
        for (PersistentElementConfiguration<OrganisationElement> elementConf : config) {
            OrganisationElement element = elementConf.getElement();
            LNOLAPConsolidatableElement newElement = null;
            // Falls through as in validateElementConfiguration. For NEXT and ALL_NEXT newElement
            // stays null, so the children are added without a parent. For the THIS_ variants they
            // are added below the new element.
            switch (elementConf.getHierarchyType()) {
            case THIS_AND_ALL_NEXT:
                newElement = createElement(element, null, identifiedHierarchy);
            case ALL_NEXT:
                handleChildren(element, newElement, identifiedHierarchy, true);
                break;
            case THIS_AND_NEXT:
                newElement = createElement(element, null, identifiedHierarchy);
            case NEXT:
                handleChildren(element, newElement, identifiedHierarchy, false);
                break;
            case THIS:
                newElement = createElement(element, null, identifiedHierarchy);
            }
        }
    }

    /**
     * Creates a cache item for the given element below the given parent and adds it to the hierarchy, provided the
     * current user may access the organisation element. Returns null otherwise.
     */
    public LNOLAPConsolidatableElement createElement(OrganisationElement element, LNOLAPConsolidatableElement parent,
            LNOLAPHierarchy identifiedHierarchy) throws LNOLAPException {
        // Without access permission no item is created and null is returned. Callers pass that
        // null on as the parent, so descendants of an inaccessible element are still added, but
        // without a parent.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(
                SummaPermissions.createOrganizationElementAccessPermission(element.getObjectID(), false))) {
            LNOLAPConsolidatableElement cacheElement = new LNOLAPConsolidatableElement(identifiedHierarchy, element,
                    dimensionSubset.getElementName(element), parent);
            identifiedHierarchy.addElement(cacheElement);
            return cacheElement;
        }
        return null;
    }

    /**
     * Creates cache items for the children of one element and recursively for all descendants if requested.
     */
    public void handleChildren(final OrganisationElement element, final LNOLAPConsolidatableElement parentElement,
            LNOLAPHierarchy identifiedHierarchy, boolean recurse) throws LNOLAPException {
        List<OrganisationElement> children = element.getChildParentSupport().getSortableChildren();
        for (OrganisationElement child : children) {
            // This is null when the child is not accessible, and its descendants then receive null
            // as their parent.
            LNOLAPConsolidatableElement newElement = createElement(child, parentElement, identifiedHierarchy);
            if (recurse) {
                handleChildren(child, newElement, identifiedHierarchy, recurse);
            }
        }
    }

    /**
     * Returns the ElementHierarchyType with which the given element is or would be included in the dimension
     * configuration, possibly through an ancestor. "Points" recursively at the parent element respectively until an
     * element configuration is found, if any.
     * 
     * @param element
     *            the element to look up
     * @param startElement
     *            the element to start looking at
     * @return ElementHierarchyType
     */
    public ElementHierarchyType getInsertionType(OrganisationElement element, OrganisationElement startElement) {
        List<PersistentElementConfiguration<OrganisationElement>> configs = dimensionSubset.getElementConfiguration();
        Map<OrganisationElement, PersistentElementConfiguration<OrganisationElement>> confMap = new HashMap<OrganisationElement, PersistentElementConfiguration<OrganisationElement>>();
        for (PersistentElementConfiguration<OrganisationElement> conf : configs) {
            // a configuration of the element itself that includes the element decides directly
            if (element.equals(conf.getElement())
                    && conf.getHierarchyType() != ElementHierarchyType.NEXT
                    && conf.getHierarchyType() != ElementHierarchyType.ALL_NEXT) {
                return conf.getHierarchyType();
            }
            // When one element has several configurations, the later one replaces the earlier in
            // the map.
            confMap.put(conf.getElement(), conf);
        }
        // Otherwise the ancestors are walked from startElement. The result is null if none of
        // their configurations includes the element.
        return findInheritedHierarchyType(startElement, confMap, 0);
    }

    /**
     * Returns the index where an element would be added to the dimension configuration based on the subset and the
     * current order of the hierarchy.
     */
    public int getInsertionIndex(OrganisationElement element) {
        int index = 0;
        OrganisationElement parent = element.getChildParentSupport().getParent();
        // Sums the positions taken by all configurations before the parent's. NEXT and ALL_NEXT
        // count the direct children of their element, and every other type counts one. For
        // example, [THIS a, NEXT b with 3 children, THIS parent] gives 1 + 3 = 4. If the parent is
        // not configured, all configurations are counted.
        for (PersistentElementConfiguration<OrganisationElement> conf : dimensionSubset.getElementConfiguration()) {
            if (conf.getElement().equals(parent)) {
                break;
            }
            switch (conf.getHierarchyType()) {
            case NEXT:
            case ALL_NEXT:
                index += conf.getElement().getChildren().size();
                break;
            default:
                index++;
            }
        }

        return index;
    }

    /**
     * Assigns a unique ID based on the element ID attribute. If the base ID is already taken, "_" and a counter for
     * that base ID are appended and the result is stored in the result ID map. Elements that already have an entry in
     * the result ID map keep it.
     */
    private void assignUniqueElementId(OrganisationElement element, Map<String, Integer> lastIDIndexMap,
            Map<Long, String> resultIDMap, Set<Long> processedIDs) {
        // prevent multiple insertion
        if (processedIDs.contains(element.getObjectID())) {
            // This check runs before the existing-map lookup, so a duplicate fails even when it
            // already has a changed ID.
            throw new IllegalUserActionException(UIText.textDE(
                    "Das Element '%1' ist in der Dimension mehrfach vorhanden. "
                            + "Bitte überprüfen Sie die Konfiguration der Elemente!").param("%1", element.getNameData())
                    .build());
        }
        processedIDs.add(element.getObjectID());
        // base ID from the element ID attribute
        String baseKey = createElementID(element, null, dimensionSubset.getElementIDAttribute().getKey());
        // Such an element keeps its mapped ID. A numeric suffix in that ID raises the counter of
        // its base ID, so later elements do not get the same suffix.
        if (resultIDMap.containsKey(element.getObjectID())) {
            String mappedID = resultIDMap.get(element.getObjectID());
            String prefix = baseKey + "_";
            if (mappedID != null && mappedID.startsWith(prefix) && mappedID.substring(prefix.length()).matches("\\d+")) {
                int suffix = Integer.parseInt(mappedID.substring(prefix.length()));
                Integer last = lastIDIndexMap.get(baseKey);
                if (last == null || last < suffix) {
                    lastIDIndexMap.put(baseKey, suffix);
                }
            }
            return;
        } else if (lastIDIndexMap.containsKey(baseKey)) {
            // Example: three elements with base ID "A" become "A", "A_1" and "A_2", and only the
            // last two get map entries.
            int counter = lastIDIndexMap.get(baseKey) + 1;
            String uniqueID = baseKey + "_" + counter;
            lastIDIndexMap.put(baseKey, counter);
            resultIDMap.put(element.getObjectID(), uniqueID);
        } else {
            // The first holder keeps the base ID unchanged, so it needs no map entry.
            lastIDIndexMap.put(baseKey, 0);
        }
    }

    /**
     * Assigns IDs to the children of an element using assignUniqueElementId, recursively for all descendants if
     * requested.
     */
    private void assignIdsToChildren(final OrganisationElement element, final Map<String, Integer> lastIDIndexMap,
            final Map<Long, String> resultIDMap, Set<Long> processedIDs, boolean recurse) {
        for (OrganisationElement child : element.getChildParentSupport().getSortableChildren()) {
            assignUniqueElementId(child, lastIDIndexMap, resultIDMap, processedIDs);
            if (recurse) {
                assignIdsToChildren(child, lastIDIndexMap, resultIDMap, processedIDs, recurse);
            }
        }
    }

    /**
     * Returns a hierarchy type referenced by the element through its ancestors. If no applicable element
     * configuration is found for the element and its ancestors, returns null.
     */
    private ElementHierarchyType findInheritedHierarchyType(OrganisationElement element,
            Map<OrganisationElement, PersistentElementConfiguration<OrganisationElement>> configs, int generation) {
        // Reached past the root, so no configuration applies.
        if (element == null) {
            return null;
        }
        if (configs.containsKey(element)) {
            ElementHierarchyType type = configs.get(element).getHierarchyType();
            // Both ALL_NEXT types reach every descendant and count at any generation. NEXT and
            // THIS_AND_NEXT reach only direct children, so they count only for startElement itself
            // (generation 0).
            if ((type == ElementHierarchyType.ALL_NEXT || type == ElementHierarchyType.THIS_AND_ALL_NEXT)) {
                return ElementHierarchyType.ALL_NEXT;
            } else if (generation == 0
                    && (type == ElementHierarchyType.NEXT || type == ElementHierarchyType.THIS_AND_NEXT)) {
                return ElementHierarchyType.NEXT;
            }
        }
        // The pre-increment passes generation + 1 to the parent's lookup.
        return findInheritedHierarchyType(element.getChildParentSupport().getParent(), configs, ++generation);
    }

    /**
     * Returns the element's object ID.
     * 
     * @param element
     *            the element to get the object ID for
     * @param dimension
     *            not needed
     * @return the object ID
     */
    @Override
    Long getObjectID(Identifiable element, Identifiable dimension) {
        return element.getObjectID();
    }
}
