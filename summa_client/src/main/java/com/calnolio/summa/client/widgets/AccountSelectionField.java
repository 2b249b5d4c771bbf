/*
 * Presents a dropdown whose popup shows one tree tab per visible position model, from which the
 * user picks a position or an account. One of the initSelectionField overloads must run first: it
 * goes through configure, which stores the config and validator, wraps the app frame view config,
 * and fills an AccountTreeSelectionModel with one explorer view model per position model. The
 * validator converts between tree nodes and selected objects and decides which rows may be picked.
 * Context-menu creation actions share createAndSelectCallback so that a newly created element is
 * selected in this field afterwards. activate and deactivate pass the section lifecycle on to
 * every popup model, the wrapped view config and the show-type button.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.applicationframe.context.DefaultExplorerContextImpl;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidatorResponse;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNExpandedNodesController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelEvent;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModelListener;
import com.calnolio.lisa.widgets.treetable.LNTreeTableUserInteractionEvent;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.TreeDataItem;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.position.PositionConsolidatableMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.PositionMenuController;
import com.calnolio.summa.client.sections.position.PositionMultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.PositionMultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.PositionUserActions;
import com.calnolio.summa.client.sections.position.columns.PositionMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeMap;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimViewModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkUserViewConfigSelectionFieldShowRootNodeController;
import com.calnolio.summa.client.viewconfig.ClarkUserViewConfigSelectionFieldTabVisibilityController;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Tree-based selection field for selecting accounts.
 */
public class AccountSelectionField extends TreeSelectionField {

	/**
	 * Kept so that createExplorerViewModel can build each explorer context from it; the
	 * no-argument constructor takes it from the current UI container.
	 */
	private final UIContext uiContext;
	/**
	 * Wraps the app frame view config passed to configure and is shared by every explorer view
	 * model; it stays null until an initSelectionField overload has run.
	 */
	private AccountClarkAppFrameViewConfig accountViewConfig;
	/**
	 * Popup top component created hidden in configure; setConsolidatable decides whether it is
	 * shown.
	 */
	private AccountShowTypeButton accountShowTypeButton;
	/**
	 * Read by createExplorerViewModel and getPopupExpansionMenuController to decide whether
	 * accounts appear at all, so it must be set before any position model is added.
	 */
	private AccountSelectionFieldConfig selectionFieldConfig;
	/**
	 * Used by the selection model's validator lambda, toObject and findTreePath, so replacing it
	 * through setValidator also changes how later selections are converted and checked.
	 */
	private AccountValidator validator;

	/**
	 * Resolves the UI context from whatever UI container is current at construction time.
	 */
	public AccountSelectionField() {
		this(UIController.getInstance().getCurrentUIContainer().getUIContext());
	}

	/**
	 * Only the popup sizing and the UI context are set here; the tree model, view config and
	 * validator come later from initSelectionField.
	 */
	public AccountSelectionField(UIContext uiContext) {
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeAccounts",
				getUIScaleContext()));
		setPrototypeDisplayValue("Planung WB Konzessionen, gewerbliche Schutzrechte (Neuinvestitionen)");
		this.uiContext = uiContext;
	}

	/**
	 * callback call by PositionMenuController if a new element was created and should get selected in the list
	 */
	private final PositionUserActions.CreateAndSelectCallback createAndSelectCallback = view -> SwingUtilities.invokeLater(() -> {
		try {
			// Runs later on the Swing event thread, by which time the new element should be part
			// of the tree; an element that cannot be found yields an empty path.
			TreeSelectionFieldTreePath pathToSelect = getTreeSelectionFieldModel().toTreePath(view);
			// checkSelection throws SelectionException when the validator rejects the path; the
			// catch below then leaves the current selection unchanged instead of selecting an
			// invalid row.
			getTreeSelectionFieldModel().checkSelection(pathToSelect);
			getTreeSelectionFieldModel().setSelection(pathToSelect);
			// Commits the new value as if the user had picked it, so listeners of the field see
			// the change.
			commitEditing();
		} catch (SelectionException ignore) {
		}
	});

	/**
	 * Sets the consolidatable, which will be passed on to AccountClarkAppFrameViewConfig
	 */
	public void setConsolidatable(IdentifiableView consolidatable) {
		// Dereferences accountViewConfig and accountShowTypeButton without a null check, so this
		// may only be called after initSelectionField.
		accountViewConfig.setConsolidatable(consolidatable);

		// With no consolidatable the button is always hidden; with one it is shown only when the
		// permission is held, and otherwise its visibility is left unchanged, which after
		// configure is hidden.
		if (consolidatable == null) {
			accountShowTypeButton.setVisible(false);
		} else if (com.calnolio.permission.SecurityManager.current()
				.hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS)) {
			accountShowTypeButton.setVisible(true);
		}
	}

	/**
	 * The wrapped view config and the button are activated first, then each popup model gets
	 * sectionSelected, then the superclass; deactivate runs the same steps in reverse order. The
	 * null checks let this run before initSelectionField, while the cast requires every popup
	 * model to be an ExplorerViewModel.
	 */
	@Override
	public void activate() {
		if (accountViewConfig != null) {
			accountViewConfig.activate();
		}
		if (accountShowTypeButton != null) {
			accountShowTypeButton.activate();
		}
		final TreeSelectionFieldModel m = getTreeSelectionFieldModel();
		for (int i = 0; i < m.getModelCount(); i++) {
		    ((ExplorerViewModel) m.getPopupModel(i)).sectionSelected();
		}
		super.activate();
	}

	@Override
	public void deactivate() {
		// The superclass is deactivated before the popup models and the view config, mirroring
		// activate so the field stops using them before they are switched off.
		super.deactivate();
		final TreeSelectionFieldModel m = getTreeSelectionFieldModel();
        for (int i = 0; i < m.getModelCount(); i++) {
            ((ExplorerViewModel) m.getPopupModel(i)).sectionDeselected();
        }
		if (accountViewConfig != null) {
			accountViewConfig.deactivate();
		}
		if (accountShowTypeButton != null) {
			accountShowTypeButton.deactivate();
		}
	}


	/**
	 * Initializes selection field with the given config.
	 *
	 * @param appFrameViewConfig base view config.
	 * @param config config for the field.
	 * @param validator used for validation of values.
	 */
	public void initSelectionField(ClarkAppFrameViewConfig appFrameViewConfig, AccountSelectionFieldConfig config, AccountValidator
			validator) {
		// Builds a selection model without a selection delegate; the flag from the config decides
		// whether context menus are attached to the explorer view models.
		configure(appFrameViewConfig, config, validator, new AccountTreeSelectionModel(config.isShowContextMenu()));
	}

	/**
	 * Initializes selection field with the given config.
	 *
	 * @param appFrameViewConfig base view config.
	 * @param config config for the field.
	 * @param validator used for validation of values.
	 * @param selectionDelegateModel model for selection delegation (if selection should be delegated to the selection of
	 *     another field, for example).
	 * @param selectionDelegatePropertyName referenced property in the selection delegate model.
	 */
	public void initSelectionField(ClarkAppFrameViewConfig appFrameViewConfig, AccountSelectionFieldConfig config, AccountValidator
		validator, PanelModel selectionDelegateModel, String selectionDelegatePropertyName) {
		AccountTreeSelectionModel treeSelectionFieldModel = new AccountTreeSelectionModel(config.isShowContextMenu());
		// The delegate is set before configure adds the position models, so the model is fully
		// wired by the time it is handed to the field.
		treeSelectionFieldModel.setObjectSelectionDelegate(selectionDelegateModel, selectionDelegatePropertyName);
		configure(appFrameViewConfig, config, validator, treeSelectionFieldModel);
	}

	/**
	 * Initializes selection field with the given config.
	 *
	 * @param appFrameViewConfig base view config.
	 * @param config config for the field.
	 * @param validator used for validation of values.
	 * @param selectionDelegate selection model for selection delegation.
	 */
	public void initSelectionField(ClarkAppFrameViewConfig appFrameViewConfig, AccountSelectionFieldConfig config, AccountValidator
		validator, SelectionModel selectionDelegate) {
		AccountTreeSelectionModel treeSelectionFieldModel = new AccountTreeSelectionModel(config.isShowContextMenu());
		// Same as the property-based overload, except that selection is delegated to the given
		// selection model.
		treeSelectionFieldModel.setObjectSelectionDelegate(selectionDelegate);
		configure(appFrameViewConfig, config, validator, treeSelectionFieldModel);
	}

	@Override
	@NotNull
	public UIText getSearchIsInvalidTooltip(String searchValue) {
		// Only when the account show type equals 5 is a German search hint appended to the
		// standard tooltip in the form "%1 (%2)"; every other value returns the superclass tooltip
		// unchanged. This needs accountViewConfig, so it is only valid after initialization.
		if (accountViewConfig.getAccountShowType() == 5) {
			return UIText.textGlobal("%1 (%2)").
					param("%1", super.getSearchIsInvalidTooltip(searchValue)).
					param("%2", UIText.DE("Suchtipp: Blenden Sie Konten ohne Buchungen ein.")).
					build();
		} else {
			return super.getSearchIsInvalidTooltip(searchValue);
		}
	}

	/**
	 * Sets the validator
	 *
	 * @param validator new validator
	 */
	public void setValidator(AccountValidator validator) {
		this.validator = validator;
	}

	/**
	 * Builds a new controller on each call, using the account visibility from
	 * selectionFieldConfig; this fails if called before configure has stored the config.
	 */
	protected Explorer.ExpansionMenuController getPopupExpansionMenuController(int modelIndex) {
		return new PositionMultiDimNodeSupport.ExpansionController(true, selectionFieldConfig.isShowAccounts());
	}

	/**
	 * Configures the selection field
	 *
	 * @param appFrameViewConfig the view config
	 * @param config selection field config
	 * @param validator validator for checking selection validity
	 * @param treeSelectionFieldModel to be used selection field model. It should know how to create ExplorerViewModels.
	 */
	private void configure(ClarkAppFrameViewConfig appFrameViewConfig, AccountSelectionFieldConfig config, AccountValidator
			validator, @SuppressWarnings("NullableProblems") AccountTreeSelectionModel treeSelectionFieldModel) {
		// The config and validator are stored before any position model is added, because
		// createExplorerViewModel and the selection model's validator lambda read these fields.
		selectionFieldConfig = config;
		this.validator = validator;
		// Created before the loop since addPositionModel passes accountViewConfig to every
		// explorer view model.
		accountViewConfig = new AccountClarkAppFrameViewConfig(appFrameViewConfig);
		for (long positionModelOID : config.getPositionModelOIDs()) {
			// The display scope is read anew for each OID, and each OID gets its own filtered
			// position model.
			DebitCreditDisplayScope displayScope = config.getDebitCreditDisplayScope();
			DebitCreditDisplayScope.DebitCreditFilteredPositionModel filteredPositionModel =
					displayScope.createFilteredPositionModel(positionModelOID);
			// Position models that the filter hides, or for which no financial position model node
			// is found, get no tab; for example, with OIDs [10, 20] where 20 is hidden, the popup
			// ends up with a single tab and objectIDs becomes [10].
			if (filteredPositionModel.shouldBeVisible()) {
				FinancialPositionModelTreeDataNode positionModel = StatisticsUtil.getFinancialPositionModelNode(positionModelOID);
				if (positionModel != null) {
					// disable accounts for currency translation root account types
					AccountType rootAccountType = positionModel.getConfigContainer().getRootAccountType();
					// Evaluates to false when the root account type is either currency-translation
					// type; this value is passed as the showAccounts argument, so accounts of
					// those models are marked as not shown.
					boolean position = !Util.equals(rootAccountType, DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE) &&
						!Util.equals(rootAccountType, DefaultAccountType.CURRENCY_DELTA);
					treeSelectionFieldModel.addPositionModel(filteredPositionModel, displayScope, positionModel.getNameData(),
						positionModel.getSymbol(), position);
				}
			}
		}

		// tab selection
		ClarkUserViewConfigSelectionFieldTabVisibilityController popupTabVisibilityController = null;
		// The tab visibility controller must be registered before the tree model is set and
		// initialized after it; the same config flag guards both steps, so the local variable is
		// never null when initialized.
		if (config.isTableVisibilityControllerEnabled()) {
			popupTabVisibilityController = new ClarkUserViewConfigSelectionFieldTabVisibilityController();
			putPopupTabVisibilityController(popupTabVisibilityController);
		}

		// Hands over the model only after all position models have been added, so the field sees
		// its final set of tabs.
		setTreeSelectionFieldModel(treeSelectionFieldModel);

		// create popup extra buttons
		accountShowTypeButton = new AccountShowTypeButton(appFrameViewConfig, false);
		// The button is built from the original app frame view config, not from the wrapper, and
		// stays hidden until setConsolidatable is given a non-null value.
		accountShowTypeButton.setVisible(false); // only visible if consolidatable available
		setPopupTopComponent(accountShowTypeButton);

		if (config.isTableVisibilityControllerEnabled()) {
			initPopupTabVisibilityController(popupTabVisibilityController);
		}

		// Optional; without it no show-root controller is set on the field.
		if (config.isShowRootButtonControllerEnabled()) {
			setShowRootButtonController(new ClarkUserViewConfigSelectionFieldShowRootNodeController());
		}
	}

	/**
	 * Convenience method for creating an explorer view model based on a given TreeDataModel and view config.
	 *
	 * @param treeDataModel the tree data model
	 * @param displayScope scope for debit/credit priced display.
	 * @param viewConfig view config to be applied to the view model.
	 * @return a new ExplorerViewModel
	 */
	private AbstractExplorerViewModel createExplorerViewModel(TreeDataModel treeDataModel, DebitCreditDisplayScope displayScope,
			ClarkAppFrameViewConfig viewConfig, MultiDimNodeMap dimNodeMap, boolean addContextMenuController) {

		// The organisation element data model is fetched again for every position model, and the
		// context gets no second argument.
		final OrganisationElementDataModel organisationElementDataModel =
				DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();
		final DefaultExplorerContextImpl context = new DefaultExplorerContextImpl(uiContext, null, viewConfig);
		// When the field is configured without accounts, the node support runs in NoAccounts mode,
		// so account nodes are left out of the tree.
		PositionMultiDimNodeSupport.OperatingMode operatingMode =
				selectionFieldConfig.isShowAccounts() ? PositionMultiDimNodeSupport.OperatingMode.DimensionConsolidatableDependentAccounts :
						// if the field is configured not to support accounts, suppress displaying them
						PositionMultiDimNodeSupport.OperatingMode.NoAccounts;
		final PositionConsolidatableMultiDimNodeSupport dimNodeSupport =
				new PositionConsolidatableMultiDimNodeSupport(treeDataModel, displayScope,
					organisationElementDataModel, viewConfig, null, dimNodeMap, operatingMode, false);
		// The column support and node support built here are also given to the user interaction
		// controller, so the context menu works on the same columns and nodes as the view.
		final PositionMultiDimColumnSupport columnSupport = new PositionMultiDimColumnSupport(viewConfig);
		final PositionMultiDimDataItemSupport dataItemSupport = PositionMultiDimDataItemSupport.getInstance();
		final MultiDimViewModel explorerViewModel =
				new MultiDimViewModel(dimNodeSupport, columnSupport, dataItemSupport, context);

		// Only when the selection model was built with showContextMenu true does the view get a
		// menu controller bound to the tree data model's object ID.
		if (addContextMenuController) {
			final AbstractLNTreeTableViewModel.UserInteractionController dimUserInteractionController =
					createUserInteractionController(context, treeDataModel.getObjectID(), explorerViewModel, columnSupport,
							dimNodeSupport);
			explorerViewModel.setUserInteractionController(dimUserInteractionController);
		}

		// Wrapped so that the selection model holds a plain AbstractExplorerViewModel that
		// forwards every call to the multi-dimensional view model.
		return new MultiDimViewModelDelegate(explorerViewModel);
	}

	/**
	 * Creates a user interaction controller for the current view model.
	 *
	 * @param context explorer context.
	 * @param modelOId model OID of the user interaction controller.
	 * @param explorerViewModel view model for the controller.
	 * @param columnSupport column support of the view model.
	 * @param dimNodeSupport node support of the view model.
	 * @return a fully configured user interaction controller for the view model.
	 */
	private AbstractLNTreeTableViewModel.UserInteractionController createUserInteractionController(ExplorerContext context,
			long modelOId, MultiDimViewModel explorerViewModel, PositionMultiDimColumnSupport columnSupport,
			MultiDimNodeSupport dimNodeSupport) {
		// Uses an anonymous PositionMenuController subclass whose three factory overrides each
		// take the action built by the superclass and attach createAndSelectCallback. A new
		// account, position or calculated position created from this popup is then selected in the
		// field.
		return
				new PositionMenuController(context,
						explorerViewModel, columnSupport, dimNodeSupport, modelOId, (byte) 1) {

					@Override
					protected PositionUserActions.NewAccountUserAction createNewAccountUserAction(IdentifiableView targetView,
						NewAccountInfo accountInfo) {
						final PositionUserActions.NewAccountUserAction result = super.createNewAccountUserAction(targetView, accountInfo);
						result.setCreateAndSelectCallback(createAndSelectCallback);
						return result;
					}

					@Override
					protected PositionUserActions.NewPositionUserAction createNewPositionUserAction(@NotNull Data actBaseName, IdentifiableView targetView) {
						final PositionUserActions.NewPositionUserAction result = super.createNewPositionUserAction(actBaseName, targetView);
						result.setCreateAndSelectCallback(createAndSelectCallback);
						return result;
					}

					@Override
					protected PositionUserActions.NewCalculatedPositionUserAction createNewCalculatedPositionUserAction(IdentifiableView targetView, @NotNull Data actBaseName, CalculationDelegateContainer calculationDelegateContainer, @NotNull Symbol symbol) {
						final PositionUserActions.NewCalculatedPositionUserAction result = super.createNewCalculatedPositionUserAction(targetView, actBaseName, calculationDelegateContainer, symbol);
						result.setCreateAndSelectCallback(createAndSelectCallback);
						return result;
					}
				};
	}

	/**
	 * Selection field model holding one explorer view model per position model.
	 */
	private class AccountTreeSelectionModel extends DefaultTreeSelectionFieldModel {

		/**
		 * Parallel to the model indices: addPositionModel appends one object ID per added model,
		 * so objectIDs[i] belongs to model i.
		 */
		private long[] objectIDs = {};
		private final boolean showContextMenu;

		private AccountTreeSelectionModel(boolean showContextMenu) {
			this.showContextMenu = showContextMenu;
			// For a non-empty selection, the reference-parent check on the last path node runs
			// first and an invalid result is returned at once; only then is the object from
			// toObject checked. For an empty selection the object check receives null.
			setSelectionValidator(new TreeSelectionValidator.TreeSelectionValidatorWithoutException(selection -> {
				if (!selection.isEmpty()) {
					final MultiDimNode selected = (MultiDimNode) selection.getTreePath().getLastPathComponent();
					TreeSelectionValidatorResponse referenceCheck =
							validator.checkSelectionForReferenceParentsWithoutException(selected);

					if (!referenceCheck.isValid()) {
						return referenceCheck;
					}
				}
				return validator.checkSelectionWithoutException((IdentifiableView) toObject(selection));
			}));
		}

		/**
		 * Adds a position model to the field.
		 *
		 * @param sourceModel tree model for the rows.
		 * @param displayScope scope for debit/credit priced display.
		 * @param title name of the model.
		 * @param symbol unique symbol ot the model.
		 * @param showAccounts whether accounts of this position model should be displayed.
		 */
		private void addPositionModel(TreeDataModel sourceModel, DebitCreditDisplayScope displayScope, @NotNull Data title, @NotNull Symbol symbol,
				boolean showAccounts) {
			// Each position model gets its own node map, so nodes are not shared between tabs.
			final MultiDimNodeMap dimNodeMap = new MultiDimNodeMap();
			final AbstractExplorerViewModel model =
					createExplorerViewModel(sourceModel, displayScope, accountViewConfig, dimNodeMap, showContextMenu);
			// The same explorer view model is passed in two argument positions, next to a sorted
			// view of it that orders rows with the account manager comparator; the tab title and
			// symbol come from the position model node.
			add(model, new SortedExplorerViewModel(model, AccountManager.multiDimViewModelComparator), new NodeFormatModel(),
					model, title, symbol, UIText.NIL, showAccounts);
			// Appended after add, so the index of this ID matches the index the model just
			// received.
			objectIDs = ArrayUtil.addToArray(objectIDs, sourceModel.getObjectID());
		}

		@Override
		public Object toObject(TreeSelectionFieldTreePath selection) {
			// An empty selection maps to null; otherwise the validator converts the last node of
			// the path into the selected object.
			if (selection.isEmpty()) {
				return null;
			}
			final MultiDimNode dimNode = (MultiDimNode) selection.getTreePath().getLastPathComponent();
			return validator.fromViewNode(dimNode);
		}

		/**
		 * Returns the position model OID as text; a model index at or beyond the number of added
		 * models throws ArrayIndexOutOfBoundsException.
		 */
		public String getKey(int modelIndex) {
			return Long.toString(objectIDs[modelIndex]);
		}

		@Override
		public TreeSelectionFieldTreePath toTreePath(Object selection) {
			// Anything that is not an IdentifiableView, including null, gives the empty path.
			if (!(selection instanceof IdentifiableView)) return TreeSelectionFieldTreePath.EMPTY;
			final long modelId;
			// Positions and accounts both carry the OID of their position model, which is used to
			// pick the tab to search; any other IdentifiableView throws IllegalArgumentException.
			if (selection instanceof PositionTreeDataNode) {
				final PositionTreeDataNode position = (PositionTreeDataNode) selection;
				modelId = position.getPositionModelOID();
			} else if (selection instanceof AccountTreeDataNode) {
				final AccountTreeDataNode account = (AccountTreeDataNode) selection;
				modelId = account.getPositionModelOID();
			} else {
				throw new IllegalArgumentException("snh: unexpected node class in AccountSelectionField: " + selection.getClass());
			}

			// Tabs are scanned in index order, and only a tab whose root is a position with the
			// same position model OID is searched. For example, an account of model 42, with tab 0
			// rooted at model 17 and tab 1 at model 42, is looked up only in tab 1. If the node is
			// not found there, the empty path is returned without trying later tabs.
			for (int i = 0; i < getModelCount(); i++) {
				final AbstractExplorerViewModel viewModel = (AbstractExplorerViewModel) getModel(i);
				final MultiDimNode root = (MultiDimNode) viewModel.getRoot();
				final IdentifiableViewDimNode rootDimNode = (IdentifiableViewDimNode) root.getViewNode();
				final IdentifiableView rootNode = rootDimNode.getIdentifiableView();
				if (rootNode instanceof PositionTreeDataNode) {
					if (((PositionTreeDataNode) rootNode).getPositionModelOID() == modelId) {
						final TreePath sourcePath = findTreePath(root, (IdentifiableView) selection, viewModel);
						if (sourcePath == null) return TreeSelectionFieldTreePath.EMPTY;
						return new TreeSelectionFieldTreePath(i, sourcePath);
					}
				}
			}
			return TreeSelectionFieldTreePath.EMPTY;
		}

		/**
		 * Uses a view node path to find the representing tree path in a given view model.
		 *
		 * @param dimNode the current node in the traversed view node path
		 * @param view the view node to be found
		 * @param model the view model to be searched
		 * @return the path to the given view node or <code>null</code> if the node is not found in the model
		 */
		private TreePath findTreePath(MultiDimNode dimNode, IdentifiableView view, AbstractExplorerViewModel model) {
			// Searches depth-first in pre-order, so when several nodes match, the one met first
			// from the root wins; the recursion is as deep as the tree.
			final IdentifiableViewDimNode rootDimNode = (IdentifiableViewDimNode) dimNode.getViewNode();
			final IdentifiableView rootNode = rootDimNode.getIdentifiableView();
			// For a reference wrapper, the ID of the wrapped position is compared, so a reference
			// row matches the position it refers to.
			final long rootId = rootDimNode instanceof ReferencePositionWrapper ? ((ReferencePositionWrapper) rootDimNode)
					.getWrappedPosition().getObjectID() : rootNode.getObjectID();

			// Besides an equal object ID, the validator must accept the node, so a row with the
			// right ID that the validator rejects is skipped and the search goes on below it.
			if (rootId == view.getObjectID() && validator.isValidViewNode(dimNode, view)) {
				return model.getPath(dimNode);
			}
			// Children are taken from the view model, so only nodes that the model exposes are
			// searched.
			final int childCount = model.getChildCount(dimNode);
			for (int i = 0; i < childCount; i++) {
				final MultiDimNode child = (MultiDimNode) model.getChild(dimNode, i);
				final TreePath result = findTreePath(child, view, model);
				if (result != null) return result;
			}
			// Null tells the caller that nothing was found in this subtree; toTreePath turns a
			// null at the top level into the empty path.
			return null;
		}
	}

	/**
	 * ExplorerViewModel that delegates all calls to a given MultiDimViewModel.
	 */
	private static class MultiDimViewModelDelegate extends AbstractExplorerViewModel {

		/**
		 * Receives every forwarded call, so all tree data, listeners and events belong to the
		 * wrapped model rather than to the superclass state.
		 */
		private final MultiDimViewModel delegate;

		private MultiDimViewModelDelegate(MultiDimViewModel delegate) {
			// The superclass gets the delegate's root and context at construction time, but
			// getRoot and setRoot are forwarded, so later root changes are made and read on the
			// delegate.
			super(delegate.getRoot(), delegate.getContext());
			this.delegate = delegate;
		}

		/**
		 * Decided from the delegate's child count rather than forwarded, so any node with zero
		 * children counts as a leaf.
		 */
		public boolean isLeaf(Object node) {
			return getChildCount(node) == 0;
		}

		@Override
		public Object getRoot() {
			return delegate.getRoot();
		}

		@Override
		public void refresh() {
			delegate.refresh();
		}

		public void storeViewConfigurationProperties(Map properties) {
			delegate.storeViewConfigurationProperties(properties);
		}

		public void loadViewConfigurationProperties(Map properties) {
			delegate.loadViewConfigurationProperties(properties);
		}

		@Override
		public LNTableCellType getCellType(Object node, int column) {
			return delegate.getCellType(node, column);
		}

		protected boolean setDataItem(Object node, int column, Object dataItem) {
			return delegate.setDataItem(node, column, dataItem);
		}

		@Override
		public Object getParent(Object node) {
			return delegate.getParent(node);
		}

		@Override
		public void sectionSelected() {
			delegate.sectionSelected();
		}

		@Override
		public void sectionDeselected() {
			delegate.sectionDeselected();
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return delegate.getIndexOfChild(parent, child);
		}

		@Override
		public int getChildCount(Object parent) {
			return delegate.getChildCount(parent);
		}

		@Override
		public Object getChild(Object parent, int index) {
			return delegate.getChild(parent, index);
		}

		@Override
		public Object getDataItem(Object node, int column) {
			return delegate.getDataItem(node, column);
		}

		@Override
		public int getColumnCount() {
			return delegate.getColumnCount();
		}

		@Override
		public int getColumnLabelRowCount() {
			return delegate.getColumnLabelRowCount();
		}

		@Override
		public Object getColumnLabel(int row, int column) {
			return delegate.getColumnLabel(row, column);
		}

		public String getCellComment(LNTreeTableCell cell, boolean isTreeNode) {
			return delegate.getCellComment(cell, isTreeNode);
		}


		@NotNull
		@Override
		public Data getToolTip(LNTreeTableCell cell, boolean isTreeNode) {
			return delegate.getToolTip(cell, isTreeNode);
		}

		@NotNull
		@Override
		public Symbol getSymbol(LNTreeTableCell cell) {
			return delegate.getSymbol(cell);
		}

		@Override
		public int getColumnLabelSpanning(int row, int column) {
			return delegate.getColumnLabelSpanning(row, column);
		}

		@Override
		public int getColumnSpanning(int row, int column) {
			return delegate.getColumnSpanning(row, column);
		}

		@Override
		public void setRoot(Object root) {
			// Changes only the delegate's root; getRoot reads it back from there.
			delegate.setRoot(root);
		}

		@Override
		public void addTreeTableModelListener(LNTreeTableModelListener l) {
			// Listeners are registered on the delegate, so events the delegate fires reach them
			// directly.
			delegate.addTreeTableModelListener(l);
		}

		@Override
		public void removeTreeTableModelListener(LNTreeTableModelListener l) {
			delegate.removeTreeTableModelListener(l);
		}

		@Override
		public void folderUp(int row) {
			delegate.folderUp(row);
		}

		@Override
		public boolean sortChildren(Object node) {
			return delegate.sortChildren(node);
		}

		@Override
		public boolean isBreakableAfterColumn(int column) {
			return delegate.isBreakableAfterColumn(column);
		}

		@Override
		public boolean isBreakableAfterRow(Object node) {
			return delegate.isBreakableAfterRow(node);
		}

		@Override
		public void activate() {
			delegate.activate();
		}

		@Override
		public void deactivate() {
			delegate.deactivate();
		}

		@Override
		public void localeChanged() {
			delegate.localeChanged();
		}

		@Override
		public UserActionList getUserActionList(LNTreeTableContext lnTreeTableContext) {
			return delegate.getUserActionList(lnTreeTableContext);
		}

		@Override
		public void setDataItems(TreeDataItem[] dataItems) {
			delegate.setDataItems(dataItems);
		}

		@Override
		public void fireTreeTableDataChanged() {
			// Firing is forwarded as well, so listeners added through this wrapper are notified by
			// the delegate.
			delegate.fireTreeTableDataChanged();
		}

		@Override
		public void fireTableDataChanged() {
			delegate.fireTableDataChanged();
		}

		@Override
		public void fireTreeTableTotalReset() {
			delegate.fireTreeTableTotalReset();
		}

		@Override
		public void fireTreeTableColumnWidthChanged() {
			delegate.fireTreeTableColumnWidthChanged();
		}

		@Override
		public TreePath getPath(Object node) {
			return delegate.getPath(node);
		}

		@Override
		public TreePath getRootParentPath() {
			return delegate.getRootParentPath();
		}

		@Override
		public TreePath getPathToLastElement() {
			return delegate.getPathToLastElement();
		}

		@Override
		public boolean isSingleClickInteractable(LNTreeTableCell point) {
			return delegate.isSingleClickInteractable(point);
		}

		@Override
		public void userInteracted(LNTreeTableUserInteractionEvent event) {
			delegate.userInteracted(event);
		}

		@Override
		public void setExpandedNodesController(LNExpandedNodesController expandedNodesController) {
			delegate.setExpandedNodesController(expandedNodesController);
		}

		@Override
		public void setUserInteractionController(AbstractLNTreeTableViewModel.UserInteractionController userInteractionController) {
			delegate.setUserInteractionController(userInteractionController);
		}

		@Override
		public void fireTreeTableModelEvent(LNTreeTableModelEvent event) {
			delegate.fireTreeTableModelEvent(event);
		}
	}
}
