package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPAccountHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPReferencedValueHolderElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPValueHolderElement;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.biintegration.ElementHierarchyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the elements of a position and account hierarchy for an account dimension subset. An
 * element's key is the value holder's object ID; a value holder shown below a reference position
 * gets the key of the reference (see
 * {@link LNOLAPReferencedValueHolderElement#createObjectIDAttribute}).
 */
public class AccountHierarchyCreator
		extends AbstractIdentifiableHierarchyCreator<String, ValueHolder, AccountDimensionSubset, LNOLAPAccountHierarchy> {

	private static final Comparator<Identifiable> BY_NAME = (a, b) -> a.getNameAsString().compareToIgnoreCase(b.getNameAsString());

	public AccountHierarchyCreator(AccountDimensionSubset dimensionSubset) {
		super(dimensionSubset);
	}

	/** The child positions, by name where the position sorts its children alphabetically. */
	@NotNull
	public static List<Position> getSortedChildren(@NotNull Position position) {
		List<Position> children = new ArrayList<>(position.getChildren());
		if (position.isSortAlphabetically()) {
			children.sort(BY_NAME);
		}
		return children;
	}

	/** The child positions followed by the accounts, each by name where the position sorts alphabetically. */
	@NotNull
	public static List<Identifiable> getSortedPositionAndAccountChildren(@NotNull FinancialPosition position) {
		List<Identifiable> children = new ArrayList<>(getSortedChildren(position));
		List<Account> accounts = new ArrayList<>(position.getAccounts());
		if (position.isSortAlphabetically()) {
			accounts.sort(BY_NAME);
		}
		children.addAll(accounts);
		return children;
	}

	/** The value holders shown below the given one. */
	@NotNull
	private static List<ValueHolder> getChildValueHolders(@NotNull ValueHolder valueHolder) {
		List<?> children;
		if (valueHolder instanceof ReferencePosition) {
			children = ((ReferencePosition) valueHolder).getReferencedValueHolders();
		} else if (valueHolder instanceof FinancialPosition) {
			children = getSortedPositionAndAccountChildren((FinancialPosition) valueHolder);
		} else if (valueHolder instanceof Position) {
			children = getSortedChildren((Position) valueHolder);
		} else {
			children = Collections.emptyList();
		}
		List<ValueHolder> result = new ArrayList<>();
		for (Object child : children) {
			if (child instanceof ValueHolder) {
				result.add((ValueHolder) child);
			}
		}
		return result;
	}

	/** The key of the value holder's element below the given parent. */
	@Override
	public String getObjectID(Identifiable valueHolder, @Nullable Identifiable parent) {
		return parent instanceof ReferencePosition
				? LNOLAPReferencedValueHolderElement.createObjectIDAttribute(parent.getObjectID(), valueHolder.getObjectID())
				: Long.toString(valueHolder.getObjectID());
	}

	// ------ Which value holders belong to the hierarchy ------

	/** Whether the element is a value holder the configuration includes, itself or through an ancestor. */
	public boolean shouldBeInserted(Identifiable identifiable) {
		return identifiable instanceof ValueHolder && getInsertionType((ValueHolder) identifiable) != null;
	}

	/**
	 * How the configuration includes the value holder: its own configuration (one of the THIS types),
	 * NEXT below a parent configured with NEXT or THIS_AND_NEXT, ALL_NEXT below an ancestor
	 * configured with ALL_NEXT or THIS_AND_ALL_NEXT; null where it isn't included.
	 */
	@Nullable
	ElementHierarchyType getInsertionType(@NotNull ValueHolder valueHolder) {
		Map<Identifiable, ElementHierarchyType> types = new HashMap<>();
		for (PersistentElementConfiguration<ValueHolder> configuration : dimensionSubset.getElementConfiguration()) {
			ElementHierarchyType type = configuration.getHierarchyType();
			if (valueHolder.equals(configuration.getElement()) && type != ElementHierarchyType.NEXT
					&& type != ElementHierarchyType.ALL_NEXT) {
				return type;
			}
			types.put(configuration.getElement(), type);
		}
		int generation = 0;
		for (Identifiable ancestor = valueHolder.getParentPosition(); ancestor != null;
				ancestor = ((ValueHolder) ancestor).getParentPosition(), generation++) {
			ElementHierarchyType type = types.get(ancestor);
			if (type == ElementHierarchyType.ALL_NEXT || type == ElementHierarchyType.THIS_AND_ALL_NEXT) {
				return ElementHierarchyType.ALL_NEXT;
			}
			if (generation == 0 && (type == ElementHierarchyType.NEXT || type == ElementHierarchyType.THIS_AND_NEXT)) {
				return ElementHierarchyType.NEXT;
			}
		}
		return null;
	}

	// ------ Validation ------

	/**
	 * Gives every included value holder a unique element ID. The first holder of an ID keeps it;
	 * later ones get "_1", "_2" and so on. Returns the changed IDs by element key.
	 *
	 * @throws IllegalUserActionException where an element is included twice
	 */
	@Override
	public Map<String, String> validateElementConfiguration(List<PersistentElementConfiguration<ValueHolder>> configurations) {
		Map<String, Integer> lastIndexByID = new HashMap<>();
		Map<String, String> changedIDs = new HashMap<>();
		Set<String> processedKeys = new HashSet<>();
		for (PersistentElementConfiguration<ValueHolder> configuration : configurations) {
			ValueHolder element = configuration.getElement();
			switch (configuration.getHierarchyType()) {
				case THIS_AND_ALL_NEXT:
					assignUniqueID(element, null, lastIndexByID, changedIDs, processedKeys);
					assignChildIDs(element, lastIndexByID, changedIDs, processedKeys, true);
					break;
				case ALL_NEXT:
					assignChildIDs(element, lastIndexByID, changedIDs, processedKeys, true);
					break;
				case THIS_AND_NEXT:
					assignUniqueID(element, null, lastIndexByID, changedIDs, processedKeys);
					assignChildIDs(element, lastIndexByID, changedIDs, processedKeys, false);
					break;
				case NEXT:
					assignChildIDs(element, lastIndexByID, changedIDs, processedKeys, false);
					break;
				case THIS:
					assignUniqueID(element, null, lastIndexByID, changedIDs, processedKeys);
					break;
			}
		}
		return changedIDs;
	}

	@Override
	public void validateElementConfiguration() {
		validateElementConfiguration(dimensionSubset.getElementConfiguration());
	}

	private void assignUniqueID(ValueHolder element, @Nullable ValueHolder parent, Map<String, Integer> lastIndexByID,
			Map<String, String> changedIDs, Set<String> processedKeys) {
		String key = getObjectID(element, parent);
		if (!processedKeys.add(key)) {
			throw new IllegalUserActionException(UIText.textDE("Das Element '%1' ist in der Dimension mehrfach vorhanden. "
					+ "Bitte überprüfen Sie die Konfiguration der Elemente!").param("%1", element.getNameData()).build());
		}
		String baseID = createElementID(element, parent, dimensionSubset.getElementIDAttribute().getKey());
		if (lastIndexByID.containsKey(baseID)) {
			int counter = lastIndexByID.get(baseID) + 1;
			lastIndexByID.put(baseID, counter);
			changedIDs.put(key, baseID + "_" + counter);
		} else {
			lastIndexByID.put(baseID, 0);
		}
	}

	private void assignChildIDs(ValueHolder element, Map<String, Integer> lastIndexByID, Map<String, String> changedIDs,
			Set<String> processedKeys, boolean recurse) {
		for (ValueHolder child : getChildValueHolders(element)) {
			assignUniqueID(child, element, lastIndexByID, changedIDs, processedKeys);
			if (recurse && !(element instanceof ReferencePosition)) {
				assignChildIDs(child, lastIndexByID, changedIDs, processedKeys, true);
			}
		}
	}

	// ------ Creating elements ------

	/** Adds the elements of the configured value holders (and of their children as configured) to the hierarchy. */
	@Override
	public void createHierarchy(LNOLAPAccountHierarchy hierarchy) throws LNOLAPException {
		dimensionSubset.removeUnknownElements();
		validateElementConfiguration();
		Map<String, LNOLAPElement> created = new HashMap<>();
		for (PersistentElementConfiguration<ValueHolder> configuration : dimensionSubset.getElementConfiguration()) {
			ValueHolder element = configuration.getElement();
			LNOLAPValueHolderElement newElement;
			switch (configuration.getHierarchyType()) {
				case THIS_AND_ALL_NEXT:
					newElement = createElement(hierarchy, element, null, null, created);
					addChildren(hierarchy, element, newElement, true, created);
					break;
				case ALL_NEXT:
					addChildren(hierarchy, element, null, true, created);
					break;
				case THIS_AND_NEXT:
					newElement = createElement(hierarchy, element, null, null, created);
					addChildren(hierarchy, element, newElement, false, created);
					break;
				case NEXT:
					addChildren(hierarchy, element, null, false, created);
					break;
				case THIS:
					createElement(hierarchy, element, null, null, created);
					break;
			}
		}
	}

	/**
	 * Adds the element of a value holder that became part of the configuration (e.g. a new or moved
	 * position) below its parent's element, with its children as the configuration includes them.
	 */
	public void insertPosition(LNOLAPAccountHierarchy hierarchy, Identifiable identifiable) throws LNOLAPException {
		ValueHolder valueHolder = (ValueHolder) identifiable;
		ElementHierarchyType type = getInsertionType(valueHolder);
		if (type == null) {
			return;
		}
		Map<String, LNOLAPElement> existing = new HashMap<>();
		for (Iterator<LNOLAPElement> elements = hierarchy.getElements(); elements.hasNext(); ) {
			LNOLAPElement element = elements.next();
			existing.put(element.getElementKey(), element);
		}
		FinancialPosition parent = valueHolder.getParentPosition();
		LNOLAPElement parentElement = parent == null ? null : existing.get(getObjectID(parent, parent.getParentPosition()));
		LNOLAPValueHolderElement newElement = createElement(hierarchy, valueHolder, parent,
				parentElement instanceof LNOLAPValueHolderElement ? (LNOLAPValueHolderElement) parentElement : null, existing);
		if (type == ElementHierarchyType.ALL_NEXT || type == ElementHierarchyType.THIS_AND_ALL_NEXT) {
			addChildren(hierarchy, valueHolder, newElement, true, existing);
		} else if (type == ElementHierarchyType.THIS_AND_NEXT) {
			addChildren(hierarchy, valueHolder, newElement, false, existing);
		}
	}

	/** The element of the value holder below the parent; an element already there is reused. */
	private LNOLAPValueHolderElement createElement(LNOLAPAccountHierarchy hierarchy, ValueHolder valueHolder,
			@Nullable ValueHolder parent, @Nullable LNOLAPValueHolderElement parentElement, Map<String, LNOLAPElement> elements)
			throws LNOLAPException {
		String key = getObjectID(valueHolder, parent);
		LNOLAPElement present = elements.get(key);
		if (present instanceof LNOLAPValueHolderElement) {
			return (LNOLAPValueHolderElement) present;
		}
		LNOLAPValueHolderElement element;
		if (parent instanceof ReferencePosition) {
			ReferencePosition reference = (ReferencePosition) parent;
			element = new LNOLAPReferencedValueHolderElement(hierarchy, valueHolder, dimensionSubset.getElementName(valueHolder),
					key, reference.getObjectID(), parentElement, reference.getIndividualName(valueHolder.getObjectID()));
		} else {
			element = new LNOLAPValueHolderElement(hierarchy, valueHolder, dimensionSubset.getElementName(valueHolder), key,
					parentElement);
		}
		hierarchy.addElement(element);
		elements.put(key, element);
		return element;
	}

	private void addChildren(LNOLAPAccountHierarchy hierarchy, ValueHolder valueHolder,
			@Nullable LNOLAPValueHolderElement element, boolean recurse, Map<String, LNOLAPElement> elements)
			throws LNOLAPException {
		for (ValueHolder child : getChildValueHolders(valueHolder)) {
			LNOLAPValueHolderElement childElement = createElement(hierarchy, child, valueHolder, element, elements);
			// The value holders a reference position shows are leaves of the hierarchy.
			if (recurse && !(valueHolder instanceof ReferencePosition)) {
				addChildren(hierarchy, child, childElement, true, elements);
			}
		}
	}
}
