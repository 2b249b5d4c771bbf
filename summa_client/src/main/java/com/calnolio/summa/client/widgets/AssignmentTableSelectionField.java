package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Tree selection field over the assignment table data model. initSelectionField must be called
 * before use: it sets the popup size controller, builds the field model over a sorted tree of
 * treeViewModel, installs a validator and routes accepted selections to the given SelectionModel.
 * activate and deactivate switch the tree view model before calling super.
 */
public class AssignmentTableSelectionField extends TreeSelectionField
{
	/**
	 * Created with the field but fed with data only between activate and deactivate.
	 */
	private final TreeViewModel treeViewModel = new TreeViewModel((TreeDataModel) DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class));

	/**
	 * Convenience-Methode um ein Selection-Feld zu initialisieren
	 */
	public void initSelectionField(PanelModel panelModel, String panelSelectionKey)
	{
		// Wraps the panel model and key so that the selection is written into the panel under that
		// key.
		PanelSelectionModel panelSelectionModel = new PanelSelectionModel(panelModel, panelSelectionKey);
		initSelectionField(panelSelectionModel);
	}

	public void initSelectionField(SelectionModel selectionModel)
	{
		// The popup size is stored in the user view config under this key.
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeAssignmentTable", getUIScaleContext()));
		DefaultTreeSelectionFieldModel selectionFieldModel = new DefaultTreeSelectionFieldModel(
				new SortedLNTreeTableModel(
						treeViewModel),
				new NodeFormatModel(), null, true);
		selectionFieldModel.setSelectionValidator(new TreeSelectionValidator() // only an empty selection or an assignment table is valid
		{
			@Override
			public void checkSelection(TreeSelectionFieldTreePath treePath) throws SelectionException
			{
				// An empty path passes, so the user can clear the field.
				if (TreeSelectionFieldTreePath.EMPTY.equals(treePath))
				{
					return;
				}
				Object selectedObject = selectionFieldModel.toObject(treePath);
				// Only objects whose delegate class is exactly this assignment table class pass;
				// any other node, or an object that is not an IdentifiableView, raises the error.
				if (!(selectedObject instanceof IdentifiableView)
						|| !Util.equals(((IdentifiableView) selectedObject).getDelegateClass(), "com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable"))
				{
					throw new SelectionException(UIText.DE("Bitte wählen Sie eine Zuordnungstabelle!"));
				}
			}
		});
		// Valid selections go to the given selection model.
		selectionFieldModel.setObjectSelectionDelegate(selectionModel);
		setTreeSelectionFieldModel(selectionFieldModel);
	}

	@Override
	public void activate()
	{
		// The tree model is activated first so its data is live when the field itself activates.
		treeViewModel.activate();
		super.activate();
	}

	@Override
	public void deactivate()
	{
		treeViewModel.deactivate();
		super.deactivate();
	}
}
