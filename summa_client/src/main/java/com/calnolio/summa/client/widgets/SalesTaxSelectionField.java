/*
 * Lists the sales tax configurations for the journal's current financial area and time level as
 * children under one fixed root node. refreshSalesTaxList rebuilds those children in place and
 * resets the tree view. It runs at init and on activate. It also runs when
 * SalesTaxDataModelManager reports a changed journal list, and when the view config's
 * journalConsolidatable or journalTimeLevel property changes. A validating model accepts only
 * null, the EMPTY path constant or a valid sales tax node, and a SalesTaxHyperLink below the popup
 * opens the editing dialog.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.salestax.SalesTaxDataModelManager;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

public final class SalesTaxSelectionField extends TreeSelectionField {

	/**
	 * Null until initSelectionFieldAndIncludeHyperLink runs, so that init must come before
	 * activate.
	 */
	private TreeViewModel treeViewModel;
	/**
	 * The same root instance is kept for the field's whole life; refreshes change its data and
	 * children rather than replacing it.
	 */
	private final TreeDataNode journalRootNode = new JournalFolderRootTreeDataNode(4801L, Name.valueOf("-"), null, null, null, URIPath.NIL);
	/**
	 * Read by every refresh, so it must be set before the tree model is built.
	 */
	private ClarkAppFrameViewConfig appFrameViewConfig;

	private final ModelChangeListener modelChangeListener = new ModelChangeListener();

	/**
	 * One object serves as both the data-manager listener and the property listener, so deactivate
	 * can remove exactly what activate added.
	 */
	private final class ModelChangeListener implements SalesTaxDataModelManager.Listener, PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			refreshSalesTaxList();
		}

		@Override
		public void journalListChanged() {
			refreshSalesTaxList();
		}
	}

	@Override
	public void activate() {
		treeViewModel.activate();
		super.activate();
		SalesTaxDataModelManager.getInstance().addListener(modelChangeListener);
		appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalConsolidatable", modelChangeListener);
		appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalTimeLevel", modelChangeListener);

		// Refreshes after the listeners are added, so changes made while the field was inactive
		// show up.
		refreshSalesTaxList();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		treeViewModel.deactivate();
		SalesTaxDataModelManager.getInstance().removeListener(modelChangeListener);
		appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalConsolidatable", modelChangeListener);
		appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalTimeLevel", modelChangeListener);
	}

	/**
	 * Initializes the selection field
	 */
	public void initSelectionFieldAndIncludeHyperLink(UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
		// Without a panel model, the selection is not bound to any property.
		initSelectionFieldAndIncludeHyperLink(null, null, uiContext, appFrameViewConfig);
	}

	/**
	 * Initializes the selection field
	 */
	public void initSelectionFieldAndIncludeHyperLink(PanelModel panelModel, String propertyName, UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
		// The cast fails for any other view config type; it is assigned first because
		// configureSelectionField already refreshes the list from it.
		this.appFrameViewConfig = (ClarkAppFrameViewConfig) appFrameViewConfig;
		configureSelectionField(panelModel, propertyName);

		final SalesTaxHyperLink salesTaxHyperLink = new SalesTaxHyperLink();
		// the dialog gets its own copy of the view config
		salesTaxHyperLink.init(SalesTaxSelectionField.this, uiContext, (AppFrameViewConfig) appFrameViewConfig.createCopy());
	}


	private void configureSelectionField(PanelModel panelModel, String propertyName) {
		createTreeViewModel();
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeSalesTax", getUIScaleContext()));

		final DefaultTreeSelectionFieldModel salesTaxSelectionFieldModel = new ValidatingSelectionFieldModel(
				new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(), null, true);

		// Binding happens only when both are given; otherwise the selection stays in the field
		// model.
		if (panelModel != null && propertyName != null) {
			salesTaxSelectionFieldModel.setObjectSelectionDelegate(panelModel, propertyName);
		}

		setTreeSelectionFieldModel(salesTaxSelectionFieldModel);
	}

	private void createTreeViewModel() {
		treeViewModel =
				new TreeViewModel(new TreeDataModel.WithoutListener(journalRootNode));
		refreshSalesTaxList();
	}

	private void refreshSalesTaxList() {
		// The time level and the financial area are looked up by the object IDs the view config
		// currently holds.
		final TimeLevelTreeDataNode selectedTimeLevel = DimensionAccess.getInstance().getTimeLevel(appFrameViewConfig.getJournalTimeLevel().getObjectID());
		final FinancialAreaTreeDataNode selectedFinancialArea = ConsolidatableElementClientUtil.getFinancialArea(appFrameViewConfig.getJournalConsolidatable().getObjectID());
		// This check runs only when Java assertions are enabled.
		assert selectedFinancialArea != null : "snh: financial area must be found";

		final List<SalesTaxTreeDataNode> availableTaxes = SalesTaxDataModelManager.getInstance().getSalesTaxList(selectedFinancialArea, selectedTimeLevel, false);

		// The root receives, through updateBy, a fresh node carrying the selected financial area
		// and time level, and it keeps its identity for the tree model.
		journalRootNode.updateBy(new JournalFolderRootTreeDataNode(4801L, Name.valueOf("-"), null, selectedFinancialArea, selectedTimeLevel, URIPath.NIL));
		// Old children are dropped so that taxes of a previous area or time level do not remain;
		// the symbol and row format are reapplied on each refresh.
		journalRootNode.removeAllChildren();
		journalRootNode.setSymbol(Symbol.FOLDER_ROOT_16);
		journalRootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);

		// Adds one child per available tax; an empty list leaves the root without children.
		availableTaxes.forEach(journalRootNode::addChild);

		// Tells the view that the whole tree changed, because the children were replaced in place.
		treeViewModel.fireTreeTableTotalReset();
	}

	private static final class ValidatingSelectionFieldModel extends DefaultTreeSelectionFieldModel {

		/**
		 * For example, an invalid SalesTaxTreeDataNode throws and a valid one passes; null returns
		 * early and is accepted.
		 */
		private final TreeSelectionValidator validator = (TreeSelectionFieldTreePath treeSelectionFieldTreePath) -> {
			final Object object = toObject(treeSelectionFieldTreePath);
			if (object == null) {
				return;
			}

			if (object != TreeSelectionFieldTreePath.EMPTY && (!(object instanceof SalesTaxTreeDataNode)
					|| !((SalesTaxTreeDataNode) object).isValid())) {

				throw new SelectionException(UIText.DE("Bitte wählen Sie eine valide Umsatz-/Vorsteuerkonfiguration aus!"));
			}
		};

		private ValidatingSelectionFieldModel(LNTreeTableModel treeTableModel, LNTreeTableFormatModel formatModel,
		                                      LNTreeTableControlModel controlModel, boolean forceSelection) {
			super(treeTableModel, formatModel, controlModel, forceSelection);
			// Field initializers run before this constructor body, so the validator exists here;
			// its lambda calls toObject on this same model.
			setSelectionValidator(validator);
		}
	}
}
