/*
 * Checks and builds the OLAP hierarchy for a DefaultDimensionSubset held in the inherited
 * dimensionSubset field. Only element configurations whose hierarchy type is THIS, THIS_AND_NEXT
 * or THIS_AND_ALL_NEXT are considered; other types are skipped. Validation rejects an object that
 * appears twice and reports elements that share a derived element ID. Building first drops missing
 * elements, then adds one typed OLAP element per configuration. For data levels and adjustment
 * levels, an element is added only if the current user has permission.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPAdjustmentLevelElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPCurrencyElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPDataLevelElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPNoChildrenIdentifiableElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPTransactionTypeElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPYearToDateElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Default implementation of the HierarchyCreator interface that creates a {@link LNOLAPHierarchy} for a {@link DefaultDimensionSubset}.
 */
public class DefaultHierarchyCreator extends AbstractIdentifiableHierarchyCreator<Long, Identifiable, DefaultDimensionSubset, LNOLAPHierarchy> {

	/**
	 * Constructor
	 * 
	 * @param dimensionSubset
	 *            The dimensionSubset to create the hierarchy for.
	 */
	public DefaultHierarchyCreator(DefaultDimensionSubset dimensionSubset) {
		super(dimensionSubset);
	}

	/**
	 * Returns a map from object ID to a suffixed ID, holding only the second and later elements
	 * whose derived element ID repeats an earlier one; first occurrences never appear in it.
	 */
	@Override
	public Map<Long, String> validateElementConfiguration(List<PersistentElementConfiguration<Identifiable>> elementConfig) {
		Map<String, Integer> uniqueAttributeCombinations = new HashMap<>();
		Map<Long, String> errorCheck = new HashMap<>();
		Set<Long> uniqueObjectIDs = new HashSet<>();
		for (PersistentElementConfiguration<Identifiable> config : elementConfig) {
			Identifiable element = config.getElement();
			switch (config.getHierarchyType()) {
			case THIS:
			case THIS_AND_NEXT:
			case THIS_AND_ALL_NEXT:
				// A repeated object ID aborts the whole check with a user-facing exception rather
				// than being reported in the map.
				if (!uniqueObjectIDs.contains(element.getObjectID())) {
					uniqueObjectIDs.add(element.getObjectID());
				} else {
					throw new IllegalUserActionException(UIText.textDE("Das Element '%1' ist in der Dimension mehrfach vorhanden. Bitte \u00fcberpr\u00fcfen Sie die Konfiguration der Elemente!").param("%1", (Data) element.getName()).build());
				}

				// check for uniqueness of same attribute combination
				String combined = createElementID(element, null, dimensionSubset.getElementIDAttribute().getKey());
				// For example, three elements all deriving "X": the first stores counter 0, the
				// second gets "X_1" and the third "X_2", because the stored counter is raised on
				// each repeat.
				if (uniqueAttributeCombinations.containsKey(combined)) {
					int counter = uniqueAttributeCombinations.get(combined) + 1;
					String unique = combined + "_" + counter;
					uniqueAttributeCombinations.put(combined, counter);
					errorCheck.put(element.getObjectID(), unique);
				} else {
					uniqueAttributeCombinations.put(combined, 0);
					// Skips the break so a first occurrence adds nothing to the result map.
					continue;
				}
				break;
			default:
				break;
			}
		}
		return errorCheck;
	}

	@Override
	public void validateElementConfiguration() {
		// Only the exception for a repeated object ID has an effect through this call, since the
		// returned map is not kept.
		validateElementConfiguration(dimensionSubset.getElementConfiguration());
	}

	@Override
	public void createHierarchy(LNOLAPHierarchy hierarchy) throws LNOLAPException {
		// Pruning must come before reading the configuration so that removed elements are not
		// added to the hierarchy.
		dimensionSubset.removeMissingElements();
		List<PersistentElementConfiguration<Identifiable>> elementConfig = dimensionSubset.getElementConfiguration();
		for (PersistentElementConfiguration<Identifiable> config : elementConfig) {
			Identifiable element = config.getElement();
			switch (config.getHierarchyType()) {
			case THIS:
			case THIS_AND_NEXT:
			case THIS_AND_ALL_NEXT:
				addHierarchyElement(element, hierarchy);
				break;
			default:
				break;
			}
		}
	}

	@Override
	Long getObjectID(Identifiable modelObject, Identifiable parentObject) {
		// The parent is ignored, so an object's ID is the same wherever it sits.
		return modelObject.getObjectID();
	}

	private void addHierarchyElement(Identifiable modelObject, LNOLAPHierarchy hierarchy) throws LNOLAPException {
		// Stays null when the permission check fails or the subset type is not listed, and then
		// nothing is added.
		LNOLAPNoChildrenIdentifiableElement element = null;
		switch (dimensionSubset.getType()) {
		case DATALEVEL:
			// The cast and the permission both assume that a DATALEVEL subset holds TimeLevel
			// objects; any other class fails the cast.
			if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(modelObject.getObjectID(), false))) {
				element = new LNOLAPDataLevelElement(hierarchy, (TimeLevel) modelObject, dimensionSubset.getElementName(modelObject));
			}
			break;
		case DISPLAYCURRENCY:
			element = new LNOLAPCurrencyElement(hierarchy, (DisplayCurrency) modelObject, dimensionSubset.getElementName(modelObject));
			break;
		case ADJUSTMENTLEVEL:
			if (com.calnolio.permission.SecurityManager.current().hasPermission(((ValuationLevel) modelObject).createPermission(false))) {
				element = new LNOLAPAdjustmentLevelElement(hierarchy, (ValuationLevel) modelObject, dimensionSubset.getElementName(modelObject));
			}
			break;
		case TRANSACTIONTYPE:
			element = new LNOLAPTransactionTypeElement(hierarchy, (TransactionType) modelObject, dimensionSubset.getElementName(modelObject));
			break;
		case YEARTODATE:
			element = new LNOLAPYearToDateElement(hierarchy, (YearToDateValue) modelObject, dimensionSubset.getElementName(modelObject));
			break;
		default:
			break;
		}

		if (element != null) {
			hierarchy.addElement(element);
		}
	}
}
