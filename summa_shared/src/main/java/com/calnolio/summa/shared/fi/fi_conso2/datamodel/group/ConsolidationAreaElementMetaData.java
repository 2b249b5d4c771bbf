/*
 * Describes each kind of node in the consolidation group tree as one enum constant. Each constant
 * carries a German display label, the same label with a colon, an icon symbol and the fully
 * qualified name of the persistent delegate class. Each constant overrides isChildTypeValid, which
 * names through isNodeType the child kinds it may hold. It also overrides isChildValidToPaste,
 * which gates copy and paste, mostly by passing a reference kind to hasSameParent.
 * getAreaReferenceTarget works the other way, mapping a view back to its constant by comparing
 * delegate class names. Together the overrides fix a hierarchy: group folders hold groups, groups
 * hold area and dimension folders, areas hold units, unit groups and subtotals, and dimensions
 * hold elements.
 */
package com.calnolio.summa.shared.fi.fi_conso2.datamodel.group;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public enum ConsolidationAreaElementMetaData implements ConsolidatableElementMetaData {

	/**
	 * Root-level kind whose children are limited to dimension folders and area folders, so areas
	 * and dimensions are never attached to a group directly.
	 */
	GROUP(
		UIName.DE("Konzern"),
		UIName.DE("Konzern:"),
		Symbol.GROUP_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, CONSOLIDATION_DIMENSION_FOLDER, CONSOLIDATION_AREA_FOLDER);
		}

		// The arguments and the action are ignored, so any paste is accepted at this level and
		// only the type check limits what lands under a group.
		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return true;
		}

	},
	/**
	 * Folders for organising groups; they may nest, since GROUP_FOLDER lists itself among its
	 * valid children.
	 */
	GROUP_FOLDER(
		UIName.DE("Ordner"),
		UIName.DE("Ordner:"),
		Symbol.FOLDER_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, GROUP, GROUP_FOLDER);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return true;
		}

	},
	/**
	 * Area kind whose children are the unit-level kinds; pasting is allowed only when
	 * hasSameParent holds with this constant as the reference.
	 */
	CONSOLIDATION_AREA(
		UIName.DE("Konsolidierungskreis"),
		UIName.DE("Konsolidierungskreis:"),
		Symbol.CONSOLIDATIONCIRCLE_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, CONSOLIDATION_UNIT, CONSOLIDATION_UNIT_GROUP, CONSOLIDATION_UNIT_SUBTOTAL);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return ConsolidatableElementMetaData.hasSameParent(this, copyElem, child);
		}

	},
	/**
	 * Area folders nest in themselves and hold areas; their paste check uses GROUP as the
	 * reference kind, as dimension folders do.
	 */
	CONSOLIDATION_AREA_FOLDER(
		UIName.DE("Ordner"),
		UIName.DE("Ordner:"),
		Symbol.FOLDER_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, CONSOLIDATION_AREA, CONSOLIDATION_AREA_FOLDER);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return ConsolidatableElementMetaData.hasSameParent(GROUP, child, copyElem);
		}

	},
	/**
	 * Leaf kind: both checks return false, so nothing can be added or pasted beneath a unit. The
	 * same holds for dimension elements and subtotals.
	 */
	CONSOLIDATION_UNIT(
		UIName.DE("Konsolidierungseinheit"),
		UIName.DE("Konsolidierungseinheit:"),
		Symbol.RING_BLUE_INNER_BLUE_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return false;
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return false;
		}

	},
	/**
	 * Unit groups can nest and hold units and subtotals, mirroring the children of an area, and
	 * their paste check refers to CONSOLIDATION_AREA.
	 */
	CONSOLIDATION_UNIT_GROUP(
		UIName.DE("Konsolidierungseinheitengruppe"),
		UIName.DE("Konsolidierungseinheitengruppe:"),
		Symbol.FOLDER_BLUE_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, CONSOLIDATION_UNIT_GROUP, CONSOLIDATION_UNIT, CONSOLIDATION_UNIT_SUBTOTAL);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return ConsolidatableElementMetaData.hasSameParent(CONSOLIDATION_AREA, child, copyElem);
		}

	},
	/**
	 * Dimension kind holding dimension elements and element folders; its paste check and the
	 * element folder's both refer to CONSOLIDATION_DIMENSION.
	 */
	CONSOLIDATION_DIMENSION(
		UIName.DE("Konsolidierungsdimension"),
		UIName.DE("Konsolidierungsdimension:"),
		Symbol.FOLDER_GREEN_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, CONSOLIDATION_DIMENSION_ELEMENT, CONSOLIDATION_DIMENSION_ELEMENT_FOLDER);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return ConsolidatableElementMetaData.hasSameParent(CONSOLIDATION_DIMENSION, child, copyElem);
		}

	},
	/**
	 * Dimension folders nest and hold dimensions; their label and symbol match the other folder
	 * kinds, so only delegateClassName tells them apart.
	 */
	CONSOLIDATION_DIMENSION_FOLDER(
		UIName.DE("Ordner"),
		UIName.DE("Ordner:"),
		Symbol.FOLDER_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, CONSOLIDATION_DIMENSION_FOLDER, CONSOLIDATION_DIMENSION);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return ConsolidatableElementMetaData.hasSameParent(GROUP, child, copyElem);
		}

	},
	/**
	 * Leaf kind placed under a dimension or an element folder; it shares the unit's ring symbol
	 * but not its delegate class.
	 */
	CONSOLIDATION_DIMENSION_ELEMENT(
		UIName.DE("Konsolidierungsdimensionselement"),
		UIName.DE("Konsolidierungsdimensionselement:"),
		Symbol.RING_BLUE_INNER_BLUE_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return false;
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return false;
		}

	},
	/**
	 * Element folders nest and hold elements, the same children a dimension accepts apart from the
	 * order of the kinds listed.
	 */
	CONSOLIDATION_DIMENSION_ELEMENT_FOLDER(
		UIName.DE("Ordner"),
		UIName.DE("Ordner:"),
		Symbol.FOLDER_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElementFolder"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return ConsolidatableElementMetaData.isNodeType(child, CONSOLIDATION_DIMENSION_ELEMENT_FOLDER, CONSOLIDATION_DIMENSION_ELEMENT);
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return ConsolidatableElementMetaData.hasSameParent(CONSOLIDATION_DIMENSION, child, copyElem);
		}

	},
	/**
	 * Subtotal row placed among units; like the unit it is a leaf, so both checks refuse every
	 * child.
	 */
	CONSOLIDATION_UNIT_SUBTOTAL(
		UIName.DE("Summenzeile"),
		UIName.DE("Summenzeile:"),
		Symbol.SIGN_EQUAL_16,
		"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal"
	) {

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildTypeValid(@NotNull T child) {
			return false;
		}

		@Override
		public <T extends ConsolidatableElementMetaDataTreeElement<T>> boolean isChildValidToPaste(@NotNull T child, @NotNull T copyElem, @NotNull ElementAction action) {
			return false;
		}

	};

	/**
	 * German text shown for the kind; the four folder kinds share the same value, so it cannot
	 * identify a kind.
	 */
	private final UIName labelName;
	private final UIName labelNameWithColon;
	/**
	 * Icon shown next to the label; FOLDER_16 is shared by the four folder kinds and
	 * RING_BLUE_INNER_BLUE_16 by units and dimension elements.
	 */
	private final Symbol labelSymbol;
	/**
	 * Fully qualified name of the persistent class backing this kind, kept as a string. Every
	 * constant has a distinct value, so getAreaReferenceTarget can find at most one match.
	 */
	private final String delegateClassName;

	ConsolidationAreaElementMetaData(@NotNull UIName labelName, @NotNull UIName labelNameWithColon, Symbol labelSymbol, String delegateClassName) {
		this.labelName = labelName;
		this.labelNameWithColon = labelNameWithColon;
		this.labelSymbol = labelSymbol;
		this.delegateClassName = delegateClassName;
	}

	@Override
	@NotNull
	public UIName getLabelName() {
		return labelName;
	}

	@Override
	@NotNull
	public Symbol getLabelSymbol() {
		return labelSymbol;
	}

	@Override
	@NotNull
	public UIName getLabelNameWithColon() {
		return labelNameWithColon;
	}

	@Override
	@NotNull
	public String getDelegateClassName() {
		return delegateClassName;
	}

	/**
	 * Resolves the kind of a referenced element from its view, so callers can apply the tree rules
	 * above to it.
	 */
	@NotNull
	public static ConsolidationAreaElementMetaData getAreaReferenceTarget(@NotNull IdentifiableView view) {
		// Scans the constants in declaration order and returns the first whose delegate class name
		// equals the view's delegate class under Util.equals. Because the names are distinct,
		// order only affects how long the scan takes. Example: a view whose delegate class is the
		// consolidationarea PersistentConsolidationUnit yields CONSOLIDATION_UNIT after five
		// comparisons.
		for (ConsolidationAreaElementMetaData metaData : values()) {
			if (Util.equals(metaData.getDelegateClassName(), view.getDelegateClass())) {
				return metaData;
			}
		}
		// Reached only when no constant's name matches, for instance for a view of a class outside
		// this tree; the message carries the view's name to identify it.
		throw new IllegalStateException("snh: " + view.getName());
	}

}
