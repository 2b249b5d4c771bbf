/*
 * Tree selection field for picking a data source. Its tree view model wraps the shared data source
 * tree model in a filter that hides DataSource nodes whose parser id is a disabled converter or
 * the placeholder parser. The view model is activated and deactivated together with the field. A
 * caller must call one of the initSelectionField methods to install a sorted tree model, a
 * validator that accepts only the four data source delegate classes or an empty selection, and the
 * selection model that receives the chosen object.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.FilterTreeViewModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.communication.datamodel.DataSourceDataModelGenerator;

import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.base_util.Util;

public class DataSourceSelectionField extends TreeSelectionField{
	
	/**
	 * Only a DataSource node can be rejected: null and every other delegate class return true. A
	 * DataSource is invalid only when its "parserID" user object is an Integer that names a
	 * disabled converter or the placeholder parser, so a missing or non-Integer id counts as
	 * valid.
	 */
	public static Function<TreeDataNode, Boolean> IS_VALID_DATASOURCE = node -> {
		if (node == null || !StringUtil.equalStrings(node.getDelegateClass(), "com.calnolio.summa.database.model.susaimport.DataSource")) { //$NON-NLS-1$
			return true;
		}
		
		Object parserID = node.getUserObject("parserID"); //$NON-NLS-1$
		if (parserID instanceof Integer) {
			int id = (int) parserID;
			if (SuSaParserMetaInfo.isDisabledConverter(id) || id == SuSaParserMetaInfo.PLACEHOLDER.getID()) {
				return false;
			}
		}
		return true;
	};
	
	/**
	 * Keeps every object except a DataSource TreeDataNode that IS_VALID_DATASOURCE rejects.
	 * Folders and other node types always pass the filter.
	 */
	private static FilterTreeViewModel.NodeFilter dataSourceFilter = object -> !(object instanceof TreeDataNode &&
			Util.equals(((TreeDataNode) object).getDelegateClass(), "com.calnolio.summa.database.model.susaimport.DataSource") &&
			!IS_VALID_DATASOURCE.apply((TreeDataNode) object));
	
	/**
	 * Built in the field initializer, so the filtered view over the data model exists as soon as
	 * the field is constructed, before any initSelectionField call.
	 */
	private final TreeViewModel treeViewModel = new FilterTreeViewModel((TreeDataModel) DataModelAccess.get(DataSourceDataModelGenerator.class), dataSourceFilter);

	@Override
	public void activate() {
		// Keeps the view model's lifecycle paired with the field's: each activate here is matched
		// by the deactivate below.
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
	 * a DataSource, LNScriptDataSource, LNAppDataSource or LNFWHDataSource.
	 */
	public void initSelectionField(PanelModel panelModel, final String key) {
		// Binds the selection to the panel model's storage under the given key.
		initSelectionField(new PanelSelectionModel(panelModel, key));
	}

	/**
	 * Initializes the selection field with the given SelectionModel.
	 */
	public void initSelectionField(SelectionModel selectionModel) {
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeDatasource", //$NON-NLS-1$
				getUIScaleContext()));

		DefaultTreeSelectionFieldModel treeSelectionFieldModel = new DefaultTreeSelectionFieldModel(
				new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(), null, true);

		// An empty path is accepted so the field can be cleared. Any other selection must resolve
		// to an IdentifiableView whose delegate class is one of the four data source classes.
		// Folders or any other node raise a SelectionException with a German prompt.
		treeSelectionFieldModel.setSelectionValidator(selectionPath -> {
			if (TreeSelectionFieldTreePath.EMPTY.equals(selectionPath)) {
				return;
			}

			Object selectedObject = treeSelectionFieldModel.toObject(selectionPath);
			if (selectedObject instanceof IdentifiableView
					&& Util.equals(((IdentifiableView) selectedObject).getDelegateClass(), "com.calnolio.summa.database.model.susaimport.DataSource")) //$NON-NLS-1$
			{
				return;
			}
			if (selectedObject instanceof IdentifiableView && Util.equals(((IdentifiableView) selectedObject).getDelegateClass(),
					"com.calnolio.summa.database.model.susaimport.LNScriptDataSource")) //$NON-NLS-1$
			{
				return;
			}
			if (selectedObject instanceof IdentifiableView && Util.equals(((IdentifiableView) selectedObject).getDelegateClass(),
					"com.calnolio.summa.database.model.susaimport.LNAppDataSource")) //$NON-NLS-1$
			{
				return;
			}
			if (selectedObject instanceof IdentifiableView && Util.equals(((IdentifiableView) selectedObject).getDelegateClass(),
					"com.calnolio.summa.database.model.susaimport.LNFWHDataSource")) //$NON-NLS-1$
			{
				return;
			}

			throw new SelectionException(UIText.DE("Bitte wählen Sie eine Datenquelle!")); //$NON-NLS-1$
		});

		// The selection model receives only objects that passed the validator above.
		treeSelectionFieldModel.setObjectSelectionDelegate(selectionModel);

		setTreeSelectionFieldModel(treeSelectionFieldModel);
	}
}
