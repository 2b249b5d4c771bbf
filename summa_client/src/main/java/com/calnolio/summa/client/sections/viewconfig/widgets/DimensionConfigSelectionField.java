/*
 * Provides a tree selection field whose values are DimensionConfig objects. initSelectionField
 * must run before use: it stores the support type, builds a DimensionConfigTreeTableModel over the
 * adapter that the support type creates, and installs TreePathModel. TreePathModel converts
 * between configs and tree paths in both directions and asks the support type to validate each
 * selection. setSelectedDimensionConfig activates the field for the lookup when it is inactive and
 * then restores that state, using the active flag kept by the activate and deactivate overrides.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig.DimensionConfig;

/**
 * A {@link TreeSelectionField} for selecting dimension configurations.
 *
 */
public class DimensionConfigSelectionField extends TreeSelectionField {
	private DimensionConfigTreeTableModel treeTableModel;
	/**
	 * Mirrors the last activate or deactivate call, so setSelectedDimensionConfig can return the
	 * field to its prior state.
	 */
	private boolean active = false;
	private DataModelSupportType dataModelSupportType; // only used by TreePathModel

	public DimensionConfigSelectionField() {
		// Popup sizing is handed to a controller keyed by a fixed string and this field's UI scale
		// context.
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
			"selectionFieldPopupSizeFinancialViewDimension", this.getUIScaleContext()));
	}

	/**
	 * Initiates the selection field with a dimension hierarchy
	 */
	public void initSelectionField(DataModelSupportType dataModelSupportType) {
		// Stored first because the selection validator installed by TreePathModel calls it on
		// every check.
		this.dataModelSupportType = dataModelSupportType;
		this.treeTableModel =
			new DimensionConfigTreeTableModel(dataModelSupportType.createSupport());
		setTreeSelectionFieldModel(new TreePathModel());
	}

	private class TreePathModel extends DefaultTreeSelectionFieldModel {
		private TreePathModel() {
			super(treeTableModel, treeTableModel, new NodeFormatModel(), null, false);
			// Each candidate path goes through toObject before validation, so the validator gets
			// null for paths that are neither a dimension view nor a grid node.
			setSelectionValidator(s -> dataModelSupportType.validateDimensionConfig((DimensionConfig) toObject(s)));
		}

		@Override
		public TreeSelectionFieldTreePath toTreePath(Object selectionObject) {
			if (selectionObject instanceof DimensionConfig) {
				DimensionConfig dimensionConfig = (DimensionConfig) selectionObject;
				// Example: a FIRST_GRID config resolves to the path of FIRST_GRID_NODE, while a
				// NO_GRID config resolves to the node of its dimension view in the data hierarchy.
				switch (dimensionConfig.getDimensionGridType()) {
					case NO_GRID:
						return super.toTreePath(dimensionConfig.getDimensionIdentifiableView());
					case FIRST_GRID:
						return super.toTreePath(DimensionConfigTreeTableModel.FIRST_GRID_NODE);
					case SECOND_GRID:
						return super.toTreePath(DimensionConfigTreeTableModel.SECOND_GRID_NODE);
					default:
						throw new IllegalArgumentException("snh: unknown dimensionGridType: "
							+ dimensionConfig.getDimensionGridType());
				}
			} else {
				return super.toTreePath(selectionObject);
			}
		}

		@Override
		public Object toObject(TreeSelectionFieldTreePath selectionTreePath) {
			// This reverses toTreePath: a plain dimension view is wrapped in a new
			// DimensionConfig, and a grid node returns the config it holds.
			Object selectionObject = super.toObject(selectionTreePath);
			if (selectionObject instanceof IdentifiableView) {
				return new DimensionConfig((IdentifiableView) selectionObject);
			} else if (selectionObject instanceof DimensionConfigTreeTableModel.DimensionGridNode) {
				// Returns the grid node's own config instance, so repeated selections of a grid
				// row yield the same object.
				return ((DimensionConfigTreeTableModel.DimensionGridNode) selectionObject).getDimensionConfig();
			} else {
				// Other nodes, such as the hidden root, map to no selection.
				return null;
			}
		}
	}

	/**
	 * Sets the selection of this combo box to the given {@link DimensionConfig}.
	 *
	 * @param dimensionConfig dimension configuration to set as selected
	 */
	public void setSelectedDimensionConfig(DimensionConfig dimensionConfig) {
		// Captured before activating so the field ends in the state it started in.
		boolean wasActive = active;
		if (!active) {
			activate();
		}

		TreeSelectionFieldTreePath treePath =
			getTreeSelectionFieldModel().toTreePath(dimensionConfig);

		// fall back: default grid selection
		if (treePath.isEmpty()) {
			treePath = getTreeSelectionFieldModel().toTreePath(DimensionConfigTreeTableModel.FIRST_GRID_NODE);
		}
		getTreeSelectionFieldModel().setSelection(treePath);

		if (!wasActive) {
			deactivate();
		}
	}

	@Override
	public void activate() {
		super.activate();
		active = true;
	}

	@Override
	public void deactivate() {
		super.deactivate();
		active = false;
	}
}
