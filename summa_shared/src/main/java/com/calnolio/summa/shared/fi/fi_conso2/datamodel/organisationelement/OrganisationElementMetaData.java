package com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement;

import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kinds of elements of an organisation hierarchy, each tied to its server class. Folders hold
 * folders and organisation groups; organisation groups hold all but folders. A reference to an
 * area or a group holds the referenced structure (references, sub totals, residual values) and the
 * individual groups and sub totals added there; references to units and sub totals hold nothing.
 */
public enum OrganisationElementMetaData implements ConsolidatableElementMetaData {

	ORGANISATION_FOLDER("Ordner", Symbol.FOLDER_16, "PersistentOrganisationFolder") {
		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, ORGANISATION_FOLDER, ORGANISATION_GROUP);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T target, @NotNull T element,
				@NotNull ElementAction action) {
			return !isWithin(target, element);
		}
	},
	ORGANISATION_GROUP("Organisationseinheit", Symbol.GROUP_16, "PersistentOrganisationGroup"),
	ORGANISATION_SUB_TOTAL("Summenzeile", Symbol.SIGN_EQUAL_16, "PersistentOrganisationSubTotal"),
	RESIDUAL_VALUE("Restwert", Symbol.RESIDUAL_VALUE_DOUBLE_BLUE_RING_RED_ARROW, "PersistentResidualValue"),
	CONSOLIDATION_AREA_REFERENCE("Referenz auf Konsolidierungskreis", Symbol.CONSOLIDATIONCIRCLE_16, "PersistentConsolidationAreaReference"),
	ACCOUNTING_AREA_REFERENCE("Referenz auf Buchungskreis", Symbol.RING_BLUE_16, "PersistentAccountingAreaReference"),
	CONSOLIDATION_ACCOUNTING_AREA_REFERENCE("Referenz auf Buchungskreis für Konsolidierungsbuchungen", Symbol.RING_RED_16,
			"PersistentConsolidationAccountingAreaReference"),
	CONSOLIDATION_UNIT_REFERENCE("Referenz auf Konsolidierungseinheit", Symbol.RING_BLUE_INNER_BLUE_16, "PersistentConsolidationUnitReference"),
	CONSOLIDATION_UNIT_STORNO_REFERENCE("Storno-Referenz auf Konsolidierungseinheit", Symbol.RING_BLUE_INNER_BLUE_16,
			"PersistentConsolidationUnitStornoReference"),
	CONSOLIDATION_UNIT_GROUP_REFERENCE("Referenz auf Konsolidierungseinheitengruppe", Symbol.REFERENCE_16,
			"PersistentConsolidationUnitGroupReference"),
	CONSOLIDATION_UNIT_GROUP_INDIVIDUAL("Konsolidierungseinheitengruppe (individuell)", Symbol.GROUP_16,
			"PersistentConsolidationUnitGroupIndividual"),
	CONSOLIDATION_UNIT_GROUP_AUTO("Konsolidierungseinheitengruppe (automatisch)", Symbol.GROUP_16, "PersistentConsolidationUnitGroupAuto"),
	BUSINESS_UNIT_REFERENCE("Referenz auf Kostenstelle", Symbol.BUSINESS_UNIT_16, "PersistentBusinessUnitReference"),
	BUSINESS_UNIT_GROUP_REFERENCE("Referenz auf Kostenstellengruppe", Symbol.BUSINESS_UNIT_GROUP_16, "PersistentBusinessUnitGroupReference"),
	BUSINESS_UNIT_GROUP_INDIVIDUAL("Kostenstellengruppe (individuell)", Symbol.BUSINESS_UNIT_GROUP_16, "PersistentBusinessUnitGroupIndividual");

	private static final String SERVER_PACKAGE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.";

	private final UIName labelName;
	private final UIName labelNameWithColon;
	private final Symbol labelSymbol;
	private final String delegateClassName;

	OrganisationElementMetaData(@NotNull String label, @NotNull Symbol labelSymbol, @NotNull String serverClass) {
		this.labelName = UIName.DE(label);
		this.labelNameWithColon = UIName.DE(label + ":");
		this.labelSymbol = labelSymbol;
		this.delegateClassName = SERVER_PACKAGE + serverClass;
	}

	@NotNull
	@Override
	public UIName getLabelName() {
		return labelName;
	}

	@NotNull
	@Override
	public Symbol getLabelSymbol() {
		return labelSymbol;
	}

	@NotNull
	@Override
	public UIName getLabelNameWithColon() {
		return labelNameWithColon;
	}

	@NotNull
	@Override
	public String getDelegateClassName() {
		return delegateClassName;
	}

	/** Whether the elements of this kind take children added by hand (groups do; references and leaves don't). */
	private boolean isGroup() {
		return this == ORGANISATION_GROUP || this == CONSOLIDATION_UNIT_GROUP_INDIVIDUAL || this == BUSINESS_UNIT_GROUP_INDIVIDUAL;
	}

	/** Whether the elements of this kind hold no children at all. */
	private boolean isLeaf() {
		return this == ORGANISATION_SUB_TOTAL || this == BUSINESS_UNIT_REFERENCE || this == CONSOLIDATION_UNIT_REFERENCE
				|| this == CONSOLIDATION_UNIT_STORNO_REFERENCE;
	}

	@Override
	public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
		if (this == ORGANISATION_GROUP) {
			return !ConsolidatableElementMetaData.isNodeType(child, ORGANISATION_FOLDER);
		}
		return !isLeaf() && !ConsolidatableElementMetaData.isNodeType(child, ORGANISATION_FOLDER, ORGANISATION_GROUP);
	}

	/**
	 * An organisation group takes any element but itself and those above it (as the callers pass them: the target first); the
	 * individual groups of a referenced structure move and copy only inside the same organisation group.
	 */
	@Override
	public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T target, @NotNull T element,
			@NotNull ElementAction action) {
		if (this == ORGANISATION_GROUP) {
			return !isWithin(target, element);
		}
		return isGroup() && ConsolidatableElementMetaData.hasSameParent(ORGANISATION_GROUP, target, element);
	}

	/** Whether the target is the element or lies below it. */
	private static <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isWithin(@NotNull T target, @NotNull T element) {
		for (T node = target; node != null; node = node.getTreeParent()) {
			if (node.equals(element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the node is a reference set up by hand (by a rule), rather than an element created
	 * automatically below a reference or an automatic group.
	 */
	public static <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isDirectReference(@Nullable T node) {
		if (node == null || !ConsolidatableElementMetaData.isNodeType(node, CONSOLIDATION_AREA_REFERENCE, ACCOUNTING_AREA_REFERENCE,
				CONSOLIDATION_ACCOUNTING_AREA_REFERENCE, CONSOLIDATION_UNIT_REFERENCE, CONSOLIDATION_UNIT_STORNO_REFERENCE,
				CONSOLIDATION_UNIT_GROUP_REFERENCE, BUSINESS_UNIT_REFERENCE, BUSINESS_UNIT_GROUP_REFERENCE)) {
			return false;
		}
		for (T parent = node.getTreeParent(); parent != null; parent = parent.getTreeParent()) {
			if (ConsolidatableElementMetaData.isNodeType(parent, CONSOLIDATION_AREA_REFERENCE, CONSOLIDATION_UNIT_GROUP_REFERENCE,
					BUSINESS_UNIT_GROUP_REFERENCE, CONSOLIDATION_UNIT_GROUP_AUTO)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether a consolidation area is referenced again somewhere below the reference, so that its structure is
	 * consolidated in steps (retrograde).
	 */
	public static boolean hasRetrogradeChildStructures(@NotNull ConsolidationAreaReferenceTreeDataNode reference) {
		for (Iterator<TreeDataNode> it = TreeDataNode.createTreeIterator(reference); it.hasNext(); ) {
			TreeDataNode node = it.next();
			if (node != reference && node instanceof ConsolidationAreaReferenceTreeDataNode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An element of the organisation hierarchy as the meta data sees it.
	 */
	public interface OrganisationElementMetaDataTreeElement<T extends ConsolidatableElementMetaDataTreeElement<T>>
			extends ConsolidatableElementMetaDataTreeElement<T> {

		@NotNull
		List<OrganisationElementMetaDataTreeElement> getTreeChildren();

		/** Whether the element refers to an element of another hierarchy. */
		boolean hasReference();

		@NotNull
		BookingValuationLevelType getBookingValuationLevelType();

		/** How a referenced hierarchy is shown below the element; null where the element shows none. */
		@Nullable
		default PresentationType getPresentationType() {
			return null;
		}
	}
}
