/*
 * Builds an explorer/detail section that lists the contacts matching a contact filter and lets the
 * user change that filter. generate creates the section and a ContactFilterTreeViewModel that
 * loads contacts for the current filter data. It also builds a toolbar whose labels show the
 * filter text and the contact count. The toolbar button opens a filter dialog; a confirmed result
 * replaces the stored filter data and pushes it into the view model, which reloads, and then the
 * labels are refreshed. An inner controller turns clicks on column labels into sort changes and
 * builds the context menu of cut, copy, paste, extra contact actions and properties.
 */
package com.calnolio.adam.client.sections.sales.filter;

import com.calnolio.adam.client.sections.sales.ContactAdditionalUserActionListController;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.ContactTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.Colors;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.AbstractUserInteractionController;
import com.calnolio.lisa.widgets.treetable.ColumnLabelRow;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableUserInteractionEvent;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * Contact Filter Section Generator.
 * 
 */
public class ContactFilterSectionGenerator implements SectionGenerator
{
	/** cell formatter for the second column. */
	public final static LNCellFormat column1Format = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER;

	/** the Button to change the Filter */
	private LNButton filterButton = LNButton.createToolbarButton(UIText.DE("Filter ändern"), Symbol.FILTER_16, Text.NIL);
	
	/** Filter Label */
	private MultiLineLabel filterLabel;
	
	/** Count Label */
	private LNLabel countLabel;
	
	/** the view model */
	private ContactFilterTreeViewModel viewModel;
	
	/** the data model class */
	private Class<? extends DataModelGenerator> dataModelClass;

	/** the data model parameter */
	private ObjectDataModelGeneratorParameter dataModelParameter;
	
	/** the ui context */
	private UIContext uiContext;
	
	/** the contact filter data */
	private ContactFilterData filterData;
	
	/**
	 * create a new Contact Filter Section generator.
	 */
	public ContactFilterSectionGenerator(
			final UIContext uiContext, 
			final ContactFilterData filterData,
			final Class<? extends DataModelGenerator> dataModelClass,
			final ObjectDataModelGeneratorParameter dataModelParameter)
	{
		// The values are only stored here; nothing is loaded until generate builds the view model
		// from them.
		this.uiContext = uiContext;
		this.filterData = filterData;
		this.dataModelClass = dataModelClass;
		this.dataModelParameter = dataModelParameter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Section generate(SectionGeneratorConfig config, SectionClass sc)
	{
		// create the section
		final DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, new UILocaleNameSupport(sc.getName()));
		
		// create the viewModel
		viewModel = new ContactFilterTreeViewModel(section.getExplorerContext(), dataModelClass, dataModelParameter);
		// Setting the filter data reloads the contacts from the server right away, so the contact
		// count that buildToolBar reads further down is already filled.
		viewModel.setContactFilterData(filterData);
		// The controller gets the section's explorer context as its UI context, not the UI context
		// passed to the constructor.
		viewModel.setUserInteractionController(new ContactFilterInteractionController(section.getExplorerContext(), section.getExplorerContext().getAppFrameViewConfig()));
		
		// create the format
		final NodeFormatModel formatModel = new NodeFormatModel() 
		{
			@Override
			public LNCellFormat getColumnCellFormat(final int columnIndex, final boolean isLeaf)
			{
				switch(columnIndex)
				{
					// Column 1 holds the last-check date and uses the centered, non-traversable
					// format; every other column keeps the default format.
					case 1: return column1Format;
					default: return super.getColumnCellFormat(columnIndex, isLeaf);
				}
			}
		};
		formatModel.setColumnAdjustingWeight(1, 0.0);
		formatModel.setColumnWidth(1, 120);
		
		// add stuff to the section
		section.getExplorer().setFormatModel(formatModel);
		section.getExplorer().setViewModel(viewModel);
		// The same view model serves as both the view model and the control model of the explorer.
		section.getExplorer().setControlModel(viewModel);
		// The root is a synthetic node, so hiding it makes the contacts appear as top-level rows.
		section.getExplorer().getTreeTable().setRootVisible(false);
		section.setDetailPanelController(new ContactFilterDPSectionController());
		// buildToolBar must run after the view model exists, because it reads the contact count
		// from viewModel.
		section.setToolBar(buildToolBar(section, filterData));
		section.setKey(sc.getKey());
		section.setSymbol(sc.getSymbol());
		section.setDividerLocation(400);
		
		// done
		return section;
	}

	/**
	 * Build the toolbar of the section.
	 */
	private ExplorerDetailSectionToolBar buildToolBar(final DefaultExplorerDetailSection section, final ContactFilterData filterData)
	{
		final ExplorerDetailSectionToolBar toolBar = new ExplorerDetailSectionToolBar(section);

		// filter label
		LNLabel topFilterLabel = LNLabel.createCaption(UIText.DE("Filter:"));
		topFilterLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

		// current filter label
		filterLabel = new MultiLineLabel(filterData.createText());
		filterLabel.setForeground(Colors.get(50));
		filterLabel.setMinimumSize(new Dimension(300, 0));
		
		// contact count
		LNLabel countCaptionLabel = LNLabel.createCaption(UIText.DE("Anzahl der gefundenen Kontakte:"));
		countCaptionLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		// The count of root children is taken once here; later updates come from
		// refreshFilterInfo.
		countLabel = new LNLabel(Int32.valueOf(countContacts()));
		countLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		
		// the filter button
		filterButton.addActionListener(this.changeListener);
		
		// add components
		final UIScaleContext uiScaleContext = toolBar.getUIScaleContext();
		// All toolbar widgets sit in one group named filter, in the order button, caption, filter
		// text, count caption and count, separated by default gaps scaled for the toolbar's UI
		// scale.
		final ToolBarGroup group = toolBar.newGroup("filter");
		group.add(filterButton);
		group.addDefaultGap(uiScaleContext);
		group.add(topFilterLabel);
		group.addDefaultGap(uiScaleContext);
		group.add(filterLabel);
		group.addDefaultGap(uiScaleContext);
		group.add(countCaptionLabel);
		group.addDefaultGap(uiScaleContext);
		group.add(countLabel);

		return toolBar;
	}

	// Private Stuff ///////////////////////////////////////////////////////////////////////////////////////////////////

	private int countContacts()
	{
		// The contacts are the direct children of the root node, so their number is the child
		// count of ROOT_NODE; this needs viewModel, which exists only after generate has run.
		return viewModel.getChildCount(ContactFilterTreeViewModel.ROOT_NODE);
	}
	
	/**
	 * This field initializer runs at construction, before buildToolBar registers the listener on
	 * filterButton, so the listener is never null when it is added.
	 */
	private ActionListener changeListener = ev -> editFilter();
	
	private void editFilter()
	{
		// The dialog opens over the window of the UI context given to the constructor and starts
		// from the current filter data.
		final ContactFilterDialogCreator.Result result = ContactFilterDialogCreator.showDialog(uiContext.getUiContainer().getXWindow(), uiContext, filterData);
		// On cancel nothing changes, and both the old filter and the old list stay.
		if(result.wasDialogCanceled() == false)
		{
			// The new filter is kept in this generator too, so the next dialog opens with it.
			filterData = result.getContactFilterData();
			viewModel.setContactFilterData(filterData);
			// This must follow setContactFilterData, which reloads the list, so that the count
			// shown matches the new contacts.
			refreshFilterInfo();
		}
	}
	
	private void refreshFilterInfo()
	{
		// The labels are created in buildToolBar; these null checks keep the method from failing
		// if it runs before that.
		if(filterLabel == null)
		{
			filterLabel = new MultiLineLabel();
		}
		Data labelText = UIText.DE("Filterinformationen nicht verfügbar");
		// Without filter data, the label shows a fixed notice instead of a filter description.
		if(filterData != null)
		{
			labelText = filterData.createText();
		}
		filterLabel.setText(labelText);
		
		if(countLabel == null)
		{
			countLabel = new LNLabel();
		}
		// The count is taken again from the view model after its reload.
		countLabel.setText(Int64.valueOf(countContacts()));
	}
	
	/**
	 * The user interaction controller of the section.
	 */
	private class ContactFilterInteractionController extends AbstractUserInteractionController<AbstractUserInteractionController.DefaultSelection> implements SarahUserActions.CutAllUserAction.Callback
	{
		/**
		 * This is the explorer context handed over from generate, and the user actions are built
		 * with it.
		 */
		private UIContext uiContext;
		private AppFrameViewConfig viewConfig;

		public ContactFilterInteractionController(final UIContext uiContext, final AppFrameViewConfig viewConfig)
		{
			this.uiContext = uiContext;
			this.viewConfig = viewConfig;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void fireTreeTableDataChanged()
		{
			// The call is forwarded to the view model so the tree table redraws; this controller
			// is also the callback handed to the cut action.
			viewModel.fireTreeTableDataChanged();
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isSingleClickInteractable(final LNTreeTableCell cell)
		{
			// Only cells in a column label row take single clicks; those are the header cells that
			// userInteracted turns into sort changes.
			return cell.getNode() instanceof ColumnLabelRow;
		}

		/**
		 * {@inheritDoc}
		 */
		public void userInteracted(final LNTreeTableUserInteractionEvent event)
		{
			// Only events of type 1 are handled; all other types pass without effect.
			switch(event.getType())
			{
				case 1:
				{
					final LNTreeTableCell cell = event.getTreeTableContext().getInteractedCell();
					// The column index doubles as the sort method: column 0 maps to SORT_NAMES and
					// column 1 to SORT_DATE in the view model.
					if(cell.getNode() instanceof ColumnLabelRow)
					{
						// change sort order
						viewModel.setSortMethod(cell.getColumn());
						// The event is consumed once the sort has changed, so the header click
						// goes no further.
						event.consume();
					}
					break;
				}
			}
		}
		
		/**
		 * Returns the ui context.
		 */
		protected UIContext getUIContext()
		{
			return uiContext;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected @Nullable DefaultSelection createUserActionSelection(final LNTreeTableContext context)
		{
			// Wraps the table's current selection so that fillUserActionList can work on the
			// selected nodes.
			return new DefaultSelection(context.getSelection());
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void fillUserActionList(final UserActionList list, final LNTreeTableContext context, final DefaultSelection selection)
		{
			// Write permission is checked once per menu, for the tree object of the data model
			// parameter, and it gates cut, paste and the properties action.
			final boolean hasWritePermission = com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(dataModelParameter.getObjectID(), true));
			
			final Object interactedNode = context.getInteractedCell().getNode();
			// Entries are only added when the clicked cell holds a contact node; a click anywhere
			// else adds nothing.
			if(interactedNode instanceof ContactTreeDataNode)
			{
				// create the node actions
				final ContactTreeDataNode interactedTreeNode = (ContactTreeDataNode)interactedNode;
				// The actions apply to the whole selection, while the type checks use only the
				// clicked node.
				final List selectedNodes = Arrays.asList(context.getSelection().getSelectedNodes());
				list.addAll(this.createNodeActions(interactedTreeNode, selectedNodes, hasWritePermission));
				list.addSeparator();
				
				// create the additional actions
				final NodeInfoContainer interactedInfoContainer = TreeSectionDetailPanelController.getNodeInfoContainer(interactedTreeNode);
				// The extra contact actions are built for all selected nodes, which are copied
				// into a TreeDataNode array.
				final UserActionList additionalActions = new ContactAdditionalUserActionListController().createUserActionList((TreeDataNode[]) selectedNodes.toArray(new TreeDataNode[selectedNodes.size()]), uiContext);
				list.addAll(additionalActions);
				
				// add properties action
				list.addSeparator();
				SarahUserActions.ShowNodePropertiesUserAction showNodeProperties = new SarahUserActions.ShowNodePropertiesUserAction(uiContext, viewConfig, interactedTreeNode, interactedInfoContainer.getPropertiesDialogGeneratorJavaClassName(), hasWritePermission);
				// Properties need exactly one selected node; with two or more selected, the entry
				// is still shown but disabled.
				showNodeProperties.setEnabled(selectedNodes.size() == 1);
				list.add(showNodeProperties);
			}
		}
		
		
		private UserActionList createNodeActions(final TreeDataNode interactedNode, final List selectedNodes, boolean hasWritePermissions)
		{
			// get type specific infos
			final NodeInfoContainer interactedInfoContainer = TreeSectionDetailPanelController.getNodeInfoContainer(interactedNode);
			// Node types without an info container get the shared empty list, so no cut, copy or
			// paste entries appear for them.
			if(interactedInfoContainer == null)
			{
				return UserActionList.EMPTY_USER_ACTION_LIST;
			}

			// create the action list
			final UserActionList userActionList = new UserActionList();

			// TODO check if we can cut all selected nodes
			final UserAction cutAction = new SarahUserActions.CutAllUserAction(uiContext, this, selectedNodes); 
			// Cut needs both write permission and a cuttable clicked node; this controller is
			// passed to the action as its callback.
			cutAction.setEnabled(hasWritePermissions && interactedInfoContainer.isCuttable());
			userActionList.add(cutAction);

			// TODO check if we can copy all selected nodes
			final UserAction copyAction = new SarahUserActions.CopyAllUserAction(uiContext, selectedNodes); 
			// Copy needs no write permission, only a copyable clicked node.
			copyAction.setEnabled(interactedInfoContainer.isCopyable());
			userActionList.add(copyAction);
			

			// Paste targets the clicked node and depends on write permission alone.
			final UserAction pasteAction = new SarahUserActions.PasteAllUserAction(uiContext, interactedNode);
			pasteAction.setEnabled(hasWritePermissions);
			userActionList.add(pasteAction);
			
			// done
			return userActionList;
		}
		
	}

	
}
