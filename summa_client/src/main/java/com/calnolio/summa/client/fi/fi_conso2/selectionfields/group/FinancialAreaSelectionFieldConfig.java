/*
 * Holds the settings for a FinancialAreaSelectionField: the roots it offers, which node kinds may
 * be picked, whether an empty pick is allowed, and an optional custom error text. Each factory
 * builds a fresh roots array. Nodes passed to the factories are first resolved to the
 * consolidation area model's current node, then raised to the ancestor of the requested kind.
 * verifySelection checks a pick against the type, and when it fails it throws a SelectionException
 * with the custom text or a default chosen by type. All fields are final, so a config never
 * changes after it is built.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a {@link FinancialAreaSelectionField} offers (its roots) and which of the offered nodes may
 * be chosen.
 */
public final class FinancialAreaSelectionFieldConfig {

	/** The kinds of nodes that may be chosen. */
	public enum ConsolidationAreaSelectionFieldType {
		CONSOLIDATION_UNIT, CONSOLIDATION_AREA, CONSOLIDATION_AREA_OR_CONSOLIDATION_UNIT, CONSOLIDATION_OR_ACCOUNTING_AREA,
		CONSOLIDATION_OR_ACCOUNTING_AREA_OR_FOLDER, DIMENSION_ELEMENT
	}

	/** Whether choosing nothing is allowed. */
	public enum NullableType {
		IS_ALLOWED, IS_DENIED
	}

	/**
	 * getRoots hands out copies, so callers cannot change the roots this config holds.
	 */
	private final TreeDataNode[] roots;
	private final ConsolidationAreaSelectionFieldType type;
	/**
	 * Null or empty text means getErrorMessage falls back to the default for the type.
	 */
	@Nullable
	private final Data<?> errorMessage;
	private final NullableType nullableType;

	private FinancialAreaSelectionFieldConfig(@NotNull TreeDataNode[] roots, @NotNull ConsolidationAreaSelectionFieldType type,
			@Nullable Data<?> errorMessage, @NotNull NullableType nullableType) {
		this.roots = roots;
		this.type = type;
		this.errorMessage = errorMessage;
		this.nullableType = nullableType;
	}

	/** Offers the accounting areas and the consolidation areas (groups) side by side. */
	@NotNull
	public static FinancialAreaSelectionFieldConfig createForAccountingAndConsolidationAreas(
			@NotNull ConsolidationAreaSelectionFieldType type) {
		DimensionAccess access = DimensionAccess.getInstance();
		// Accounting areas come first in the array. An empty selection is always denied here.
		return new FinancialAreaSelectionFieldConfig(
				new TreeDataNode[] {access.getAccountingAreaDataModel().getRoot(), access.getConsolidationAreaDataModel().getRoot()},
				type, null, NullableType.IS_DENIED);
	}

	/** Offers all groups of the consolidation areas. */
	@NotNull
	public static FinancialAreaSelectionFieldConfig createWithGroupRoot(@NotNull ConsolidationAreaSelectionFieldType type,
			@NotNull NullableType nullableType) {
		// Without an error text the default for the type is used.
		return new FinancialAreaSelectionFieldConfig(
				new TreeDataNode[] {DimensionAccess.getInstance().getConsolidationAreaDataModel().getRoot()}, type, null, nullableType);
	}

	/** Offers the group the given node belongs to. */
	@NotNull
	public static FinancialAreaSelectionFieldConfig createWithGroupRoot(@NotNull ConsolidationAreaSelectionFieldType type,
			@NotNull TreeDataNode node, @Nullable Data<?> errorMessage, @NotNull NullableType nullableType) {
		return new FinancialAreaSelectionFieldConfig(new TreeDataNode[] {findInModel(ConsolidationAreaElementMetaData.GROUP, node)},
				type, errorMessage, nullableType);
	}

	/** Offers the given consolidation area. */
	@NotNull
	public static FinancialAreaSelectionFieldConfig createWithConsolidationAreaRoot(@NotNull ConsolidationAreaSelectionFieldType type,
			@NotNull FinancialAreaTreeDataNode consolidationArea, @Nullable Data<?> errorMessage, @NotNull NullableType nullableType) {
		return new FinancialAreaSelectionFieldConfig(new TreeDataNode[] {findInModel(ConsolidationAreaElementMetaData.CONSOLIDATION_AREA,
				consolidationArea)}, type, errorMessage, nullableType);
	}

	/**
	 * Offers the elements of the consolidation dimension that holds the given dimension element;
	 * without it, the group of the given node.
	 */
	@NotNull
	public static FinancialAreaSelectionFieldConfig createWithDimensionRoot(@NotNull TreeDataNode node, long dimensionElementOID,
			@Nullable Data<?> errorMessage, @NotNull NullableType nullableType) {
		// The dimension element is looked up in the consolidation area model. If it is unknown, is
		// not a consolidatable element, or has no consolidation dimension above it, the roots fall
		// back to the group of the node. The type is always DIMENSION_ELEMENT.
		TreeDataNode element = DimensionAccess.getInstance().getConsolidationAreaDataModel().getTreeDataNodeForOID(dimensionElementOID);
		TreeDataNode root = element instanceof ConsolidatableElementTreeDataNode
				? ConsolidatableElementMetaData.findCorresponding(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION,
						(ConsolidatableElementTreeDataNode) element)
				: null;
		if (root == null) {
			root = findInModel(ConsolidationAreaElementMetaData.GROUP, node);
		}
		return new FinancialAreaSelectionFieldConfig(new TreeDataNode[] {root}, ConsolidationAreaSelectionFieldType.DIMENSION_ELEMENT,
				errorMessage, nullableType);
	}

	/** The node of the given kind at or above the node, as the consolidation area model holds it. */
	@NotNull
	private static TreeDataNode findInModel(@NotNull ConsolidationAreaElementMetaData kind, @NotNull TreeDataNode node) {
		ConsolidationAreaDataModel model = DimensionAccess.getInstance().getConsolidationAreaDataModel();
		// The model's node for the OID replaces the node passed in, so a stale copy is exchanged
		// for the current one. A node the model does not hold is used as it stands.
		TreeDataNode current = model.getTreeDataNodeForOID(node.getObjectID());
		if (current == null) {
			current = node;
		}
		if (current instanceof ConsolidatableElementTreeDataNode) {
			ConsolidatableElementTreeDataNode found = ConsolidatableElementMetaData.findCorresponding(kind,
					(ConsolidatableElementTreeDataNode) current);
			if (found != null) {
				return found;
			}
		}
		// When no ancestor of the requested kind is found, the node itself becomes the root.
		return current;
	}

	@NotNull
	public TreeDataNode[] getRoots() {
		return roots.clone();
	}

	@NotNull
	public ConsolidationAreaSelectionFieldType getType() {
		return type;
	}

	public boolean isEmptySelectionAllowed() {
		return nullableType == NullableType.IS_ALLOWED;
	}

	/** Throws, with the message for the user, if the node may not be chosen. */
	public void verifySelection(@Nullable TreeDataNode node) throws SelectionException {
		boolean valid;
		if (node == null) {
			// A null pick is accepted only when the config was built with IS_ALLOWED.
			valid = isEmptySelectionAllowed();
		} else {
			switch (type) {
				case CONSOLIDATION_UNIT:
					valid = node instanceof ConsolidationUnitTreeDataNode;
					break;
				case CONSOLIDATION_AREA:
					valid = node instanceof ConsolidationAreaTreeDataNode;
					break;
				case CONSOLIDATION_AREA_OR_CONSOLIDATION_UNIT:
					valid = node instanceof ConsolidationAreaTreeDataNode || node instanceof ConsolidationUnitTreeDataNode;
					break;
				case CONSOLIDATION_OR_ACCOUNTING_AREA:
					valid = node instanceof FinancialAreaTreeDataNode;
					break;
				case CONSOLIDATION_OR_ACCOUNTING_AREA_OR_FOLDER:
					// Any node that is not a ProfitCenterTreeDataNode passes, such as a folder,
					// and so does a financial area.
					valid = node instanceof FinancialAreaTreeDataNode || !(node instanceof ProfitCenterTreeDataNode);
					break;
				default:
					// This default branch handles DIMENSION_ELEMENT.
					valid = node instanceof ConsolidatableElementTreeDataNode && ConsolidatableElementMetaData.isNodeType(
							(ConsolidatableElementTreeDataNode) node, ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT);
			}
		}
		if (!valid) {
			throw new SelectionException(getErrorMessage());
		}
	}

	@NotNull
	private Data getErrorMessage() {
		// Emptiness is tested on the text's toString, so a blank custom message is treated as
		// absent.
		if (errorMessage != null && !errorMessage.toString().isEmpty()) {
			return errorMessage;
		}
		switch (type) {
			case CONSOLIDATION_UNIT:
				return UIText.DE("Bitte wählen Sie eine Konsolidierungseinheit!");
			case CONSOLIDATION_AREA:
				return UIText.DE("Bitte wählen Sie einen Konsolidierungskreis!");
			case CONSOLIDATION_AREA_OR_CONSOLIDATION_UNIT:
				return UIText.DE("Bitte wählen Sie einen Konsolidierungskreis oder eine Konsolidierungseinheit!");
			case DIMENSION_ELEMENT:
				return UIText.DE("Bitte wählen Sie ein Konsolidierungsdimensionselement!");
			// Both OR_ACCOUNTING_AREA types get this text.
			default:
				return UIText.DE("Bitte wählen Sie einen Buchungs- oder Konsolidierungskreis!");
		}
	}
}
