/*
 * Builds an OLAP hierarchy of legal entity partner elements from the dimension subset's element
 * configuration, and checks that configuration first. Each configuration entry names an element
 * and a hierarchy type that says whether to include the element itself, its direct children, or
 * all of its descendants. Validation and creation walk the entries the same way, using matching
 * switch fall-throughs. Validation throws if it reaches an element twice, and gives repeated
 * element IDs a numbered suffix; it records these in a map that the subset keeps. The insertion
 * helpers compute the hierarchy type and position that a new element would take within the
 * configuration.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPLegalEntityPartnerElementHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPLegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

public class LegalEntityPartnerHierarchyCreator
		extends AbstractIdentifiableHierarchyCreator<Long, LegalEntityPartnerElement, LegalEntityPartnerDimensionSubset, LNOLAPLegalEntityPartnerElementHierarchy> {

	public LegalEntityPartnerHierarchyCreator(LegalEntityPartnerDimensionSubset dimSub) {
		super(dimSub);
	}

	@Override
	public Map<Long, String> validateElementConfiguration(List<PersistentElementConfiguration<LegalEntityPartnerElement>> config) {
		// Starts with no known renamed IDs, so every repeated element ID is numbered afresh.
		return validateElementConfiguration(config, Collections.<Long, String>emptyMap());
	}
	
	public Map<Long, String> validateElementConfiguration(List<PersistentElementConfiguration<LegalEntityPartnerElement>> config, Map<Long, String> initialIDMap) {
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		// Copy of initialIDMap: objects already in it keep their assigned ID, because
		// registerElement returns early for them.
		Map<Long, String> objectIDToChangedElementIDMap = new HashMap<Long, String>(initialIDMap);
		// store the object IDs to determine duplicate elements!
		Set<Long> elementIDs = new HashSet<Long>();

		for (PersistentElementConfiguration<LegalEntityPartnerElement> pec : config) {
			LegalEntityPartnerElement curElement = pec.getElement();

			switch (pec.getHierarchyType()) {
			case THIS:
				registerElement(curElement, countMap, objectIDToChangedElementIDMap, elementIDs);
				break;

			// THIS_AND_NEXT falls through into NEXT, so the element is registered and then its
			// direct children; THIS_AND_ALL_NEXT falls through the same way to include all
			// descendants.
			case THIS_AND_NEXT:
				registerElement(curElement, countMap, objectIDToChangedElementIDMap, elementIDs);
			case NEXT:
				registerChildren(curElement, countMap, objectIDToChangedElementIDMap, elementIDs, false);
				break;

			case THIS_AND_ALL_NEXT:
				registerElement(curElement, countMap, objectIDToChangedElementIDMap, elementIDs);
			case ALL_NEXT:
				registerChildren(curElement, countMap, objectIDToChangedElementIDMap, elementIDs, true);
				break;
			}
		}

		return objectIDToChangedElementIDMap;
	}

	@Override
	public void validateElementConfiguration() {
		// The returned map is discarded, so the only effect here is that registerElement may throw
		// on a duplicate element.
		validateElementConfiguration(dimensionSubset.getElementConfiguration());
	}

	public void revalidateElementConfiguration() {
		// Passing the stored map keeps suffixed IDs that were assigned earlier unchanged across
		// revalidations.
		dimensionSubset.replaceChangedElementIDMap(
				validateElementConfiguration(dimensionSubset.getElementConfiguration(), dimensionSubset.getObjectIDToChangedElementIDMap()));
	}

	@Override
	public void createHierarchy(LNOLAPLegalEntityPartnerElementHierarchy hierarchy) throws LNOLAPException {
		// Removing entries first means the revalidation only sees the entries that remain.
		dimensionSubset.removeUnidentifiableEntries();
		revalidateElementConfiguration();
		// iterate through all configured elements
		for (PersistentElementConfiguration<LegalEntityPartnerElement> pec : dimensionSubset.getElementConfiguration()) {
			LegalEntityPartnerElement rootElement = pec.getElement();

			// Stays null for NEXT and ALL_NEXT, so the children are then added with a null parent,
			// as top-level elements.
			LNOLAPLegalEntityPartnerElement newRootElement = null;

			switch (pec.getHierarchyType()) {
			case THIS:
				createElement(rootElement, null, hierarchy);
				break;

			case THIS_AND_NEXT:
				newRootElement = createElement(rootElement, null, hierarchy);
			case NEXT:
				handleChildren(rootElement, newRootElement, hierarchy, false);
				break;

			case THIS_AND_ALL_NEXT:
				newRootElement = createElement(rootElement, null, hierarchy);
			case ALL_NEXT:
				handleChildren(rootElement, newRootElement, hierarchy, true);
				break;
			}
		}
	}

	public LNOLAPLegalEntityPartnerElement createElement(LegalEntityPartnerElement element, LNOLAPLegalEntityPartnerElement parent, LNOLAPHierarchy hierarchy)
			throws LNOLAPException {

		// Without the show permission, nothing is added and null is returned; children created
		// under this element then receive a null parent.
		if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER)) {
			LNOLAPLegalEntityPartnerElement newElement = new LNOLAPLegalEntityPartnerElement(hierarchy, element, dimensionSubset.getElementName(element), parent);

			hierarchy.addElement(newElement);
			return newElement;
		}

		return null;
	}

	public void handleChildren(LegalEntityPartnerElement currentElement, LNOLAPLegalEntityPartnerElement currentOLAPElement, LNOLAPHierarchy hierarchy, boolean recursive)
			throws LNOLAPException {

		// The raw-list cast treats the sortable children as partner elements without any check;
		// creation follows that list's order.
		for (LegalEntityPartnerElement element : (List<LegalEntityPartnerElement>) (List) currentElement.getSortableChildren()) {
			LNOLAPLegalEntityPartnerElement newOLAPElement = createElement(element, currentOLAPElement, hierarchy);

			if (recursive) {
				handleChildren(element, newOLAPElement, hierarchy, true);
			}
		}
	}

	/**
	 * Returns the new element's own configured type when it is THIS, THIS_AND_NEXT or
	 * THIS_AND_ALL_NEXT; otherwise it derives a type from targetElement and its ancestors, or
	 * returns null if none applies.
	 */
	public ElementHierarchyType getInsertionType(LegalEntityPartnerElement newElement, LegalEntityPartnerElement targetElement) {
		List<PersistentElementConfiguration<LegalEntityPartnerElement>> config = dimensionSubset.getElementConfiguration();
		Map<LegalEntityPartnerElement, PersistentElementConfiguration<LegalEntityPartnerElement>> configMap = new HashMap<>();

		// if the element itself is already configured with a level other than
		// *_NEXT, that type is used; all other entries are collected for the
		// lookup along the parent chain.
		for (PersistentElementConfiguration<LegalEntityPartnerElement> conf : config) {
			if (newElement.equals(conf.getElement()) && conf.getHierarchyType() != ElementHierarchyType.NEXT && conf.getHierarchyType() != ElementHierarchyType.ALL_NEXT) {
				return conf.getHierarchyType();
			} else {
				// If two entries share an element, the later entry overwrites the earlier one in
				// the lookup map.
				configMap.put(conf.getElement(), conf);
			}
		}

		return findInheritedHierarchyType(targetElement, configMap, 0);
	}

	/**
	 * Counts the positions taken by configuration entries before the entry for the new element's
	 * parent: NEXT and ALL_NEXT entries add their number of direct children, and any other type
	 * adds one. For example, entries A THIS, B NEXT with 3 children, then the parent give 1 + 3 =
	 * 4. If the parent has no entry, the count runs over all entries.
	 */
	public int getInsertionIndex(LegalEntityPartnerElement newElement) {
		int index = 0;

		LegalEntityPartnerElement parentElement = newElement.getParent();

		for (PersistentElementConfiguration<LegalEntityPartnerElement> con : dimensionSubset.getElementConfiguration()) {
			if (con.getElement().equals(parentElement)) {
				break;
			} else {
				switch (con.getHierarchyType()) {
				case NEXT:
				case ALL_NEXT:
					index += con.getElement().getChildren().size();
					break;

				case THIS:
				case THIS_AND_NEXT:
				case THIS_AND_ALL_NEXT:
				default:
					++index;
					break;
				}
			}
		}

		return index;
	}

	@Override
	Long getObjectID(Identifiable newElement, Identifiable targetElement) {
		return newElement.getObjectID();
	}

	private void registerElement(LegalEntityPartnerElement element, Map<String, Integer> countMap, Map<Long, String> objectIDToChangedElementIDMap, Set<Long> elementIDs) {
		// An element configured directly and also reached through its parent's children is caught
		// here, before any ID is assigned to it.
		if (elementIDs.contains(element.getObjectID())) {
			throw new IllegalUserActionException(
					UIText.textDE("Das Element '%1' ist in der Dimension mehrfach vorhanden. Bitte überprüfen Sie die Konfiguration der Elemente!").param("%1", element.getNameData()).build());
		}
		elementIDs.add(element.getObjectID());
		String elementID = createElementID(element, null, dimensionSubset.getElementIDAttribute().getKey());
		// For an object that already has a mapped ID, that ID is kept and countMap is not updated
		// for it.
		if (objectIDToChangedElementIDMap.containsKey(element.getObjectID())) {
			return;
		}
		// Example: for three elements whose ID is "X", the first stores count 0 and keeps "X", the
		// second maps to "X_1", and the third maps to "X_2".
		if (countMap.containsKey(elementID)) {
			int counter = countMap.get(elementID);
			String modifiedElementID = elementID + "_" + (counter + 1);
			countMap.put(elementID, counter + 1);
			objectIDToChangedElementIDMap.put(element.getObjectID(), modifiedElementID);
		} else {
			countMap.put(elementID, 0);
		}
	}

	private void registerChildren(LegalEntityPartnerElement element, Map<String, Integer> countMap, Map<Long, String> objectIDToChangedElementIDMap, Set<Long> elementIDs, boolean deep) {
		for (LegalEntityPartnerElement gl : (List<LegalEntityPartnerElement>) (List) element.getSortableChildren()) {
			registerElement(gl, countMap, objectIDToChangedElementIDMap, elementIDs);
			if (deep) {
				registerChildren(gl, countMap, objectIDToChangedElementIDMap, elementIDs, true);
			}
		}
	}

	/**
	 * Walks up from the target through getParent, with level 0 being the target itself. An
	 * ALL_NEXT or THIS_AND_ALL_NEXT entry at any level yields ALL_NEXT. NEXT or THIS_AND_NEXT
	 * yields NEXT only on the target itself. Passing beyond the root returns null.
	 */
	private ElementHierarchyType findInheritedHierarchyType(LegalEntityPartnerElement curElement,
			Map<LegalEntityPartnerElement, PersistentElementConfiguration<LegalEntityPartnerElement>> configMap, int level) {
		if (curElement == null) {
			return null;
		}

		if (configMap.containsKey(curElement)) {
			ElementHierarchyType curType = configMap.get(curElement).getHierarchyType();

			if (curType == ElementHierarchyType.ALL_NEXT || curType == ElementHierarchyType.THIS_AND_ALL_NEXT) {
				return ElementHierarchyType.ALL_NEXT;
			}

			if (level == 0) {
				if (curType == ElementHierarchyType.NEXT || curType == ElementHierarchyType.THIS_AND_NEXT) {
					return ElementHierarchyType.NEXT;	
				}
			}
		}

		return findInheritedHierarchyType(curElement.getParent(), configMap, level + 1);
	}

}
