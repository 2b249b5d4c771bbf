/*
 * Tree selection field for picking a data transformation, built over the shared data
 * transformation tree model without any filtering. The view model follows the field's activate and
 * deactivate calls. A caller must call one of the initSelectionField overloads; each ends in the
 * SelectionModel variant, which installs a sorted tree model, a validator that accepts only
 * DataTransformation objects or an empty selection, and the selection delegate.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.DataTransformationDataModelGenerator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public class DataTransformationSelectionField extends TreeSelectionField{
	
	/**
	 * Unlike the data source field, no node filter is applied, so every node of the data model is
	 * shown and only the validator restricts what can be chosen.
	 */
	private final TreeViewModel treeViewModel = new TreeViewModel((TreeDataModel) DataModelAccess.get(DataTransformationDataModelGenerator.class));

	@Override
	public void activate() {
		treeViewModel.activate();
		super.activate();
	}

	@Override
	public void deactivate() {
		treeViewModel.deactivate();
		super.deactivate();
	}

	/**
	 * Initializes the selection field with a PanelSelectionModel that will contain
	 * a DataTransformation.
	 */
	public void initSelectionField(PanelModel panelModel, final String key) {
		initSelectionField(new PanelSelectionModel(panelModel, key));
	}

	/**
	 * Initializes the selection field with a DefaultSelectionModel.
	 */
	public void initSelectionField() {
		// Without a panel model the chosen object is held in a standalone DefaultSelectionModel
		// rather than in panel storage.
		initSelectionField(new DefaultSelectionModel());
	}

	/**
	 * Initializes the selection field with the given SelectionModel.
	 */
	public void initSelectionField(SelectionModel selectionModel) {
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeDataTransformation", //$NON-NLS-1$
				getUIScaleContext()));

		DefaultTreeSelectionFieldModel treeSelectionFieldModel = new DefaultTreeSelectionFieldModel(
				new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(), null, true);

		// An empty path is accepted so the selection can be cleared. Any other path must resolve
		// to an IdentifiableView with the DataTransformation delegate class, otherwise a
		// SelectionException with a German prompt is thrown.
		treeSelectionFieldModel.setSelectionValidator(selectionPath -> {
			if (TreeSelectionFieldTreePath.EMPTY.equals(selectionPath)) {
				return;
			}

			Object selectedObject = treeSelectionFieldModel.toObject(selectionPath);
			if (selectedObject instanceof IdentifiableView
					&& Util.equals(((IdentifiableView) selectedObject).getDelegateClass(), "com.calnolio.summa.database.model.importwarehouse.DataTransformation")) //$NON-NLS-1$
			{
				return;
			}

			throw new SelectionException(UIText.DE("Bitte wählen Sie eine Datentransformation!")); //$NON-NLS-1$
		});

		treeSelectionFieldModel.setObjectSelectionDelegate(selectionModel);

		// Installed after the validator and delegate are set, so the field receives a fully
		// configured model.
		setTreeSelectionFieldModel(treeSelectionFieldModel);
	}
}
