package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;

import ln.base_data.i18n.UIText;

/**
 * Tree selection field over the attribute tree taken from the attribute data model. Unlike the
 * assignment table field, the constructor builds the complete field model, so no init call is
 * needed. The validator rejects the root node and any object that is not an AttributeNode, but
 * lets through a path that maps to no object. activate starts the tree before the field, and
 * deactivate stops the field before the tree.
 */
public class AttributeSelectionField extends TreeSelectionField
{
	/**
	 * Built from the attribute tree of the data model and started or stopped together with the
	 * field.
	 */
	private final TreeViewModel treeViewModel;

	public AttributeSelectionField()
	{
		AttributeDataModel attributeDataModel = (AttributeDataModel) DataModelAccess.get(AttributeDataModelGenerator.class);
		treeViewModel = new TreeViewModel(attributeDataModel.getAttributeTreeDataModel());
		// The popup size is stored under its own key, separate from other selection fields.
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeAttribute", getUIScaleContext()));
		DefaultTreeSelectionFieldModel selectionFieldModel = new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(), null, true);
		selectionFieldModel.setSelectionValidator(new AttributeSelectionValidator(selectionFieldModel));
		setTreeSelectionFieldModel(selectionFieldModel);
	}

	@Override
	public void activate()
	{
		treeViewModel.activate();
		super.activate();

	}

	@Override
	public void deactivate()
	{
		// Runs in the reverse order of activate, so the field stops before its data source.
		super.deactivate();
		treeViewModel.deactivate();
	}

	private static class AttributeSelectionValidator implements TreeSelectionValidator
	{
		/**
		 * One static message is used both for the root and for a non-attribute node.
		 */
		private static final UIText emptySelectionMessage = UIText.DE("Bitte wählen Sie ein Attribut!");

		private final DefaultTreeSelectionFieldModel fieldModel;

		private AttributeSelectionValidator(DefaultTreeSelectionFieldModel fieldModel)
		{
			this.fieldModel = fieldModel;
		}

		@Override
		public void checkSelection(TreeSelectionFieldTreePath treePath) throws SelectionException
		{
			// the root node itself is not a valid selection
			if (!treePath.isEmpty() && treePath.getTreePath().getParentPath() == null)
			{
				throw new SelectionException(emptySelectionMessage);
			}
			Object selectedObject = fieldModel.toObject(treePath);
			if (selectedObject == null)
			{
				// A path with no object behind it, such as an empty choice, is accepted.
				return;
			}
			if (!(selectedObject instanceof AttributeNode))
			{
				// Nodes that are not attributes, such as grouping nodes in the tree, are rejected
				// with the same message.
				throw new SelectionException(emptySelectionMessage);
			}
		}
	}
}
