/*
 * Shows the business events registered in the section model's "container" in a two-column sheet
 * and, below it, state reports for the time level in the "timeLevel" property. Column 0 holds each
 * event's name, which works as a journal link when the event exists; column 1 holds a checkbox
 * that sets whether the cancellation is also done in the plan. initDPSection must run before
 * initUI and activate, because it sets sectionModel and panelContext and creates the report
 * panels. activate registers the listeners and refreshes everything; the listeners then route
 * "container" changes to rebuildRows and time-level changes to the labels, reports and title. The
 * cell formulas read the container live by row index, so sheet rows must stay in step with the
 * sorted list.
 */
package com.calnolio.summa.client.sections.journal.cancellationSync;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellController;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.client.sections.state.report.StateReportPanel;
import com.calnolio.summa.client.sections.state.report.StateReportPanelModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.container.businessevent.CancellationSyncBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.CancellationSyncBEDataContainer.RegisteredBE;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.UIManager;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel tab that handles the journal cancellation synchronization.
 */
public final class CancellationSyncBEDPSectionTab extends DPSectionTab implements DataModelListener {

    /**
     * Upper form; initUI stacks the header label, sheet, info label and refresh link in column 0,
     * rows 0 to 3.
     */
    private final FormPanel bookingsForm = new FormPanel(UIText.DE("Belege in der Ist-Datenebene"), true, this);
    /**
     * Its localeChanged override refreshes the reports and the title, so both follow locale
     * changes even though this tab's own localeChanged only updates the labels.
     */
    private final FormPanel statusPanel = new UsableFormPanel();
    private final Sheet sheet = new Sheet();
    private final SheetTable sheetTable = new SheetTable(sheet);
    private final MultiLineLabel headerLabel = new MultiLineLabel();
    private final MultiLineLabel infoLabel = new MultiLineLabel();
    /**
     * Runs the server-side refresh and rebook when clicked; updateLabels shows it only while the
     * time level is not synchronized, and shouldSetUsable inverts its usable state.
     */
    private final LNHyperlink refreshLink = new LNHyperlink(UIText.DE("Jetzt Liste aktualisieren und Stornierung im Plan durchführen"),
        UIText.DE("Aktualisiert die Liste der zu stornierenden Belege und führt die Stornierung im Plan durch."));
    
    /**
     * Stays null until initDPSection runs; findStateNode checks for that, while the other update
     * methods assume it is set.
     */
    private DPSectionModel sectionModel;
    private DetailPanelContext panelContext;

    /**
     * Visible only when neither state report has a node, so the status panel still has a row to
     * fill.
     */
    private final InnerFormPanel placeholderPanel = new InnerFormPanel();
    /**
     * The report models and panels need the panel context, so they are created in initDPSection
     * rather than here.
     */
    private StateReportPanelModel unsyncReportModel;
    private StateReportPanelModel openMonthsReportModel;
    private StateReportPanel unsyncReportPanel;
    private StateReportPanel openMonthsReportPanel;

    public CancellationSyncBEDPSectionTab() {
        super(UIText.DE("Belege in der Ist-Datenebene"), true);
    }

    /**
     * For refreshLink, returns the opposite of the requested state, so a request to make it
     * unusable (false) yields true; all other widgets keep the superclass decision.
     */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable_) {
        if (usable == refreshLink) {
            return !usable_;
        }
        return super.shouldSetUsable(usable, usable_);
    }

    @Override
    public void localeChanged() {
        // The labels contain the translated time level name and a formatted posting period, so
        // they must be rebuilt after the superclass switches locale.
        super.localeChanged();

        updateLabels();
    }
    
    @Override
    public void dataModelChanged(DataModelEvent event) {
        // Any change to the state data model can add or remove state nodes, so both report nodes
        // are looked up again.
        updateReports();
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        // Both fields are read by the listeners and update methods below, so they must be assigned
        // before activate runs.
        sectionModel = dpSection.getDPSectionModel();
        panelContext = dpSection.getDetailPanelContext();

        refreshLink.addActionListener((ActionEvent event) -> {
            // The explorer node is read when the link is clicked, so the servlet call works on the
            // node that was selected at that moment.
            final IdentifiableView currentExplorerNode = (IdentifiableView)panelContext.getCurrentExplorerNode();
            ServerAccessRunnable runnable = () ->
                ((TimeLevelServlet)ServletAccess.get(TimeLevelServlet.class)).executeWritingRefreshAndRebook(currentExplorerNode.getObjectID());
            // The servlet call runs behind a please-wait dialog; a ServerAccessException is
            // reported in an error message and is not passed on to the caller.
            try {
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(panelContext, UIText.DE("Die automatische Stornierung im ersten Planmonat wird durchgeführt..."), runnable);
            } catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(panelContext, ex);
            }
        });

        // Each report gets its own model and panel, so the unsynchronized report and the
        // open-months report can show different state nodes.
        unsyncReportModel = new StateReportPanelModel(panelContext);
        openMonthsReportModel = new StateReportPanelModel(panelContext);
        unsyncReportPanel = new StateReportPanel(unsyncReportModel, panelContext);
        openMonthsReportPanel = new StateReportPanel(openMonthsReportModel, panelContext);
        
        // Rows 0 to 2 hold the two reports and the placeholder; column 0 takes spare width and is
        // the one to shrink when space is short.
        statusPanel.add(0, 0, unsyncReportPanel, FormAlignment.HORIZONTAL_FILL);
        statusPanel.add(0, 1, openMonthsReportPanel, FormAlignment.HORIZONTAL_FILL);
        statusPanel.add(0, 2, placeholderPanel, FormAlignment.HORIZONTAL_FILL);
        statusPanel.addColToFillIfSpaceAvailable(0);
        statusPanel.setColToCrunchIfNecessary(0, 0);
    }

    @Override
    protected void activate() {
        // Every listener added here is removed in deactivate; adding without removing would give
        // duplicate callbacks after the tab is activated again.
        DataModelAccess.addDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), this);    
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("container", propertyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("timeLevel", propertyListener);        
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelListener);

        // rebuildRows comes first so the sheet matches the current container before the labels,
        // reports and title are refreshed from the time level.
        rebuildRows();
        updateLabels();
        updateReports();
        updateTitle();
    }

    @Override
    protected void deactivate() {
        // Mirrors activate exactly, using the same listener instances so the removals match the
        // earlier additions.
        DataModelAccess.removeDataModelListener(DataModelAccess.get(StateDataModelGenerator.class), this);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("container", propertyListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("timeLevel", propertyListener);
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelListener);
    }

    @Override
    protected void initUI() {
        bookingsForm.add(0, 0, headerLabel, FormAlignment.HORIZONTAL_FILL);
        bookingsForm.add(0, 1, sheetTable);
        bookingsForm.add(0, 2, infoLabel, FormAlignment.HORIZONTAL_FILL);
        bookingsForm.add(0, 3, refreshLink, FormAlignment.HORIZONTAL_FILL);
        bookingsForm.addColToFillIfSpaceAvailable(0);
        bookingsForm.setColToCrunchIfNecessary(0, 0);

        final FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, bookingsForm, FormAlignment.HORIZONTAL_FILL);
        // The status panel fills in both directions and row 1 takes the remaining height, so the
        // reports grow while the upper form keeps its preferred height.
        layout.add(0, 1, statusPanel, FormAlignment.BOTH_FILL);
        layout.addRowToFillIfSpaceAvailable(1);
        layout.addColumnToFillIfSpaceAvailable(0);
        
        // enable auto calculation of column width
        sheetTable.setAutoCalcPreferredColumnWidth(true);
    }

    /**
     * A change in the time-level data model can move the first month or change the synchronized
     * flag, so only the labels and the link visibility need updating.
     */
    private final DataModelListener timeLevelListener = (DataModelEvent event) -> updateLabels();

    /**
     * activate registers this listener only for "container" and "timeLevel", so any other property
     * name is treated as an impossible state and throws.
     */
    private final PropertyChangeListener propertyListener = (PropertyChangeEvent event) -> {
        if (Util.equals(event.getPropertyName(), "container")) {
            // The container holds the row list, so a new container needs a full sheet rebuild; a
            // time-level change leaves the rows alone.
            rebuildRows();
        } else if (Util.equals(event.getPropertyName(), "timeLevel")) {
            updateLabels();
            updateReports();
            updateTitle();
        } else {
            throw new IllegalStateException("snh: unknown property: " + event.getPropertyName());
        }
    };

    /**
     * The title combines the translated time level name with its month range, and it assumes the
     * "timeLevel" property is set and resolves to a time level.
     */
    private void updateTitle() {
        IdentifiableView timeLevelView = (IdentifiableView)sectionModel.get("timeLevel");
        TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(timeLevelView.getObjectID());
        NameData nameData = ModelLocaleManager.getInstance().translate(timeLevelView.getObjectID(), timeLevelView.getNameData(), UILocaleManager.getTranslationService());
        MonthRange monthRange = timeLevel.getTimeLevelMonthRange().toMonthRange();
        statusPanel.setTitle(UIText.textDE("Status der Plan-Datenebene: %1 (%2)").param("%1", nameData).param("%2", Text.safeValueOf(monthRange.toString())).build());
    }

    /**
     * Each report panel is shown only when its state node is found; a model is updated only when
     * its node exists, so a hidden panel keeps its previous node.
     */
    private void updateReports() {
        final IdentifiableStateTreeDataNode unsyncState, openMonthsState;
        
        unsyncState = findStateNode(StateType.TimeLevelUnsynchronized);
        openMonthsState = findStateNode(StateType.TimeLevelOpenMonths);
        
        if (unsyncState != null) {
            unsyncReportModel.setStateNode(StateType.TimeLevelUnsynchronized, unsyncState);
        }
        unsyncReportPanel.setVisible(unsyncState != null);
        
        if (openMonthsState != null) {
            openMonthsReportModel.setStateNode(StateType.TimeLevelOpenMonths, openMonthsState);
        }
        openMonthsReportPanel.setVisible(openMonthsState != null);
        
        // The placeholder appears exactly when both reports are hidden.
        placeholderPanel.setVisible(unsyncState == null && openMonthsState == null);
    }

    /**
     * Returns null before initDPSection has run or when the state data model has no folder for the
     * type; otherwise returns the folder's child for the current time level's object ID.
     */
    private IdentifiableStateTreeDataNode findStateNode(StateType type) {
        final IdentifiableView timeLevelView;
        final StateFolderTreeDataNode stateFolder;
        
        if (sectionModel == null) {
            return null;
        }
        timeLevelView = (IdentifiableView)sectionModel.get("timeLevel");
        stateFolder = ((MapDataModel<StateType,StateFolderTreeDataNode>)
                DataModelAccess.get(StateDataModelGenerator.class)).get(type);
        if (stateFolder == null) {
            return null;
        }
        return (IdentifiableStateTreeDataNode) stateFolder.getChildForObjectID(timeLevelView.getObjectID());
    }

    /**
     * Clears the sheet and recreates the label row and both columns; it is called only from
     * rebuildRows, which then adds one row per registered event.
     */
    private void buildColumns() {
        sheet.clear();

        ColumnLabels labels = sheet.addColumnLabels();

        Column column;

        column = sheet.addColumn();
        // Column 0 shows each event's name; its controller turns clicks on existing events into
        // journal navigation.
        column.setFormula(new RowNameFormula());
        column.setController(new JournalLinkController());

        column = sheet.addColumn();
        // Column 1 reads and writes the per-event cancellation flag through StornoCellFormula.
        column.setFormula(new StornoCellFormula());

        // One cloned format is shared by both header labels, so the factory constant itself is
        // never modified.
        LNCellFormat labelFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat();
        labels.getLabelCell(0).setValue(UIText.DE("Beleg"));
        labels.getLabelCell(0).setFormat(labelFormat);
        labels.getLabelCell(1).setValue(UIText.DE("Stornierung auch im Plan durchführen"));
        labels.getLabelCell(1).setFormat(labelFormat);

        sheet.fireSheetChanged();
    }

    private void updateLabels() {
        // The header names the first month of the time level's month range, converted to a posting
        // period from its year and month of year.
        final IdentifiableView timeLevelView = (IdentifiableView)sectionModel.get("timeLevel");
        final TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(timeLevelView.getObjectID());
        final Month month = timeLevel.getTimeLevelMonthRange().getFirstMonth();

        headerLabel.setText(
                UIText.textDE("Die folgenden Belege werden in der Ist-Datenebene im %1 (= erster Monat dieser Plan-Datenebene) automatisch storniert:").
                param("%1", PostingPeriod.valueOf(month.getYear(), month.getMonthOfYear())).
                build());

        final NameData nameData = ModelLocaleManager.getInstance().
                translate(timeLevel.getObjectID(), timeLevel.getNameData(), UILocaleManager.getTranslationService());
        infoLabel.setText(UIText.textDE("Sofern das entsprechende Kontrollkästchen selektiert ist, wird der Beleg im Rahmen der Synchronisation mit der Ist-Datenebene auch im ersten Monat der Plan-Datenebene '%1' automatisch storniert.").param("%1", nameData).build());
        // Once the time level is synchronized there is nothing left to refresh, so the link is
        // hidden.
        refreshLink.setVisible(!timeLevel.isSynchronized());
    }

    /**
     * Called on every cell read and write, so formulas always see the current container; a row
     * index is a position in this sorted list.
     */
    private List<CancellationSyncBEDataContainer.RegisteredBE> getRegisteredBEs() {
        CancellationSyncBEDataContainer container = (CancellationSyncBEDataContainer)sectionModel.get("container");
        return container.getSortedRegisteredBEs();
    }

    /**
     * Builds one row per registered event, in the same sorted order that the formulas use to map
     * row indexes back to events.
     */
    private void rebuildRows() {
        buildColumns();

        List<RegisteredBE> bes = getRegisteredBEs();

        for (RegisteredBE be : bes) {
            Row row = sheet.addRow();

            boolean existent = be.isExistent();

            // The format marks existing events as links; the name cell is never editable in either
            // case.
            row.getCell(0).setFormat(new ExistentCellFormat(existent));

            // second cell is always a checkbox
            LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
            LNCheckBox checkbox = new LNCheckBox();
            // Without an editor, a non-existent event still shows its checkbox through the
            // renderer, but the value cannot be changed.
            format.setCellEditor(existent ? checkbox : null);
            format.setCellRenderer(checkbox.getCellRenderer());
            row.getCell(1).setFormat(format);
        }

        sheet.fireSheetChanged();
    }

    /**
     * Wraps the event at the row's index in a BENameNode so the controller can later read its
     * object ID and existence from the cell value.
     */
    private class RowNameFormula implements CellFormula {

        public Object getValue(Cell cell) {
            RegisteredBE be = getRegisteredBEs().get(cell.getRowIndex());
            return new BENameNode(be.getOid(), be.getName(), be.getSymbol(), be.isExistent());
        }

        public boolean setValue(Cell cell, Object o) {
            // not modifiable
            return false;
        }
    }

    /**
     * Cell value for the name column; it shows the event's name and carries the object ID and
     * existence flag that JournalLinkController needs.
     */
    private static class BENameNode implements Translatable, FormatableNode {

        private final long oid;
        private final String name;
        private final Symbol symbol;
        private final boolean existent;

        public BENameNode(long oid, String name, @NotNull Symbol symbol, boolean existent) {
            this.oid = oid;
            this.name = name;
            this.symbol = symbol;
            this.existent = existent;
        }

        @Override
        @NotNull
        public Data toData() {
            return toData(BaseLocaleManager.getDataFormatContext());
        }

        @Override
        @NotNull
        public Data toData(@NotNull DataFormatContext dataFormatContext) {
            // The display text is the name alone, whatever the format context, so the symbol and
            // existence flag do not appear in the text.
            return Text.safeValueOf(name);
        }

        @Override
        public String toString() {
            // Renders through the display format context, so the sheet shows the same text that
            // toData produces.
            return DisplayDataFormatContextManager.toDisplayString(this::toData);
        }

        @Override
        public int getRowFormatID() {
            return Resources.FORMAT_CONTENT_BLACK;
        }

        public long getOID() {
            return oid;
        }

        public boolean isExistent() {
            return existent;
        }

        @Override
        @NotNull
        public Symbol getSymbol() {
            return symbol;
        }
    }

    /**
     * Binds column 1 to the stornoActivated flag of the event at the row's index.
     */
    private class StornoCellFormula implements CellFormula {

        public Object getValue(Cell cell) {
            RegisteredBE be = getRegisteredBEs().get(cell.getRowIndex());
            return be.isStornoActivated();
        }

        public boolean setValue(Cell cell, Object o) {
            // The checkbox editor supplies a Boolean; any other value type would fail this cast.
            boolean value = (Boolean)o;

            List<RegisteredBE> bes = getRegisteredBEs();
            RegisteredBE be = bes.get(cell.getRowIndex());
            // Returning false when the value is unchanged avoids a needless rebuild of the whole
            // sheet.
            if (be.isStornoActivated() == value) {
                return false; // nothing changed
            }
            // The event is changed in place inside the container that the section model holds.
            be.setStornoActivated(value);

            // fire a change of the complete container
            sectionModel.firePropertyChange("container");
            return true;
        }
    }

    /**
     * Existing events are drawn in bold with the hyperlink colour; other events keep the plain
     * left-aligned format. This format never supplies an editor.
     */
    private static class ExistentCellFormat extends LNCellFormat {

        private final boolean existent;

        private ExistentCellFormat(boolean existent) {
            super(LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
            this.existent = existent;
        }

        @Override
        public com.calnolio.lisa.util.LNFont getFont() {
            return existent ? LookAndFeel.FONT_STANDARD_BOLD : super.getFont();
        }

        @Override
        public Color getForeground() {
            return existent ? UIManager.getColor("Hyperlink.foreground") : super.getForeground();
        }

        @Override
        public LNCellEditor getCellEditor() {
            return null; // no cell editor
        }

    }

    /**
     * Makes the name cell of an existing event act as a link to that event's journal; every other
     * interaction is declined.
     */
    private class JournalLinkController implements CellController {

        public UserActionList getUserActionList(Cell cell, LNTableContext tableContext) {
            return null; // no user actions
        }

        public boolean isPreSelectionClickEnabled(Cell cell) {
            // Clicks are enabled only for existing events, which matches the link styling applied
            // by ExistentCellFormat.
            BENameNode value = (BENameNode)cell.getValue();
            return value.isExistent();
        }

        public boolean preSelectionClicked(Cell cell) {
            // a link cell was clicked: open the journal for this BE
            BENameNode value = (BENameNode)cell.getValue();
            // The journal opens in the actual time level, not the plan time level shown by this
            // tab, together with the section model's financial area and the event's object ID.
            FinancialAreaTreeDataNode fi = (FinancialAreaTreeDataNode)sectionModel.get("financialArea");
            TimeLevelTreeDataNode actualTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
            panelContext.navigateTo(new JournalNavigationPoint(fi.getObjectID(), actualTimeLevel.getObjectID(), new IdentifiableView(value.getOID())));
            return true;
        }

        public boolean preSelectionDoubleClicked(Cell cell) {
            return false;
        }

        public boolean postSelectionClicked(Cell cell) {
            return false;
        }

        public boolean postSelectionDoubleClicked(Cell cell) {
            return false;
        }

        public boolean spacePressed(Cell cell) {
            return false;
        }

        public void rowAppend(Cell cell) {
        }
    }

    /**
     * Form panel that gives hyperlinks the inverted usable state.
     */
    private final class UsableFormPanel extends FormPanel implements Usable.Callback {

        /**
         * Has no title and registers itself as the usable callback, so shouldSetUsable below
         * decides the usable state of this panel's widgets.
         */
        public UsableFormPanel() {
            super(Text.NIL, false);
            setUsableCallback(this);
        }

        /**
         * New locale, update the reports and the title.
         */
        @Override
        public void localeChanged() {
            super.localeChanged();

            updateReports();
            updateTitle();
        }

        /** 
         * Hyperlinks get the inverted usable state, everything else the requested one.
         */
        public boolean shouldSetUsable(Usable usable, boolean isUsable) {
            if (usable instanceof LNHyperlink) {
                return !isUsable;
            }
            return isUsable;
        }
    }
}
