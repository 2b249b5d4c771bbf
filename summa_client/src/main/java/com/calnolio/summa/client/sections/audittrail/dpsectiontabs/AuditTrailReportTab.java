/*
 * Shows an audit trail report in a detail panel tab, listing checkpoint entries and checkpoint
 * creation rows, and lets the user add, edit and delete checkpoints and open linked bookings or
 * currency conversions. The checkpoint list lives in the section model under "checkPoints". Each
 * change to it fires a property change that, while the tab is active, rebuilds the whole report
 * through refreshReport. initDPSection must run before activate, since it stores the section model
 * and wires the hyperlink handler and the decorated models into the viewer. Clicks and popup menus
 * on report cells go through the inner hyperlink handler, which either edits checkpoints or
 * resolves the linked object on the server.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.report.HyperlinkHandler;
import com.calnolio.lisa.report.SimpleTableHyperlinkPopupController;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.PrintService;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.currencyconversion.CurrencyConversionDPSection;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.sections.audittrail.AuditTrailPermissionManager;
import com.calnolio.summa.client.sections.audittrail.CreateOrEditCheckPointDialogCreator;
import com.calnolio.summa.shared.AuditTrailNavigationPoint;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointEntryContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointInfoContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;
import com.calnolio.summa.shared.container.businessevent.audittrail.CheckPointReportSupport;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.DateTime;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuditTrailReportTab extends DPSectionTab {

    /**
     * Orders entries newest first, so a later creation timestamp sorts before an earlier one (200
     * before 100). Equal timestamps fall back to the creating user's OID in ascending order, and
     * the same reference compares as 0.
     */
    private static final Comparator<AuditTrailCheckPointEntryContainer> entryComparator = (lhs, rhs) -> {
        if (lhs == rhs) return 0;

        long lhsTimeStamp = lhs.getCreateInfo().getTimeStamp();
        long rhsTimeStamp = rhs.getCreateInfo().getTimeStamp();
        long lhsUserOID = lhs.getCreateInfo().getUserOID();
        long rhsUserOID = rhs.getCreateInfo().getUserOID();

        if(lhsTimeStamp == rhsTimeStamp) {
            return Long.compare(lhsUserOID, rhsUserOID);
        }
        return (lhsTimeStamp < rhsTimeStamp) ? 1 : -1;
    };

    /**
     * Set in initDPSection; every method that reads checkpoints or fires changes depends on it
     * being set first.
     */
    private DPSectionModel sectionModel;

    private final LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
    private final LNHyperlink addCheckPointLink = new LNHyperlink(UIText.DE("Checkpoint hinzufügen"));
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
    /**
     * Wraps the viewer's own format and table models. initDPSection installs it back into the
     * viewer, so the comment column set in refreshReport affects rendering.
     */
    private final CheckPointTableDecorator reportModel = new CheckPointTableDecorator(reportViewer.getFormatModel(), reportViewer.getTableModel());
    private final DetailPanelContext<?> detailContext;
    private final AuditTrailReportHyperlinkHandler hyperlinkHandler;
    private final AuditTrailPermissionManager permissionManager;

    /**
     * One listener serves both controls and tells them apart by the event source.
     */
    private final ActionListener actionListener = e -> {
        if(e.getSource() == addCheckPointLink) {
            addCheckPoint();
        }
        else if(e.getSource() == printButton){
            printReport();
        }
    };

    /**
     * Rebuilds with the current usable state whenever the checkpoint list changes; it is
     * registered only between activate and deactivate.
     */
    private final PropertyChangeListener propertyListener = e -> refreshReport(isUsable());

    public AuditTrailReportTab (DetailPanelContext<?> detailContext, AuditTrailPermissionManager permissionManager) {
        super(UIText.DE("Audit Trail"));
        this.detailContext = detailContext;
        this.permissionManager = permissionManager;
        this.hyperlinkHandler = new AuditTrailReportHyperlinkHandler(permissionManager);
    }

    /**
     * The rebuild runs before super.setUsable because isUsable() still returns the old state here,
     * so the new value is passed explicitly; an unchanged state skips the rebuild. The add link is
     * shown only when the tab is usable and the permission manager allows adding checkpoints.
     */
    @Override
    public void setUsable(boolean usable) {
        if (usable != isUsable()) {
            refreshReport(usable);
        }

        super.setUsable(usable);

        addCheckPointLink.setVisible(usable && permissionManager.addCheckpointPermitted());

        printButton.setUsable(true); //always keep the print button usable
    }

    /**
     * The handler serves both as the click handler and as the popup controller. Replacing the
     * viewer's models with the decorator means every later setSimpleTable renders through it.
     */
    @Override
    protected void initDPSection(DPSection dpSection) {
        this.sectionModel = dpSection.getDPSectionModel();
        this.hyperlinkHandler.setContext(detailContext);
        reportViewer.setHyperlinkHandler(hyperlinkHandler);
        reportViewer.setHyperlinkPopupController(hyperlinkHandler);
        reportViewer.setFormatModel(reportModel);
        reportViewer.setTableModel(reportModel);
    }

    @Override
    protected void activate() {
        setShow(permissionManager.showCheckPointTab());
        // Only the "checkPoints" property is observed, so other model changes do not rebuild the
        // report.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("checkPoints", propertyListener);
        // The first build uses the current usable state. setUsable rebuilds the report whenever
        // that state changes.
        refreshReport(isUsable());
    }

    @Override
    protected void deactivate() {
        // Removes the listener added in activate, so an inactive tab stops rebuilding.
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("checkPoints", propertyListener);
    }

    @Override
    protected void initUI() {
        addCheckPointLink.addActionListener(actionListener);
        printButton.addActionListener(actionListener);
        // The print button and the add link share the top row. The report spans both columns of
        // the second row and, with column 1 and row 1 set to fill, takes the remaining space.
        getFormLayout().add(0, 0, printButton);
        getFormLayout().add(1, 0, addCheckPointLink);
        getFormLayout().add(0, 1, 2, 1, reportViewer, FormAlignment.BOTH_FILL);
        getFormLayout().addColumnToFillIfSpaceAvailable(1);
        getFormLayout().addRowToFillIfSpaceAvailable(1);
    }

    private List<AuditTrailCheckPointContainer> getCheckPoints(){
        // Returns the model's live list through an unchecked cast. Add, edit and delete change it
        // in place and then fire "checkPoints" themselves.
        return (List<AuditTrailCheckPointContainer>) sectionModel.get("checkPoints");
    }


    /**
     * Unless the dialog is canceled, appends a new checkpoint at the end of the list with the
     * dialog's name, comment and timestamp, the current user as creator, and a random UUID as its
     * ID.
     */
    private void addCheckPoint() {
        ResultMap resultMap = CreateOrEditCheckPointDialogCreator.showDialog(sectionModel.getContext(), permissionManager);
        if (resultMap.wasDialogCanceled()) {
            return;
        }
        String inputName = (String) resultMap.get(CreateOrEditCheckPointDialogCreator.Key.INPUT_NAME);
        String comment = (String) resultMap.get(CreateOrEditCheckPointDialogCreator.Key.COMMENT);
        DateTime dateTime = (DateTime) resultMap.get(CreateOrEditCheckPointDialogCreator.Key.TIMESTAMP);


        List<AuditTrailCheckPointContainer> checkPoints = getCheckPoints();
        // The dialog's DateTime is converted to UTC and then to a long timestamp, stored together
        // with the current user's name data and object ID.
        AuditTrailCheckPointInfoContainer checkPointsInfoContainer
                = new AuditTrailCheckPointInfoContainer((NameData)getSarahAccessBridge().getUser().getNameData(), getSarahAccessBridge().getUser().getObjectID(), TimeUtil.legacyUTCToLong(dateTime.toUTC()));
        checkPoints.add(new AuditTrailCheckPointContainer(Name.safeValueOf(inputName), comment, checkPointsInfoContainer, UUID.randomUUID().toString()));

        // Notifies propertyListener, which rebuilds the report if the tab is active.
        sectionModel.firePropertyChange("checkPoints");
    }

    /**
     * Returns without showing a dialog when no checkpoint has this ID. Changes go into the
     * container that is already in the list, so the report picks them up after the fired change.
     */
    private void editCheckPoint(String checkpointID) {
        AuditTrailCheckPointContainer checkPointContainer = findCheckPoint(checkpointID);
        if (checkPointContainer == null) {
            return;
        }
        ResultMap resultMap = CreateOrEditCheckPointDialogCreator.showDialog(detailContext, checkPointContainer, permissionManager);
        if (resultMap.wasDialogCanceled()) {
            return;
        }
        //the permission is checked again here before the changes are applied
        if(permissionManager.addCheckpointPermitted()) {

            String inputName = (String) resultMap.get(CreateOrEditCheckPointDialogCreator.Key.INPUT_NAME);
            String comment = (String) resultMap.get(CreateOrEditCheckPointDialogCreator.Key.COMMENT);
            checkPointContainer.setCheckPointName(Name.safeValueOf(inputName));
            checkPointContainer.setComment(comment);
            sectionModel.firePropertyChange("checkPoints");
        }
    }

    private void deleteCheckPoint(String checkpointID) {
        //the permission is checked again here before the checkpoint is removed
        if(permissionManager.addCheckpointPermitted()) {
            List<AuditTrailCheckPointContainer> checkPoints = getCheckPoints();
            AuditTrailCheckPointContainer checkPointContainer = findCheckPoint(checkpointID);
            if (checkPointContainer != null) {
                // Before removal, the deleted checkpoint's entries are merged into the checkpoint
                // just before it in the list, so they stay in the report under that checkpoint.
                // putAll lets entries with matching keys from the deleted checkpoint replace
                // existing ones.
                AuditTrailCheckPointContainer lastCheckPoint = checkPoints.get(checkPoints.indexOf(checkPointContainer) - 1);
                lastCheckPoint.getEntries().putAll(checkPointContainer.getEntries());
            }
            checkPoints.remove(checkPointContainer);
            sectionModel.firePropertyChange("checkPoints");
        }
    }

    /**
     * Scans the list in order, comparing IDs with equals, and returns the first match or null when
     * none matches.
     */
    private AuditTrailCheckPointContainer findCheckPoint(String checkpointID) {
        for(AuditTrailCheckPointContainer container : getCheckPoints()){
            if(container.getCheckPointID().equals(checkpointID)){
                return container;
            }
        }
        return null;
    }

    private void printReport() {
        // Previews the report through the viewer's print handler, with the detail panel's window
        // as parent.
        PrintService.showPrintPreviewDialog(detailContext.getXWindow(), detailContext, reportViewer.getPrintHandler());
    }

    /**
     * Builds a new report from scratch on every call; addSectionIsUsable is passed on to each
     * checkpoint creation row.
     */
    private void refreshReport(boolean addSectionIsUsable) {

        SimpleTableReport report = new SimpleTableReport();
        AuditTrailType type = (AuditTrailType) sectionModel.get("type");
        // The report support chosen by the model's "type" decides the columns and fills the rows;
        // whether FC2 is enabled can change the column headers.
        final CheckPointReportSupport support = CheckPointReportSupport.createReportSupport(type);
        boolean isFC2 = ConsolidatableElementClientUtil.isFC2Enabled();

        for(UIText s : (List<UIText>) (List) support.getColumnHeaderLabels(isFC2)) {
            report.addLeftColumn(s);
        }
        //fix the comment column as the last column
        reportModel.setCommentColumn(support.getColumnHeaderLabels(isFC2).size()-1);
        // Popup menus read their hyperlink from this same last column; five headers, for example,
        // give column index 4 for both.
        hyperlinkHandler.setContextColumn(support.getColumnHeaderLabels(isFC2).size()-1);
        //fill the report with all checkpoint entries and the checkpoint creation entries
        List<AuditTrailCheckPointContainer> list = getCheckPoints();
        // Starts after the last element, so the loop walks the checkpoints from last to first.
        ListIterator<AuditTrailCheckPointContainer> iterator = list.listIterator(list.size());

        boolean hasEntries = false;
        // Entry numbers run on across checkpoints instead of restarting for each one.
        int entryNumber = 0;
        while(iterator.hasPrevious()){
            AuditTrailCheckPointContainer checkPoint = iterator.previous();

            List<AuditTrailCheckPointEntryContainer> entries = new ArrayList<>(checkPoint.getEntries().values());
            entries.sort(entryComparator);

            for (AuditTrailCheckPointEntryContainer entry : entries) {
                support.fillEntryRow(report.addRow(), entry, ++entryNumber);
                hasEntries = true;
            }

            // nextIndex() equals the index of the checkpoint just returned, so every checkpoint
            // except the one at index 0 gets a creation row after its entries. For [A, B, C] the
            // rows are C's entries, C's creation row, B's entries, B's creation row, then A's
            // entries with no creation row.
            if(iterator.nextIndex()>0) {
                support.fillCheckpointCreationRow(report.addRow(), checkPoint, addSectionIsUsable);
                hasEntries = true;
            }
        }
        // Adds a single placeholder row when neither entries nor creation rows were written.
        if(!hasEntries) {
            support.fillNoEntryRow(report.addRow());
        }

        reportViewer.setSimpleTable(report);
    }


    private void showViewDialog(IdentifiableView view){
        // Opens the object in an 800 by 600 flying detail panel dialog, using a copy of the app
        // frame view config and a controller that picks the sections from the object's type.
        DetailPanelDialogCreator.Config config = new DetailPanelDialogCreator.Config.ConfigBuilder(detailContext.getUiContainer().getXWindow(),
            detailContext,
            (com.calnolio.lisa.application.viewconfig.AppFrameViewConfig) detailContext.getAppFrameViewConfig().createCopy(),
            new ViewDetailPanelController(),
            view,
            view.getNameData())
        .buildConfig();
        DetailPanelDialogCreator.showDialog(DialogBoundsConfig.Type.FlyingDetailPanel, config, detailContext, DetailPanelDialogCreator.DialogSizeConfig.withSize(800, 600));
    }

    private static SarahAccessBridge getSarahAccessBridge(){
        // Fetches the bridge inside AccessController.doPrivileged, so the lookup runs with this
        // code's own permissions.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Handles report cell clicks and builds the right-click menu. Both paths parse the reference
     * as an internal URL: checkpoint URLs lead to edit or delete, and other URLs are resolved to
     * an object on the server. context and contextColumn are set by initDPSection and
     * refreshReport, which must run before any link is handled.
     */
    private final class AuditTrailReportHyperlinkHandler implements HyperlinkHandler, SimpleTableHyperlinkPopupController {
        private DetailPanelContext<?> context;
        private int contextColumn;
        private final AuditTrailPermissionManager permissionManager;

        public AuditTrailReportHyperlinkHandler(AuditTrailPermissionManager permissionManager) {
            this.permissionManager = permissionManager;
        }

        public void setContextColumn(int column){
            this.contextColumn = column;
        }

        public void setContext(DetailPanelContext<?> context){
            this.context = context;
        }

        @Override
        public void fillUserActionList(UserActionList list, String[] hyperLinks) {
            // Only the hyperlink in the context column, the last report column, decides the menu.
            String refString = hyperLinks[contextColumn];
            InternalURL url = AuditTrailNavigationPoint.convertReferenceToInternalURL(refString);
            if (AuditTrailNavigationPoint.isCheckPointURL(url)) {
                // Edit and delete are offered only while the tab is usable. Edit is always added
                // because editCheckPoint checks the permission again before applying changes,
                // while delete is disabled without the permission.
                if(AuditTrailReportTab.this.isUsable()) {
                    list.add(new EditCheckPointAction(context, url.getString("checkPointID")));
                    DeleteCheckPointAction action = new DeleteCheckPointAction(context, url.getString("checkPointID"));
                    action.setEnabled(permissionManager.addCheckpointPermitted());
                    list.add(action);
                }
            } else {
                // Each popup costs a server round trip. Objects that are neither bookings nor
                // currency conversions add no action.
                final IdentifiableView view = resolveView(url);
                if (view instanceof BusinessEventTreeDataNode) {
                    list.add(new OpenViewAction(context, UIName.DE("Buchung anzeigen"), view));
                } else if (view instanceof CurrencyConversionTreeDataNode) {
                    list.add(new OpenViewAction(context, UIName.DE("Wechselkurs anzeigen"), view));
                }
            }
        }

        /**
         * Clicking a checkpoint link opens its edit dialog, and a booking or currency conversion
         * opens in a dialog. Anything else, including a null result from a failed lookup,
         * navigates to the reference instead.
         */
        @Override
        public void handleHyperlink(String refString) {
            final InternalURL url = AuditTrailNavigationPoint.convertReferenceToInternalURL(refString);
            if (AuditTrailNavigationPoint.isCheckPointURL(url)) {
                editCheckPoint(url.getString("checkPointID"));
            } else {
                final IdentifiableView resolvedView = resolveView(url);
                if(resolvedView instanceof BusinessEventTreeDataNode || resolvedView instanceof CurrencyConversionTreeDataNode) {
                    showViewDialog(resolvedView);
                }else {
                    navigateToReference(refString);
                }
            }
        }

        /**
         * Returns null for a null URL. On a server error it shows the error message and returns
         * null, which makes handleHyperlink fall back to navigateToReference.
         */
        @Nullable
        private IdentifiableView resolveView(InternalURL url) {
            if(url == null) return null;
            try {
                final MiscServlet miscServlet = ServletAccess.get(MiscServlet.class);
                return miscServlet.readIdentifiableView(url.getObjectID());
            } catch (ServerAccessException exception) {
                ServerAccessUIUtil.showErrorMessage(sectionModel.getContext(), exception);
            }
            return null;
        }

        private void navigateToReference(String refString) {
            // Loads the navigation point through the bridge and navigates the stored context to
            // it.
            NavigationPoint navigationPoint = getSarahAccessBridge().loadNavigationPoint(context, refString);
            context.navigateTo(navigationPoint);
        }
    }


    /**
     * Popup action bound to one checkpoint ID; it runs the same edit flow as clicking the link.
     */
    private final class EditCheckPointAction extends ClientUserAction {
        private final String checkPointId;

        protected EditCheckPointAction(UIContext uiContext, String checkPointId) {
            super(uiContext, UIText.DE("Checkpoint bearbeiten"), Symbol.EDIT_16);
            this.checkPointId = checkPointId;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            editCheckPoint(checkPointId);
        }
    }

    /**
     * Popup action bound to one checkpoint ID; deleteCheckPoint checks the permission again when
     * it runs.
     */
    private final class DeleteCheckPointAction extends ClientUserAction {
        private final String checkPointId;

        protected DeleteCheckPointAction(UIContext uiContext, String checkPointId) {
            super(uiContext, UIText.DE("Checkpoint löschen"), Symbol.DELETE_16);
            this.checkPointId = checkPointId;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            deleteCheckPoint(checkPointId);
        }
    }

    /**
     * Popup action that opens the given object in the view dialog, shown with a cascaded icon.
     */
    private final class OpenViewAction extends ClientUserAction {
        private final IdentifiableView view;

        protected OpenViewAction(UIContext uiContext, @NotNull Data<?> name, IdentifiableView view) {
            super(uiContext, name, Symbol.createCascadingSymbol(Symbol.ACCOUNT_SALDO_END_16, Symbol.SMALL_VIEW_16));
            this.view = view;
        }

        @Override
        protected void doExecute(ActionEvent e) {
            showViewDialog(view);
        }
    }

    /**
     * Picks the detail panel sections for the view dialog: booking nodes get the business event
     * sections for their delegate class, currency conversions get only
     * CurrencyConversionDPSection, and other objects get null. The section model is left
     * unconfigured.
     */
    private static class ViewDetailPanelController implements DetailPanelController {
        @Override
        public void configureDPSectionModel(DPSectionModel sectionModel, boolean readOnly) {}

        @Override
        public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object dataContext) {
            if(dataContext instanceof BusinessEventTreeDataNode) {
                return BookingUtil.getDPSectionClassesForBE(((TreeDataNode) dataContext).getDelegateClass());
            } else if (dataContext instanceof CurrencyConversionTreeDataNode) {
                return Collections.singletonList(CurrencyConversionDPSection.class);
            }
            return null;
        }
    }

}
