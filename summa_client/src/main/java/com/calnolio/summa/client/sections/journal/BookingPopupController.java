/*
 * Builds the context menu for the booking journal tree and carries out its actions. Each
 * right-click selection is wrapped in a MySelection. fillUserActionList then picks one action set
 * by the kind of the current node: report, historical-rate handler, journal folder, or any node
 * with a positive object ID. Whether an action is enabled depends on hasBookingPermissions, which
 * reads the time level and financial area of the shared booking tree view model, and on checks of
 * the selection's shape. The nested action classes send print, overview, refresh, folder, close,
 * recalculate and paste/move requests to the journal, state and report servlets. Paste reads the
 * clipboard while the menu is built, then runs server-driven confirmation rounds when it executes.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.explorer.ViewAsRootEvaluator;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.editor.actions.CopyMediaDocumentAction;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.LNPageFormat;
import com.calnolio.lisa.util.print.PrintDocument;
import com.calnolio.lisa.util.print.PrintDocumentDialogCreator;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.misc.CreateBookDocumentSource;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.IdentifiableViewSelection;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.tree.DeleteNodeUserAction;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.balanceleadover.BalanceLeadOverBETimeLevelSynchronizeValidation;
import com.calnolio.summa.client.sections.journal.bookingbluesheet.BookingBlueSheetDialogCreator;
import com.calnolio.summa.client.sections.journal.wizard.NewBEUserActionListBuilder;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ReportGeneratorServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.ObjectHolder;
import ln.base_util.Util;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides the actions by node kind and keeps them behind permission checks. The nested classes do
 * the server work once the user picks an entry.
 */
public class BookingPopupController extends HierarchyElementPopupController<BookingPopupController.MySelection> {
   /**
    * Kept apart from the superclass context because the nested actions and the PDF sources use it
    * directly as their UI context.
    */
   private ExplorerContext explorerContext;
   /**
    * Source of the financial area and time level behind every JournalKey, every permission check
    * and the paste time level.
    */
   private BookingTreeViewModel treeViewModel;

   /**
    * The generic tree table model goes to the superclass for selection handling. The booking model
    * is kept for its financial area and time level.
    */
   BookingPopupController(ExplorerContext ec, AbstractLNTreeTableViewModel treeViewModel, BookingTreeViewModel bookingTreeViewModel) {
      super(ec, treeViewModel);
      this.explorerContext = ec;
      this.treeViewModel = bookingTreeViewModel;
   }

   @Override
   @Nullable
   protected BookingPopupController.MySelection createUserActionSelection(LNTreeTableContext ctx) {
      // Built as an inner instance because its isPastable calls back into this controller's
      // hasBookingPermissions and isSameFinancialArea.
      BookingPopupController.MySelection selection = this.new MySelection(ctx.getSelection());
      TreeDataNode selectedNode = selection.getCurrentNode();
      // A node that implements ViewAsRootEvaluator and reports it is not viewable as root gets a
      // null selection, and fillUserActionList adds nothing for null.
      return selectedNode instanceof ViewAsRootEvaluator && !((ViewAsRootEvaluator)selectedNode).isViewableAsRoot()?null:selection;
   }

   @Override
   protected void fillUserActionList(UserActionList uaList, LNTreeTableContext ctx, BookingPopupController.MySelection selection) {
      // The branch order matters: the report test runs before the delegate class comparisons,
      // which use exact string equality. A node with an object ID of zero or below that matches no
      // earlier case gets an empty list.
      if(selection != null) {
         TreeDataNode tdn = selection.getCurrentNode();
         if(BookingTreeViewModel.isReport(tdn)) {
            this.addReportActions(uaList, selection);
         } else if("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler".equals(tdn.getDelegateClass())) {
            this.addSelectionActions(uaList, selection);
         } else if("com.calnolio.summa.database.model.businessevent.report.JournalFolder".equals(tdn.getDelegateClass())) {
            this.addFolderActions(uaList, selection);
         } else if(tdn.getObjectID() > 0L) {
            this.addNodeActions(uaList, selection);
         }

      }
   }

   /**
    * A plain type test; folders, reports and handler nodes are never business events here.
    */
   private boolean isBusinessEvent(TreeDataNode node) {
      return node instanceof BusinessEventTreeDataNode;
   }

   /**
    * True only for a business event that is still open and also reports itself as closable, so one
    * folder or one closed booking makes a mixed selection unclosable.
    */
   private boolean isClosableBusinessEvent(TreeDataNode node) {
      if(!this.isBusinessEvent(node)) {
         return false;
      } else {
         BusinessEventTreeDataNode be = (BusinessEventTreeDataNode)node;
         return !be.isClosed() && be.isClosableBE();
      }
   }

   /**
    * Stops at the first node that refuses tasks. An empty list yields true because the loop never
    * runs.
    */
   private boolean allTaskable(List<TreeDataNode> nodes) {
      Iterator iterator = nodes.iterator();

      while(iterator.hasNext()) {
         TreeDataNode t = (TreeDataNode)iterator.next();
         if(!this.allowsTasks(t)) {
            return false;
         }
      }

      return true;
   }

   private boolean allowsTasks(TreeDataNode node) {
      return node.isTaskable();
   }

   /**
    * Actions for historical-rate handler nodes. Cut, copy and hyperlink are always listed, the
    * task action only with write permission, and delete is always listed but enabled only with
    * permission and a deletable selection.
    */
   private void addSelectionActions(UserActionList uaList, BookingPopupController.MySelection selection) {
      boolean wPerm = this.hasBookingPermissions();
      // Arrays.asList gives a fixed-size view over the selected node array, used both for the
      // taskability check and by the task action.
      List nodes = Arrays.asList(selection.getSelectedNodes());
      uaList.add(this.createCutUserAction(selection, wPerm));
      uaList.add(this.createCopyUserAction(selection));
      uaList.add(this.createCopyAsHyperlinkAction(selection));
      if(wPerm) {
         uaList.add(this.createAddTaskableUserAction(nodes, this.allTaskable(nodes)));
      }

      DeleteNodeUserAction deleteAction = new DeleteNodeUserAction(this.getUIContext(), Arrays.asList(selection.getSelectedNodes()));
      deleteAction.setEnabled(wPerm && selection.isDeleteActionEnabled());
      uaList.add(deleteAction);
   }

   /**
    * Every report action gets the report data and the journal key instead of a node list, so it
    * works on the whole report. Each of the three is disabled as soon as more than one node is
    * selected.
    */
   private void addReportActions(UserActionList uaList, BookingPopupController.MySelection selection) {
      // The key pairs the object IDs of the tree model's financial area and time level; this same
      // pairing is rebuilt in the folder and node action builders.
      JournalKey journalKey = new JournalKey(this.treeViewModel.getFinancialArea().getObjectID(), this.treeViewModel.getTimeLevel().getObjectID());
      ClarkUserViewConfig userViewConfig = (ClarkUserViewConfig)UIController.getInstance().getUserViewConfig();
      MyReportData reportData = userViewConfig.getMyReportData();
      RefreshJournalAction refreshAction = new RefreshJournalAction(this.explorerContext, journalKey);
      refreshAction.setEnabled(!selection.isMultiNodeSelection());
      uaList.add(refreshAction);
      PrintUserAction printAction = new PrintUserAction(this.explorerContext, journalKey, reportData);
      printAction.setEnabled(!selection.isMultiNodeSelection());
      uaList.add(printAction);
      BookingPopupController.BookingBlueSheetAction bookingBlueSheetAction = new BookingPopupController.BookingBlueSheetAction(reportData, journalKey);
      bookingBlueSheetAction.setEnabled(!selection.isMultiNodeSelection());
      uaList.add(bookingBlueSheetAction);
   }

   private void addFolderActions(UserActionList uaList, BookingPopupController.MySelection selection) {
      boolean wPerm = this.hasBookingPermissions();
      TreeDataNode parentNode = selection.getCurrentNode().getParent();
      // True when the current node is the root or a direct child of the root. For root → folder A,
      // A's parent has a null parent, so delete and properties are disabled for A.
      boolean deactivateRootRelated = parentNode == null || parentNode.getParent() == null;
      // A single selection always passes. A multi-selection needs an acceptable node structure,
      // and any report in the selection then disables print and the overview.
      boolean canWorkWithNode = !selection.isMultiNodeSelection() || selection.isSelectedNodeStructureOK();
      canWorkWithNode = canWorkWithNode && !selection.containsReport();
      // Gates only the new-folder action: write permission and exactly one selected node.
      boolean canModifyNode = wPerm && !selection.isMultiNodeSelection();
      PrintUserAction printUA = new PrintUserAction(this.explorerContext, Arrays.asList(selection.getSelectedNodes()));

      for(int i = 0; i < selection.getSelectedNodes().length; ++i) {
         if(BookingTreeViewModel.isReport(selection.getSelectedNodes()[i])) {
            canWorkWithNode = false;
            break;
         }
      }

      printUA.setEnabled(canWorkWithNode);
      uaList.add(printUA);
      BookingPopupController.BookingBlueSheetAction bookingBlueSheetAction = new BookingPopupController.BookingBlueSheetAction(Arrays.asList(selection.getSelectedNodes()), new JournalKey(this.treeViewModel.getFinancialArea().getObjectID(), this.treeViewModel.getTimeLevel().getObjectID()));
      bookingBlueSheetAction.setEnabled(canWorkWithNode);
      uaList.add(bookingBlueSheetAction);
      uaList.addSeparator();
      // The PDF submenu appears only for a single selection. Each of its three entries builds its
      // own German-locale book source for the same node with one shared title provider, and none
      // of them is gated on permissions.
      if(!selection.isMultiNodeSelection()) {
         UserActionList createDocUAL = new UserActionList((Data)UIText.DE("PDF-Dokument"));
         createDocUAL.setSymbol(Symbol.createFileSymbol(".pdf", false));
         TreeDataNode currentNode = selection.getSelectedNodes()[0];
         CreateBookDocumentSource.DefaultDocumentTitleProvider title = new CreateBookDocumentSource.DefaultDocumentTitleProvider();
         createDocUAL.add(new CreatePDFDocumentUserAction(this.explorerContext, (Data)UIName.DE("Beschreibungen ab dieser Ebene als PDF-Dokument drucken"), new CreateBookDocumentSource(this.explorerContext, currentNode, UILocale.German, title), CreatePDFDocumentConfig.createPrint16()));
         createDocUAL.add(new CreatePDFDocumentUserAction(this.explorerContext, (Data)UIName.DE("Beschreibungen ab dieser Ebene als PDF-Dokument speichern"), new CreateBookDocumentSource(this.explorerContext, currentNode, UILocale.German, title), CreatePDFDocumentConfig.createSave16()));
         createDocUAL.add(new CopyMediaDocumentAction(this.explorerContext, (Data)UIName.DE("Beschreibungen ab dieser Ebene in die Zwischenablage kopieren"), new CreateBookDocumentSource(this.explorerContext, currentNode, UILocale.German, title)));
         uaList.addChildren(createDocUAL);
         uaList.addSeparator();
      }

      // The business-event creation submenu is built from the current node; the new-folder entry
      // is appended after a separator.
      UserActionList createUAL = NewBEUserActionListBuilder.createNewBusinessEventUserActionListForJournal(selection.getCurrentNode(), this.explorerContext, this.treeViewModel);
      createUAL.addSeparator();
      BookingPopupController.NewFolderAction folder = new BookingPopupController.NewFolderAction(this.getUIContext(), selection.getCurrentNode());
      folder.setEnabled(canModifyNode);
      createUAL.add(folder);
      uaList.addChildren(createUAL);
      uaList.addSeparator();
      uaList.add(this.createCutUserAction(selection, wPerm));
      uaList.add(this.createCopyUserAction(selection));
      uaList.add(this.createCopyAsHyperlinkAction(selection));
      // Paste needs write permission plus the selection's own check through a
      // JournalPasteVerifier. The PasteUserAction may still disable itself after inspecting the
      // clipboard.
      uaList.add(this.createPasteUserAction(selection.getCurrentNode(), wPerm && selection.isPasteActionEnabled(new BookingPopupController.JournalPasteVerifier())));
      uaList.add(this.createSortChildrenUserAction(selection, true, wPerm));
      DeleteNodeUserAction deleteAction = new DeleteNodeUserAction(this.getUIContext(), Arrays.asList(selection.getSelectedNodes()));
      // Besides permission and deletability, delete is blocked for the root and its direct
      // children.
      deleteAction.setEnabled(wPerm && selection.isDeleteActionEnabled() && !deactivateRootRelated);
      uaList.add(deleteAction);
      uaList.addSeparator();
      // The properties entry follows the same root rule as delete and also requires a single
      // selection.
      SarahUserActions.ShowBasicPropertiesUserAction basicProps = new SarahUserActions.ShowBasicPropertiesUserAction(this.explorerContext, selection.getCurrentNode(), (Data)UIText.DE("Ordner"));
      basicProps.setEnabled(wPerm && !selection.isMultiNodeSelection() && !deactivateRootRelated);
      uaList.add(basicProps);
   }

   /**
    * Actions for persisted nodes. One pass over the selection fills three results: every business
    * event, closed or not, goes into closeableBooking; canBeClosed drops to false as soon as any
    * node is not an open closable event; taskable drops to false for any node that refuses tasks.
    * Example: two bookings with one already closed give a list of two and canBeClosed false, so
    * the close entry appears but is disabled.
    */
   private void addNodeActions(UserActionList uaList, BookingPopupController.MySelection selection) {
      boolean wPerm = this.hasBookingPermissions();
      boolean canWorkWithNode = !selection.isMultiNodeSelection() || selection.isSelectedNodeStructureOK();
      canWorkWithNode = canWorkWithNode && !selection.containsReport();
      List<TreeDataNode> nodes = Arrays.asList(selection.getSelectedNodes());
      ArrayList closeableBooking = new ArrayList(nodes.size());
      boolean canBeClosed = true;
      boolean taskable = true;
      Iterator itr = nodes.iterator();

      while(itr.hasNext()) {
         TreeDataNode n = (TreeDataNode)itr.next();
         if(this.isBusinessEvent(n)) {
            closeableBooking.add(n);
         }

         if(!this.isClosableBusinessEvent(n)) {
            canBeClosed = false;
         }

         if(!this.allowsTasks(n)) {
            taskable = false;
         }
      }

      PrintUserAction printUA = new PrintUserAction(this.explorerContext, Arrays.asList(selection.getSelectedNodes()));
      printUA.setEnabled(canWorkWithNode);
      uaList.add(printUA);
      BookingPopupController.BookingBlueSheetAction bookingBlueSheetAction = new BookingPopupController.BookingBlueSheetAction(Arrays.asList(selection.getSelectedNodes()), new JournalKey(this.treeViewModel.getFinancialArea().getObjectID(), this.treeViewModel.getTimeLevel().getObjectID()));
      bookingBlueSheetAction.setEnabled(canWorkWithNode);
      uaList.add(bookingBlueSheetAction);
      uaList.addSeparator();
      uaList.add(this.createCutUserAction(selection, wPerm));
      uaList.add(this.createCopyUserAction(selection));
      uaList.add(this.createCopyAsHyperlinkAction(selection));
      // The task action is offered only when at least one business event is selected and the user
      // has write permission.
      if(!closeableBooking.isEmpty() && wPerm) {
         uaList.add(this.createAddTaskableUserAction(nodes, taskable));
      }

      DeleteNodeUserAction deleteAction = new DeleteNodeUserAction(this.getUIContext(), Arrays.asList(selection.getSelectedNodes()));
      deleteAction.setEnabled(wPerm && selection.isDeleteActionEnabled());
      uaList.add(deleteAction);
      uaList.addSeparator();
      // Closing is offered only when the journal's time level in the app frame view config equals
      // the actual time level from DimensionAccess; otherwise the entry is left out entirely
      // rather than disabled.
      TimeLevelTreeDataNode currentJournalTimeLevel = (TimeLevelTreeDataNode) ((ClarkAppFrameViewConfig)this.explorerContext.getAppFrameViewConfig()).getJournalTimeLevel();
      TimeLevelTreeDataNode actualTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
      if(currentJournalTimeLevel.equals(actualTimeLevel)) {
         CloseBusinessEventsAction closeAction = new CloseBusinessEventsAction(this.explorerContext, closeableBooking);
         closeAction.setEnabled(wPerm && canBeClosed && canWorkWithNode);
         uaList.add(closeAction);
      }

      // Recalculation is offered only when the current node is a business event in the Expired
      // state, and it is enabled only for a single selection with permission.
      if(selection.getCurrentNode() instanceof BusinessEventTreeDataNode && ((BusinessEventTreeDataNode)selection.getCurrentNode()).getState().getType() == BusinessEventState.Type.Expired) {
         BookingPopupController.RecalculateBusinessEventAction recalculateAction = new BookingPopupController.RecalculateBusinessEventAction(this.explorerContext, selection.getCurrentNode());
         recalculateAction.setEnabled(wPerm && !selection.isMultiNodeSelection());
         uaList.add(recalculateAction);
      }

   }

   /**
    * All three permissions are checked on every call and nothing is cached. The time-level and
    * financial-area checks run even when the booking permission is missing, because both are
    * computed before the combined return.
    */
   final boolean hasBookingPermissions() {
      boolean foundTLPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(this.treeViewModel.getTimeLevel().getObjectID(), true));
      boolean foundCAPermission = com.calnolio.permission.SecurityManager.current().hasPermission(ConsolidatableElementClientUtil.getPermission(this.treeViewModel.getFinancialArea(), true, true));
      return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES) && foundTLPermission && foundCAPermission;
   }

   /**
    * Passes the tree model's time level so the paste can later check whether that level is
    * synchronized.
    */
   protected UserAction createPasteUserAction(TreeDataNode selectedNode, boolean canExecute) {
      return new BookingPopupController.PasteUserAction(this.explorerContext, selectedNode, canExecute, this.treeViewModel.getTimeLevel());
   }

   /**
    * One server round trip per call. On a server error the message is shown and false is returned,
    * so the paste is refused rather than failing.
    */
   private boolean isSameFinancialArea(TreeDataNode src, TreeDataNode target) {
      try {
         return ((JournalServlet)ServletAccess.get(JournalServlet.class)).readIsSameFinancialArea(src.getObjectID(), target.getObjectID());
      } catch (ServerAccessException exception) {
         ServerAccessUIUtil.showErrorMessage(this.getUIContext(), exception);
         return false;
      }
   }

   /**
    * Supplies the per-node policy hooks of the tree selection. Nothing is renamable, everything is
    * copyable, roots cannot be cut, and cancellation-sync events and the journal folder root
    * cannot be deleted.
    */
   public class MySelection extends TreeDataNodeSelection {
      private MySelection(LNTreeTableSelection selection) {
         super(selection);
      }

      protected boolean isRenamable(TreeDataNode node) {
         return false;
      }

      protected boolean isNewActionable(TreeDataNode node) {
         return true;
      }

      protected boolean isCuttable(TreeDataNode node) {
         return !node.isRoot();
      }

      protected boolean isDeletable(TreeDataNode node) {
         return !"com.calnolio.summa.database.model.businessevent.cancellation.CancellationSyncBE".equals(node.getDelegateClass()) && !(node instanceof JournalFolderRootTreeDataNode);
      }

      protected boolean isCopyable(TreeDataNode node) {
         return true;
      }

      protected boolean isCopyableAsHyperlink(TreeDataNode node) {
         return true;
      }

      /**
       * Two rules, chosen by the target's delegate class. A historical-rate handler target needs
       * permission and the same financial area, and thanks to short-circuiting the server is only
       * asked when permission holds. Any other target needs permission, must not be a root, and
       * must not be a cancellation-sync event.
       */
      protected boolean isPastable(TreeDataNode myobj, TreeDataNode target, byte pastabilityMode) {
         return target.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler")?BookingPopupController.this.hasBookingPermissions() && BookingPopupController.this.isSameFinancialArea(myobj, target):BookingPopupController.this.hasBookingPermissions() && !target.isRoot() && !"com.calnolio.summa.database.model.businessevent.cancellation.CancellationSyncBE".equals(target.getDelegateClass());
      }

      /**
       * Returns true at the first report among the selected nodes; an empty selection gives false.
       */
      boolean containsReport() {
         TreeDataNode[] nodes = this.getSelectedNodes();

         for(int i = 0; i < this.getSelectedNodes().length; ++i) {
            if(BookingTreeViewModel.isReport(nodes[i])) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Creates a journal folder under the stored node, using that node's object ID as the parent on
    * the server.
    */
   static class NewFolderAction extends ClientUserAction {
      private TreeDataNode node;

      NewFolderAction(UIContext uiContext, TreeDataNode node) {
         super(uiContext, (Data)UIText.DE("Ordner"), Symbol.FOLDER_16);
         this.node = node;
      }

      protected void doExecute(ActionEvent evt) {
         Name folderName = AbstractNewElementOKCancelDialogCreator.showDialogForNewName(this.getUIContext(), (Data)UIText.DE("Neuer Ordner"));

         try {
            // A NIL name from the dialog means no folder is requested. A server error is shown to
            // the user instead of being propagated.
            if(!folderName.isNIL()) {
               try {
                  ((JournalServlet)ServletAccess.get(JournalServlet.class)).createJournalFolder(this.node.getObjectID(), folderName);
               } catch (ServerAccessException createException) {
                  ServerAccessUIUtil.showErrorMessage(this.getUIContext(), createException);
               }

            }
         } catch (ServerAccessException exception) {
            throw unwrap(exception);
         }
      }

      private static ServerAccessException unwrap(ServerAccessException exception) {
         return exception;
      }
   }

   /**
    * Opens the booking overview in one of two modes, set by the constructor used: a set of node
    * IDs, or report data. doExecute tells the modes apart by whether reportData is null.
    */
   private class BookingBlueSheetAction extends ClientUserAction {
      /**
       * Only positive IDs are kept, and the set removes duplicates: nodes with IDs 5, 5 and 0 give
       * {5}.
       */
      private Set<Long> objectIds = new HashSet();
      private MyReportData reportData;
      private JournalKey journalKey;

      BookingBlueSheetAction(List<? extends TreeDataNode> nodes, JournalKey journalKey) {
         super(BookingPopupController.this.explorerContext, (Data)UIText.DE("Buchungsübersicht"));
         this.objectIds.addAll(nodes.stream().filter((n) -> {
            return n.getObjectID() > 0L;
         }).map(IdentifiableView::getObjectID).collect(Collectors.toList()));
         this.journalKey = journalKey;
      }

      BookingBlueSheetAction(MyReportData reportData, JournalKey journalKey) {
         super(BookingPopupController.this.explorerContext, (Data)UIText.DE("Buchungsübersicht"));
         this.reportData = reportData;
         this.journalKey = journalKey;
      }

      protected void doExecute(ActionEvent event) {
         if(this.reportData == null) {
            BookingBlueSheetDialogCreator.showDialog(BookingPopupController.this.explorerContext, BookingPopupController.this.explorerContext.getAppFrameViewConfig(), this.objectIds, this.journalKey);
         } else {
            BookingBlueSheetDialogCreator.showDialog(BookingPopupController.this.explorerContext, BookingPopupController.this.explorerContext.getAppFrameViewConfig(), this.reportData, this.journalKey);
         }
      }
   }

   /**
    * Reloads the journal report for its key through the shared data model manager.
    */
   private static class RefreshJournalAction extends ClientUserAction {
      JournalKey journalKey;

      private RefreshJournalAction(UIContext uiContext, JournalKey journalKey) {
         super(uiContext, (Data)UIText.DE("Aktualisieren"), Symbol.REFRESH_16);
         this.journalKey = journalKey;
      }

      protected void doExecute(ActionEvent event) {
         JournalDataModelManager.getInstance().loadReport(this.getUIContext(), this.journalKey);
      }
   }

   /**
    * All clipboard checks happen in the constructor, when the menu is built. A paste that the
    * current clipboard cannot satisfy shows up disabled, and nodes stays null in every disabled
    * case.
    */
   public static class PasteUserAction extends ClientUserAction {
      private TreeDataNode target;
      private boolean copy;
      private List<IdentifiableView> nodes;
      private long timeLevelId;

      PasteUserAction(UIContext uiContext, TreeDataNode target, boolean canExecute, TimeLevelTreeDataNode currJournalTimeLevel) {
         super(uiContext, (Data)UIText.DE("Einfügen (DE:Kopieren)"), Symbol.PASTE_16);
         this.setAccelerator(LNKeyStroke.PASTE);
         // When paste is not allowed, target, time level and nodes stay unset and only the
         // disabled state is recorded.
         if(!canExecute) {
            this.setEnabled(false);
         } else {
            this.target = target;
            this.timeLevelId = currJournalTimeLevel.getObjectID();
            IdentifiableViewArrayClipboardContent vac = IdentifiableViewArrayClipboardContent.fromClipboard();
            this.copy = vac.isCopy();
            // A clipboard without an array disables the action before any item is checked.
            if(vac.getArray() == null) {
               this.setEnabled(false);
            } else {
               // The label switches from the single-item text to a count, so three items read as
               // "3 Elemente einfügen".
               this.setName((Data)UIText.iif(vac.getArray().length <= 1).thenDE("Einfügen (DE:Kopieren)").otherwise("%1 Elemente einfügen").param("%1", vac.getArray().length).build());
               IdentifiableView[] views = vac.getArray();
               int count = views.length;

               for(int index = 0; index < count; ++index) {
                  IdentifiableView view = views[index];
                  // The first rejected item disables the action and returns before nodes is
                  // assigned.
                  if(!this.acceptsClipboardItem(view)) {
                     this.setEnabled(false);
                     return;
                  }
               }

               this.nodes = Arrays.asList(vac.getArray());
            }
         }
      }

      /**
       * Accepts journal folders, business events and historical-rate handlers. A cut is rejected
       * when the item is the target or one of its ancestors, which would move a node into its own
       * subtree; a copy skips that check.
       */
      private boolean acceptsClipboardItem(Object o) {
         if(!(o instanceof TreeDataNode)) {
            return false;
         } else {
            TreeDataNode node = (TreeDataNode)o;
            if(!this.copy && this.isWithinTarget(node)) {
               return false;
            } else if("com.calnolio.summa.database.model.businessevent.report.JournalFolder".equals(node.getDelegateClass())) {
               return true;
            } else if(node instanceof BusinessEventTreeDataNode) {
               return true;
            } else {
               return "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler".equals(node.getDelegateClass());
            }
         }
      }

      /**
       * Walks from the target up through its parents using equals. With target C under B under A,
       * cutting B returns true.
       */
      private boolean isWithinTarget(TreeDataNode node) {
         for(TreeDataNode t = this.target; t != null; t = t.getParent()) {
            if(t.equals(node)) {
               return true;
            }
         }

         return false;
      }

      /**
       * First asks the server whether the pasted nodes and the target share a journal; if that
       * request fails, the error is shown and nothing is pasted. A copy within the same journal
       * asks for time-level synchronisation before the move, and a refusal ends the paste.
       */
      protected void doExecute(ActionEvent evt) {
         boolean editInPlace = false;

         try {
            editInPlace = ((JournalServlet)ServletAccess.get(JournalServlet.class)).readIsSameJournal(this.nodes, Collections.singletonList(this.target));
         } catch (ServerAccessException readException) {
            ServerAccessUIUtil.showErrorMessage(this.getUIContext(), readException);
            return;
         }

         try {
            if(this.copy && editInPlace && !this.confirmSynchronisation()) {
               return;
            }

            // Repeats the move as long as a confirmed synchronisation asks for another attempt.
            while(this.executeMove(!editInPlace, true)) {
               editInPlace = true;
            }
         } catch (ServerAccessException exception) {
            throw unwrap(exception);
         }

      }

      /**
       * Asks only when the stored time level is not synchronized and the pasted trees contain a
       * balance lead-over event. In every other case it returns true without a dialog.
       */
      private boolean confirmSynchronisation() {
         TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(this.timeLevelId);
         if(!timeLevel.isSynchronized() && this.containsBalanceLeadOver(this.nodes.toArray(new IdentifiableView[this.nodes.size()]))) {
            return BalanceLeadOverBETimeLevelSynchronizeValidation.askForSynchronisation(timeLevel, this.getUIContext());
         } else {
            return true;
         }
      }

      /**
       * Breadth-first search over the pasted trees that stops at the first balance lead-over
       * event. Items that are not TreeDataNodes are checked but not descended into.
       */
      private boolean containsBalanceLeadOver(IdentifiableView[] pastedObjects) {
         List toVisit = new ArrayList(Arrays.asList(pastedObjects));

         while(!toVisit.isEmpty()) {
            IdentifiableView node = (IdentifiableView)toVisit.remove(0);
            if(node instanceof TreeDataNode) {
               if(Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE")) {
                  return true;
               }

               toVisit.addAll(((TreeDataNode)node).getChildren());
            }
         }

         return false;
      }

      /**
       * Returns true only when the caller should try again, which happens after a confirmed
       * time-level synchronisation, possibly reached through a nested retry. Success and refusals
       * return false.
       */
      private boolean executeMove(boolean editInPlace, boolean acceptAutomaticExchangeRateAdjustments) {
         ObjectHolder didExecuteSynchronisation = new ObjectHolder(Boolean.valueOf(false));
         ServletRequestAbortController abortController = new ServletRequestAbortController(this.getUIContext());
         ServerAccessCall moveCall = () -> {
            return ((JournalServlet)ServletAccess.get(JournalServlet.class, abortController)).executeWritingMove(this.target.strip().getObjectID(), this.nodes, this.copy, editInPlace, acceptAutomaticExchangeRateAdjustments);
         };

         try {
            // Runs the abortable move behind a please-wait dialog. The servlet is fetched with the
            // same abort controller, so cancelling the dialog can abort the request.
            Data e = (Data)ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(this.getUIContext(), this.progressMessage(), moveCall, abortController);

            try {
               // A non-NIL result becomes a ServerAccessException, which the outer catch then
               // handles by error code like any server failure.
               if(!e.isNIL()) {
                  throw new ServerAccessException(e);
               }
            } catch (ServerAccessException resultException) {
               throw unwrap(resultException);
            }

            didExecuteSynchronisation.setObject(Boolean.valueOf(false));
            // After a successful move the clipboard content is replaced by its string form; a copy
            // leaves the clipboard untouched.
            if(!this.copy) {
               IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();

               try {
                  if(content != null) {
                     content.stringToClipboard();
                  }
               } catch (ServerAccessException clipboardException) {
                  throw unwrap(clipboardException);
               }
            }
         } catch (ServerAccessException moveException) {
            // The server asks for confirmation. Yes retries recursively with editInPlace false and
            // returns that attempt's result; No returns false.
            if(Util.equals("KEY_JournalCopyAskForChange", moveException.getErrorCode())) {
               boolean wasYesPressed = LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(), this.progressMessage(), this.confirmationMessage());

               try {
                  return wasYesPressed?this.executeMove(false, true):false;
               } catch (ServerAccessException exception) {
                  throw unwrap(exception);
               }
            }

            try {
               // The answer to the synchronisation question becomes the return value, so a
               // confirmation makes doExecute call executeMove again with false.
               if(Util.equals("KEY_JournalCopyAskForTimeLevelSynchronisation", moveException.getErrorCode())) {
                  didExecuteSynchronisation.setObject(Boolean.valueOf(this.confirmSynchronisation()));
                  return ((Boolean)didExecuteSynchronisation.getObject()).booleanValue();
               }
            } catch (ServerAccessException exception) {
               throw unwrap(exception);
            }

            // The server asks about exchange-rate adjustments. OK retries with both flags false,
            // and Cancel returns false.
            if(Util.equals("KEY_JournalCopyAskForAutoAdjustments", moveException.getErrorCode())) {
               boolean adjustmentsConfirmed = this.confirmExchangeRateAdjustments();

               try {
                  return adjustmentsConfirmed?this.executeMove(false, false):false;
               } catch (ServerAccessException exception) {
                  throw unwrap(exception);
               }
            }

            // Any other error code is only shown, and the paste ends without a retry.
            ServerAccessUIUtil.showErrorMessage(this.getUIContext(), moveException);
            didExecuteSynchronisation.setObject(Boolean.valueOf(false));
         }

         return ((Boolean)didExecuteSynchronisation.getObject()).booleanValue();
      }

      @NotNull
      private Data progressMessage() {
         if(this.copy) {
            return this.nodes.size() == 1?(Data)UIText.textDE("Das Element \'%1\' wird kopiert...").param("%1", this.nodes.get(0).toData()).build():(Data)UIText.textDE("Die gewählten %1 Elemente werden kopiert...").param("%1", this.nodes.size()).build();
         } else {
            return this.nodes.size() == 1?(Data)UIText.textDE("Das Element \'%1\' wird verschoben...").param("%1", this.nodes.get(0).toData()).build():(Data)UIText.textDE("Die gewählten %1 Elemente werden verschoben...").param("%1", this.nodes.size()).build();
         }
      }

      @NotNull
      private Data confirmationMessage() {
         if(this.copy) {
            return this.nodes.size() == 1?(Data)UIText.textDE("Möchten Sie das Element \'%1\' wirklich hierher kopieren?").param("%1", this.nodes.get(0).toData()).build():(Data)UIText.textDE("Möchten Sie die gewählten %1 Elemente wirklich hierher kopieren?").param("%1", this.nodes.size()).build();
         } else {
            return this.nodes.size() == 1?(Data)UIText.textDE("Möchten Sie das Element \'%1\' wirklich hierher verschieben?").param("%1", this.nodes.get(0).toData()).build():(Data)UIText.textDE("Möchten Sie die gewählten %1 Elemente wirklich hierher verschieben?").param("%1", this.nodes.size()).build();
         }
      }

      /**
       * Builds a read-only document that explains the automatic rate adjustments and shows it in
       * an OK/Cancel dialog. Only the commit callback marks OK, so cancelling or closing the
       * dialog returns false.
       */
      private boolean confirmExchangeRateAdjustments() {
         MediaDocument currencyInfoDocument = new MediaDocument();
         currencyInfoDocument.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Die in der Quelle hinterlegten Wechselkurstabellen stimmen nicht für alle kopierten Belege mit denen des Ziels überein!")));
         currencyInfoDocument.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Folgende Anpassungen werden automatisch durchgeführt:")));
         ListBlock list = new ListBlock(false);
         list.addBullet(new ListBulletBlock(UIText.DE("Alle historischen Kursfixierungen, die aufgrund fehlender Wechselkurstabellen im Ziel nicht abgebildet werden können, werden beim Kopieren entfernt.")));
         // The shown rate is built from the locale's decimal separator, giving "1,0" with a comma
         // separator and "1.0" with a dot.
         list.addBullet(new ListBulletBlock((UIText)UIText.textDE("Für die im Ziel vorhandenen Währungstabellen, die in der Quelle nicht hinterlegt sind, wird im Ziel eine Währungsumrechnung zum Kurs von %1 festgelegt.").param("%1", (Data)Text.valueOf(String.format("1%s0", new Object[]{Character.valueOf(UILocaleManager.getInstance().getUINumberFormat().getDecimalSeperator())}))).build()));
         currencyInfoDocument.addBlock(list);
         currencyInfoDocument.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Möchten Sie fortfahren?")));
         SimpleMediaDocumentSource source = new SimpleMediaDocumentSource(currencyInfoDocument);
         LNPanel contentPanel = new LNPanel();
         EmbeddedHTMLEditor htmlEditor = new EmbeddedHTMLEditor(this.getUIContext(), source, new ReadOnlyHTMLEditorConfig());
         FormLayout formLayout = FormLayout.createDefault(contentPanel);
         formLayout.add(0, 0, htmlEditor, FormLayout.BOTH_FILL);
         formLayout.addColumnToFillIfSpaceAvailable(0);
         formLayout.addRowToFillIfSpaceAvailable(0);
         // Set to true only by the commit callback and read right after show() returns.
         ObjectHolder wasOkPressed = new ObjectHolder(Boolean.valueOf(false));
         ((OKCancelDialogBuilder)((OKCancelDialogBuilder)((OKCancelDialogBuilder)((OKCancelDialogBuilder)OKCancelDialogBuilder.forOKCancel(this.getUIContext()).title(this.progressMessage())).owner(this.getUIContext().getXWindow())).content(contentPanel)).okayButtonText((Data)UIText.DE("OK")).cancelButtonText((Data)UIText.DE("Abbrechen")).onCommit((r) -> {
            wasOkPressed.setObject(Boolean.valueOf(true));
            // The flag is set before the commit continuation runs.
            r.run();
         })).okayButtonUsable(true).cancelButtonUsable(true).create().show();
         return ((Boolean)wasOkPressed.getObject()).booleanValue();
      }

      private static ServerAccessException unwrap(ServerAccessException exception) {
         return exception;
      }
   }

   /**
    * Final close of the given business events. The label and the warning text switch between one
    * booking and a count.
    */
   private static class CloseBusinessEventsAction extends ClientUserAction {
      private List<? extends IdentifiableView> nodes;

      CloseBusinessEventsAction(UIContext uiContext, List<? extends IdentifiableView> nodes) {
         super(uiContext, (Data)UIText.iif(nodes.size() == 1).thenDE("Buchung endgültig abschließen").otherwise("%1 Buchungen endgültig abschließen").param("%1", nodes.size()).build(), Symbol.LOCKED_16);
         this.nodes = nodes;
      }

      protected void doExecute(ActionEvent evt) {
         UITextBlock dialogMessage;
         if(this.nodes.size() == 1) {
            dialogMessage = UITextBlock.DE("Wenn Sie die Buchung endgültig abschließen, kann diese in Zukunft nicht mehr geändert oder gelöscht werden.\nSind Sie sicher, dass Sie die Buchung endgültig abschließen möchten?");
         } else {
            dialogMessage = (UITextBlock)UITextBlock.textDE("Wenn Sie die %1 ausgewählten Buchungen endgültig abschließen, können diese in Zukunft nicht mehr geändert oder gelöscht werden.\nSind Sie sicher, dass Sie die %1 ausgewählten Buchungen endgültig abschließen möchten?").param("%1", this.nodes.size()).build();
         }

         // Nothing is sent unless the user confirms. A server failure is shown as a message rather
         // than propagated.
         boolean wasYesPressed = LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(), (Data)UIText.DE("Buchungen endgültig abschließen"), (Data)dialogMessage);

         try {
            if(wasYesPressed) {
               ArrayList strippedNodes = new ArrayList(this.nodes.size());
               // Every view is stripped before it is sent, and the close is requested for all of
               // them in one call.
               strippedNodes.addAll(this.nodes.stream().map(IdentifiableView::strip).collect(Collectors.toList()));

               try {
                  ((JournalServlet)ServletAccess.get(JournalServlet.class)).executeWritingCloseBusinessEvents(strippedNodes);
               } catch (ServerAccessException closeException) {
                  ServerAccessUIUtil.showErrorMessage(this.getUIContext(), closeException);
               }
            }

         } catch (ServerAccessException exception) {
            throw unwrap(exception);
         }
      }

      private static ServerAccessException unwrap(ServerAccessException exception) {
         return exception;
      }
   }

   /**
    * Asks the state servlet to revalidate the node's value listener behind a please-wait dialog;
    * errors are shown to the user.
    */
   private static class RecalculateBusinessEventAction extends ClientUserAction {
      private TreeDataNode node;

      RecalculateBusinessEventAction(UIContext uiContext, TreeDataNode node) {
         super(uiContext, (Data)UIText.DE("Geschäftsvorfall neu berechnen"), Symbol.REFRESH_16);
         this.node = node;
      }

      protected void doExecute(ActionEvent evt) {
         try {
            ServerAccessRunnable recalculation = () -> {
               ((StateServlet)ServletAccess.get(StateServlet.class)).updateRevalidateValueListener(this.node.getObjectID());
            };
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(this.getUIContext(), (Data)UIText.DE("Der Geschäftsvorfall wird neu berechnet..."), recalculation);
         } catch (ServerAccessException exception) {
            ServerAccessUIUtil.showErrorMessage(this.getUIContext(), exception);
         }

      }
   }

   /**
    * Prints in one of three modes. A one-node list requests a single-ID report, any other non-null
    * list requests a report for its positive IDs, and a null list uses the report data with the
    * journal key.
    */
   public static class PrintUserAction extends ClientUserAction {
      private List<? extends IdentifiableView> nodes;
      private JournalKey journalKey;
      private MyReportData reportData;

      public PrintUserAction(UIContext uiContext, List<? extends IdentifiableView> nodes) {
         super(uiContext, (Data)UIText.DE("Drucken"), Symbol.PRINT_16);
         this.nodes = nodes;
      }

      public PrintUserAction(UIContext uiContext, JournalKey journalKey, MyReportData reportData) {
         super(uiContext, (Data)UIText.DE("Drucken"), Symbol.PRINT_16);
         this.reportData = reportData;
         this.journalKey = journalKey;
      }

      protected void doExecute(ActionEvent evt) {
         try {
            ServerAccessCall call;
            // The single-node path does not filter by ID sign, unlike the set path. A non-null
            // empty list goes to the set path with an empty set.
            if(this.nodes != null && this.nodes.size() == 1) {
               long objectId = ((IdentifiableView)this.nodes.get(0)).getObjectID();
               call = () -> {
                  return ((ReportGeneratorServlet)ServletAccess.get(ReportGeneratorServlet.class)).readBusinessEventReport(objectId);
               };
            } else if(this.nodes != null) {
               Set ids = (Set)this.nodes.stream().filter((n) -> {
                  return n.getObjectID() > 0L;
               }).map(IdentifiableView::getObjectID).collect(Collectors.toSet());
               call = () -> {
                  return ((ReportGeneratorServlet)ServletAccess.get(ReportGeneratorServlet.class)).readBusinessEventReport(ids);
               };
            } else {
               call = () -> {
                  return ((ReportGeneratorServlet)ServletAccess.get(ReportGeneratorServlet.class)).readBusinessEventReport(this.reportData, this.journalKey);
               };
            }

            // The report is fetched directly on the calling thread, with no please-wait dialog.
            PrintDocument printDoc = (PrintDocument)call.call();
            printDoc.initialize(51);
            // A report with no pages shows an error and opens no print dialog.
            if(printDoc.getPageCount() == 0) {
               LNOptionPane.showErrorMessage(this.getUIContext().getXWindow(), (Data)UIText.DE("Drucken"), (Data)UIText.DE("Der Bericht enthält keine Buchungen!"));
               return;
            }

            PrintDocumentDialogCreator.showDialog(this.getUIContext(), LNPageFormat.DEFAULT_A4_LANDSCAPE_2, printDoc);
         } catch (ServerAccessException exception) {
            ServerAccessUIUtil.showErrorMessage(this.getUIContext(), exception);
         }

      }
   }

   /**
    * Extra paste check for historical-rate handlers, using the controller's tree model and
    * explorer context.
    */
   public class JournalPasteVerifier implements IdentifiableViewSelection.PasteVerifier {
      private static final String HISTORICAL_RATE_CLASS = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler";
      private static final String JOURNAL_FOLDER_CLASS = "com.calnolio.summa.database.model.businessevent.report.JournalFolder";

      public String getAllowedClassName() {
         return "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler";
      }

      /**
       * A missing clipboard fails. Only when the clipboard trees contain a historical-rate handler
       * must the financial area have active currency conversions and every node match the area. A
       * LoadDataException while reading panel data is logged as fatal and the check then passes.
       */
      public boolean isValidPasteTarget() {
         IdentifiableViewArrayClipboardContent vac = IdentifiableViewArrayClipboardContent.fromClipboard();

         try {
            if(vac == null) {
               return false;
            }
         } catch (LoadDataException exception) {
            throw unwrap(exception);
         }

         List objects = List.of(vac.getArray());
         if(this.containsCurrencyHandler(objects)) {
            FinancialAreaTreeDataNode area = BookingPopupController.this.treeViewModel.getFinancialArea();

            try {
               SarahAccessBridge bridge = (SarahAccessBridge)AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)SarahAccessBridge::getInstance);
               Map panelData = bridge.getPanelData(BookingPopupController.this.explorerContext, area);
               Set conversions = (Set)panelData.get("activeCurrencyConversionOIDs");

               try {
                  if(conversions.isEmpty()) {
                     return false;
                  }

                  try {
                     if(!TreeAreaMatcher.allNodesMatch(objects, area)) {
                        return false;
                     }
                  } catch (LoadDataException matchException) {
                     throw unwrap(matchException);
                  }
               } catch (LoadDataException checkException) {
                  throw unwrap(checkException);
               }
            } catch (LoadDataException loadException) {
               Logger.fatal((Data)Text.valueOf("Couldn't get PanelData!"), loadException);
            }
         }

         return true;
      }

      /**
       * Depth-first search through children that returns true at the first historical-rate
       * handler; an empty list gives false.
       */
      private <E extends IdentifiableView> boolean containsCurrencyHandler(List<E> objects) {
         Iterator iterator = objects.iterator();

         IdentifiableView st;
         do {
            if(!iterator.hasNext()) {
               return false;
            }

            st = (IdentifiableView)iterator.next();
            if("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler".equals(st.getDelegateClass())) {
               return true;
            }
         } while(!(st instanceof TreeDataNode) || !this.containsCurrencyHandler(((TreeDataNode)st).getChildren()));

         return true;
      }

      /**
       * True only when a historical-rate handler is placed onto a journal folder.
       */
      public boolean sourceAndTargetClassesMatchDefaults(TreeDataNode srcNode, TreeDataNode targetNode) {
         return srcNode.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler") && targetNode.getDelegateClass().equals("com.calnolio.summa.database.model.businessevent.report.JournalFolder");
      }

      private static LoadDataException unwrap(LoadDataException exception) {
         return exception;
      }
   }
}
