/*
 * Builds the Swing user actions for an account framework section. Creating, importing and
 * exporting whole frameworks go through AccountFrameworkServlet on the server. New, rename, sort,
 * cut, copy, paste and delete edit the client-side tree of NumberRangeContainer objects in memory,
 * then fire a property change on the shared DPSectionModel ("keyAssignedNumberRanges" or
 * "keyNotAssignedNumberRanges") so the section redraws. Cut, copy and paste share state through
 * NumberRangeClipboardContent on the clipboard: a cut marks its containers, and a later paste or
 * cut/copy clears those marks. Server failures arrive as ServerAccessException and are shown
 * through ServerAccessUIUtil.
 */
package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.legalconsolidation.NewElementWithGeneralLedgerDialogCreator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountFrameworkServlet;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.Nullable;

public final class AccountFrameworkUserActions
{
	/**
	 * Asks for a general ledger and a name, then asks the server to create an account framework
	 * from the ledger's object ID, the view's object ID and the name.
	 */
	public static class NewAccountFrameworkUserAction extends ClientUserAction
	{
		private final IdentifiableView view;
		
		public NewAccountFrameworkUserAction(UIContext uiContext, IdentifiableView view)
		{
			super(uiContext, AccountFrameworkUserActions.accountFrameworkText, Symbol.ACCOUNT_FRAMEWORK_16);
			this.view = view;
		}
		
		@Override
		protected void doExecute(ActionEvent e)
		{
			// The help ID is supplied lazily through a lambda. Name.NIL is passed where the import
			// action passes a name derived from the chosen file.
			ResultMap resultMap = NewElementWithGeneralLedgerDialogCreator.showDialog(getUIContext(), accountFrameworkText, AttributableDimensionType.UITYPE_INTERN, () -> { return HelpID.create("AccountFrameworkSection"); }, Name.NIL);
			
			try
			{
				// The cancel check comes first, so isInputValid is read only from a confirmed
				// dialog. The cast expects that key to hold a Boolean.
				if ( !resultMap.wasDialogCanceled() && ((Boolean) resultMap.get("isInputValid")) )
				{
					AccountFrameworkServlet accountServlet = ServletAccess.get(AccountFrameworkServlet.class);
					
					// The result keys are the contract with the dialog: generalLedger holds a tree
					// node whose object ID identifies the ledger, and newElementName holds a Name.
					accountServlet.createAccountFramework(((WorkspaceElementTreeDataNode) resultMap.get("generalLedger")).getObjectID(), view.getObjectID(), (Name) resultMap.get("newElementName"));
				}
			}
			catch(ServerAccessException exception)
			{
				// Only server access failures are caught here. The dialog itself runs before the
				// try.
				ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Implementation of number range copy, cut, paste, etc. actions

	static class CutCopyNumberRangeUserAction extends ClientUserAction
	{
		/**
		 * The model is notified after the clipboard changes so the tree repaints the cut marks.
		 */
		private DPSectionModel sectionModel;
		private List<NumberRangeContainer> containers;
		private byte cutMode;
		
		// cutMode 2 marks a cut, any other value a copy
		public CutCopyNumberRangeUserAction(UIContext uiContext, DPSectionModel sectionModel, List<NumberRangeContainer> containers, byte cutMode)
		{
			// The label depends on both mode and count. One container gives the single-element
			// text, while three containers give the plural text with %1 replaced by 3.
			super(uiContext, cutMode == 2
					?
					UIText.iif(containers.size() == 1).thenDE("Ausschneiden").otherwise("%1 Elemente ausschneiden").param("%1", containers.size()).build()
					: 
					UIText.iif(containers.size() == 1).thenDE("Kopieren").otherwise("%1 Elemente kopieren").param("%1", containers.size()).build());

			// Accelerator and symbol follow the same cutMode == 2 test as the label.
			if (cutMode == 2)
			{
				setAccelerator(LNKeyStroke.CUT);
				setSymbol(Symbol.CUT_16);
			}
			else
			{
				setAccelerator(LNKeyStroke.COPY);
				setSymbol(Symbol.COPY_16);
			}

			this.containers = containers;
			this.cutMode = cutMode;
			this.sectionModel = sectionModel;
		}

		@Override
		protected void doExecute(ActionEvent event)
		{
			// If there is Cut-Data on the clipboard, mark it as 'normal'
			NumberRangeClipboardContent oldContent = NumberRangeClipboardContent.fromClipboard();
			// fromClipboard is @Nullable. When earlier number-range content exists, its cut marks
			// are cleared first, so cutting twice leaves only the latest selection marked.
			if (oldContent != null)
			{
				markContainersAsCut(oldContent.getContainerList(), false);
			}
			
			new NumberRangeClipboardContent(containers, cutMode).toClipboard();
				
			// Marks are set only for a cut, after the clipboard already holds the containers.
			if (cutMode == 2)
			{
				markContainersAsCut(containers, true);
			}

			sectionModel.firePropertyChange("keyAssignedNumberRanges");
		}
	}

	/**
	 * Pastes the clipboard containers under target. Cut containers are moved and copied ones are
	 * duplicated with createCopy. The whole paste is refused if any container is the target itself
	 * or an ancestor of it.
	 */
	static class PasteNumberRangeUserAction extends ClientUserAction
	{
		private DPSectionModel sectionModel;
		private NumberRangeContainer target;
		
		public PasteNumberRangeUserAction(UIContext uiContext, DPSectionModel sectionModel, NumberRangeContainer target)
		{
			super(uiContext, UIText.DE("Einf\u00fcgen (DE:Kopieren)"), Symbol.PASTE_16);
			setAccelerator(LNKeyStroke.PASTE);  

			this.sectionModel = sectionModel;
			this.target = target;
			
			// The label count is read from the clipboard when the action is built. doExecute reads
			// the clipboard again and does not rely on this snapshot.
			NumberRangeClipboardContent content = NumberRangeClipboardContent.fromClipboard();
			if (content != null && content.getContainerList() != null)
			{
				setName(UIText.iif(content.getContainerList().size() == 1).thenDE("Einf\u00fcgen (DE:Kopieren)").otherwise("%1 Elemente einf\u00fcgen").param("%1", content.getContainerList().size()).build());
			}
		}

		@Override
		protected void doExecute(ActionEvent event)
		{
			NumberRangeClipboardContent content = NumberRangeClipboardContent.fromClipboard();
			
			// With no number-range content on the clipboard, the action silently does nothing.
			if (content == null)
			{
				return;
			}
			
			List<NumberRangeContainer> newContainers = clipboardContainers(content);

			// All containers are checked before any is moved, so a rejected paste changes nothing.
			if (!canPasteAll(newContainers))
			{
				return;
			}
			
			// Containers cut to the clipboard are moved here; their cut marks are removed
			markContainersAsCut(newContainers, false);
			// Each container, moved or copied, gets target as its new parent, in clipboard order.
			for (NumberRangeContainer container : newContainers)
			{
				container.setParent(target);
			}
			
			// Only a cut replaces the clipboard content after pasting. Copied content stays, so it
			// can be pasted again, each time as fresh copies from createCopy.
			if (content.isCut())
			{				
				content.stringToClipboard();
			}
			
			// The property that fires depends on which tree the target belongs to.
			if (target.isAssignedContainer())
			{
				sectionModel.firePropertyChange("keyAssignedNumberRanges");
			}
			else
			{
				sectionModel.firePropertyChange("keyNotAssignedNumberRanges");
			}
		}

		/**
		 * For a cut, returns the clipboard's own list, so the same objects are moved. For a copy,
		 * builds a new list of createCopy results in the same order; for example, two copied
		 * containers yield two new ones.
		 */
		private List<NumberRangeContainer> clipboardContainers(NumberRangeClipboardContent content)
		{
			if ( content.isCut() )
			{
				return content.getContainerList();
			}

			// if it was copied, copies of the elements are pasted
			List<NumberRangeContainer> originalContainers = content.getContainerList();
			List<NumberRangeContainer> newContainers = new ArrayList<>(originalContainers.size());
			
			for (NumberRangeContainer container : originalContainers)
			{
				newContainers.add(container.createCopy());
			}
			
			return newContainers;
		}
		
		/**
		 * Stops at the first offending container and shows an error naming the problem. An empty
		 * list returns true.
		 */
		private boolean canPasteAll(List<NumberRangeContainer> list)
		{
			for (NumberRangeContainer container : list)
			{
				if ( container == target )
				{
					LNOptionPane.showErrorMessage(getUIContext().getXWindow(), getName(), UIText.DE("Ein Element kann sich nicht selbst hinzugef\u00fcgt werden!"));
					return false;
				}
				// Pasting an ancestor under its own descendant would form a cycle in the tree, so
				// the container's whole subtree is searched for target.
				if ( containsDescendant(container, target) )
				{
					LNOptionPane.showErrorMessage(getUIContext().getXWindow(), getName(),
							    UIText.textDE("Das Element \'%1' ist dem Element \'%2\' in der Hierarchie \u00fcbergeordnet!").
							    	param("%1", container.toData()).
							    	param("%2", target.toData()).build());
					
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Depth-first search by identity (==) through the children and their subtrees, returning
		 * false for a leaf. Example: for A with child B and grandchild C, containsDescendant(A, C)
		 * compares B, then recurses into B and finds C.
		 */
		private boolean containsDescendant(NumberRangeContainer element, NumberRangeContainer searchedChild)
		{
			for ( int i = 0; i < element.getChildCount(); i++ )
			{
				if ( element.getChild(i) == searchedChild )
				{
					return true;
				}
				else if ( containsDescendant(element.getChild(i), searchedChild) )
				{
					return true;
				}
			}
			
			return false;
		}
	}

	/**
	 * Adds a child container under the given container. The child inherits the parent's first
	 * range index and its assigned or not-assigned kind.
	 */
	static class NewNumberRangeUserAction extends ClientUserAction
	{
		private NumberRangeContainer container;
		private DPSectionModel sectionModel;
		
		NewNumberRangeUserAction(UIContext context, DPSectionModel sectionModel, NumberRangeContainer container)
		{
			super(context, UIText.DE("Neuen Nummernkreis anlegen"));
			setAccelerator(LNKeyStroke.NEW);
			this.container = container;
			this.sectionModel = sectionModel;
		}

		@Override
		protected void doExecute(ActionEvent event)
		{
			Name newName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(getUIContext(), UIText.DE("Nummernkreis"));
		
			// A NIL name aborts without creating anything.
			if (newName.isNIL())
			{
				return;
			}
			
			NumberRangeContainer newContainer = new NumberRangeContainer(newName, container.getFirstRangeIndex(), container.isAssignedContainer());
			newContainer.setParent(container); 
			
			if (newContainer.isAssignedContainer())
			{
				sectionModel.firePropertyChange("keyAssignedNumberRanges");
			}
			else
			{
				sectionModel.firePropertyChange("keyNotAssignedNumberRanges");
			}
		}
	}

	static class RenameNumberRangeUserAction extends ClientUserAction
	{
		private DPSectionModel sectionModel;
		private NumberRangeContainer container;
		
		public RenameNumberRangeUserAction(UIContext uiContext, DPSectionModel sectionModel, NumberRangeContainer container)
		{
			super(uiContext, UIText.DE("Umbenennen"));
			setAccelerator(LNKeyStroke.RENAME);

			this.sectionModel = sectionModel;
			this.container = container;
		}

		@Override
		protected void doExecute(ActionEvent event)
		{
			// The current global name is offered as the default. A null result aborts without
			// renaming, and Name.safeValueOf converts the entered string.
			String newName = LNSwingUtilities.queryNewName(getUIContext(), container.getName().getGlobalName().stringValue(), getName());
			
			if (newName == null)
			{
				return;
			}
			
			container.setName(Name.safeValueOf(newName));
			
			// wake up the frame
			if (container.isAssignedContainer())
			{
				sectionModel.firePropertyChange("keyAssignedNumberRanges");
			}
			else
			{
				sectionModel.firePropertyChange("keyNotAssignedNumberRanges");
			}
		}
	}

	static class SortNumberRangeUserAction extends ClientUserAction
	{
		private DPSectionModel sectionModel;
		private NumberRangeContainer container;
		
		public SortNumberRangeUserAction(UIContext uiContext, DPSectionModel sectionModel, NumberRangeContainer container)
		{
			super(uiContext, UIText.DE("Reihenfolge festlegen"));
			setAccelerator(LNKeyStroke.SORT);
			setSymbol(Symbol.SORT_16);

			this.container = container;
			this.sectionModel = sectionModel;
		}

		@Override
		protected void doExecute(ActionEvent event)
		{
			// The children are copied into a list so the dialog can reorder them without touching
			// the container. sortChildrenBy applies the chosen order only on confirm.
			List<NumberRangeContainer> children = new ArrayList<NumberRangeContainer>(container.getChildCount());
			for (int i=0; i < container.getChildCount(); i++)
			{
				children.add(container.getChild(i));
			}
			
			// Alphabetical sorting is not offered. The dialog returns the new order under the key
			// sortedChildren.
			ResultMap resultMap = new SortingDialogCreator.Builder().setUiContext(getUIContext()).setAlwaysAlphabeticallySortingAvailable(false).
					                                         setElements(children).setTitle(getName()).show();
		
			if (!resultMap.wasDialogCanceled())
			{
				List newList = (List) resultMap.get("sortedChildren");
				
				container.sortChildrenBy(newList);
				
				if (container.isAssignedContainer())
				{
					sectionModel.firePropertyChange("keyAssignedNumberRanges");
				}
				else
				{
					sectionModel.firePropertyChange("keyNotAssignedNumberRanges");
				}
			}
		}
	}

	/**
	 * Deletes the selected containers after a single confirmation, then selects the nearest
	 * ancestor of the first item that is not itself being deleted.
	 */
	static class DeleteNumberRangeUserAction extends ClientUserAction
	{
		private DPSectionModel sectionModel;
		private LNTreeTable treeTable;
		/**
		 * Holds the raw selected tree items. Each one is cast to NumberRangeContainer when it is
		 * deleted.
		 */
		private List selectedItems;
		
		DeleteNumberRangeUserAction(UIContext context, DPSectionModel sectionModel, LNTreeTable treeTable, List selectedItems)
		{
			super(context, UIText.iif(selectedItems.size()==1).thenDE("L\u00f6schen").otherwise("%1 Elemente l\u00f6schen").param("%1", selectedItems.size()).build());
			setAccelerator(LNKeyStroke.DELETE_SELECTION);
			setSymbol(Symbol.DELETE_16);
			this.sectionModel = sectionModel;
			this.selectedItems = selectedItems;
			this.treeTable = treeTable;
		}

		@Override
		protected void doExecute(ActionEvent event)
		{
			boolean doDelete = false;
			
			// One item is confirmed by name; several are confirmed by count.
			if (selectedItems.size() == 1)
			{
				doDelete = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), 
						UITextBlock.textDE("Soll das Element \'%1' wirklich gel\u00f6scht werden?").param("%1", Text.safeValueOf(selectedItems.get(0).toString())).build());
			}
			else
			{
				doDelete = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), 
						UITextBlock.textDE("Sollen alle %1 Elemente gel\u00f6scht werden?").param("%1", selectedItems.size()).build());
			}
			
			if (doDelete)
			{
				NumberRangeContainer toBeRemovedSelection = null;

				for(int i=0; i<selectedItems.size(); i++)
				{
					NumberRangeContainer entity = (NumberRangeContainer) selectedItems.get(i);
					
					// The surviving ancestor is computed once, from the first item, before that
					// item is detached. The loop climbs parents while the parent is itself
					// selected. Example: with B and its child C selected, starting from B's parent
					// A stops at A.
					if (toBeRemovedSelection==null)
					{
						for (toBeRemovedSelection=entity.getParent(); toBeRemovedSelection!=null && selectedItems.contains(toBeRemovedSelection); toBeRemovedSelection=toBeRemovedSelection.getParent());
					}
		
					NumberRangeContainer parent = entity.getParent();
					entity.setParent(null);
					
					// When the removal leaves a non-root parent childless, with first range index
					// -1 and no assigned position, that parent takes over the removed child's
					// assigned position and first range index.
					if (parent != null && parent.getChildCount() == 0 && parent.getFirstRangeIndex()==-1 && parent.getAssignedPosition()==null && parent.getParent()!=null)
					{
						parent.setAssignedPosition(entity.getAssignedPosition());
						parent.setFirstRangeIndex(entity.getFirstRangeIndex());
					}
				}
				
				sectionModel.firePropertyChange("keyAssignedNumberRanges");

				// If every ancestor of the first item was also selected, no ancestor survives and
				// the selection is left as it is.
				if(toBeRemovedSelection!=null)
				{
					TreePath selectedTreePath = treeTable.getTreePath(toBeRemovedSelection);
					LNTreeTableSelection entry = new LNTreeTableSelection(selectedTreePath,0);		
					treeTable.getSelectionModel().setSelection(entry, true, false);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Implementation of import and export
	public static class ImportAccountFrameworkUserAction extends ClientUserAction
	{
		private final IdentifiableView view;
		
		public ImportAccountFrameworkUserAction(UIContext uiContext, IdentifiableView view)
		{
			super(uiContext, UIText.DE("Kontenrahmen importieren"));
			this.view = view;

			setAccelerator(LNKeyStroke.IMPORT);
		}
		
		/**
		 * Steps run in order: pick an XML file, ask for ledger and name (the file name without its
		 * extension is proposed), upload the file, then ask the server to import it. Cancelling
		 * either dialog stops before the upload.
		 */
		@Override
		protected void doExecute(ActionEvent e)
		{
			try
			{
				File file = LisaFileSupport.displayOpenFileChooser(new String[] { "xml" }, 
								JFileChooser.FILES_ONLY, getName(), getUIContext().getUiContainer().getXWindow());
			
				if ( file == null )
				{
					// user canceled going to file
					return;
				}

				ResultMap resultMap = NewElementWithGeneralLedgerDialogCreator.showDialog(getUIContext(), accountFrameworkText, AttributableDimensionType.UITYPE_INTERN, () -> { return HelpID.create("ImportAccountFrameworkUserAction"); }, Name.safeValueOf(stripFileExtension(file.getName())));
				
				if ( resultMap.wasDialogCanceled() || !(Boolean) resultMap.get("isInputValid") )
				{
					return;
				}
				
				// upload file
				String path = getAccessBridge().getFileUploadService().upload(
					new FileTransmissionContext(file.toPath(), FileTransmissionType.Upload, FileContextType.ChartOfAccounts), 
						getUIContext());				
				
				// A null upload path skips the server call without a message.
				if ( null != path )
				{
					AccountFrameworkServlet accountServlet = ServletAccess.get(AccountFrameworkServlet.class);

					long generalLedgerObjectId = ((WorkspaceElementTreeDataNode) resultMap.get("generalLedger")).getObjectID();
					accountServlet.executeWritingImportAccountFramework(path, file.getName(), view.getObjectID(), generalLedgerObjectId, (Name) resultMap.get("newElementName"));
				}
			}
			catch(ServerAccessException exception)
			{
				ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
			}
		}

		/**
		 * Cuts at the last dot, so "chart.v2.xml" gives "chart.v2". A name without a dot is
		 * returned unchanged.
		 */
		private String stripFileExtension(String filename)
		{
			int index = filename.lastIndexOf("."); 

			if ( index == -1 ) return filename;
			else return filename.substring(0, index);
		}	
	}

	public static class ExportAccountFrameworkUserAction extends ClientUserAction
	{
		private IdentifiableView view;

		public ExportAccountFrameworkUserAction(UIContext uiContext, IdentifiableView view)
		{
			super(uiContext, UIText.DE("Kontenrahmen exportieren"));
			setAccelerator(LNKeyStroke.EXPORT);
			
			this.view = view;
		}

		@Override
		protected void doExecute(ActionEvent e)
		{
			// The server call returns a relative path to the generated XML, which
			// downloadAndSaveFile fetches and saves with the xml extension.
			try
			{
				AccountFrameworkServlet accountServlet = ServletAccess.get(AccountFrameworkServlet.class);
				String relPath = accountServlet.executeReadingCreateXMLFile(view.getObjectID());
				// retrieve and save the xml file
				getAccessBridge().getFileDownloadService().downloadAndSaveFile(getUIContext(), relPath, "xml");
			}
			catch(ServerAccessException exception)
			{
				ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
			}
		}
	}

	/**
	 * Clipboard payload keyed by its own DataFlavor. It keeps the live container objects alongside
	 * the string form built by toString(containers).
	 */
	static class NumberRangeClipboardContent extends ClipboardContent
	{
		private static final DataFlavor flavor = new DataFlavor(NumberRangeClipboardContent.class, "NumberRangeContainerList");

		private List<NumberRangeContainer> containers;
		
		@Nullable
		static NumberRangeClipboardContent fromClipboard()
		{
			return (NumberRangeClipboardContent)objectFromClipboard(flavor);
		}
		
		/**
		 * The byte goes to ClipboardContent as the content type. The cut/copy action passes its
		 * cutMode here.
		 */
		public NumberRangeClipboardContent(List<NumberRangeContainer> containers, byte without)
		{
			super(without, flavor, toString(containers));
			this.containers = containers;
		}
		
		public List<NumberRangeContainer> getContainerList()
		{
			return containers;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Private helpers

	private static void markContainersAsCut(List<NumberRangeContainer> list, boolean cut)
	{
		// Sets or clears the cut mark on each container. An empty list does nothing.
		for (NumberRangeContainer container : list)
		{
			container.setMarkedAsCut(cut);
		}
	}

	private static SarahAccessBridge getAccessBridge()
	{
		// Fetches the bridge singleton inside doPrivileged, so the lookup runs with this code's
		// own permissions rather than those of its callers.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	/**
	 * Shared label used by the create and import dialogs and as the create action's name.
	 */
	private static final UIText accountFrameworkText = UIText.DE("Kontenrahmen");
}
