/*
 * Detail-panel section for editing the user's personal journal report: a booking-date range, a
 * search text, a search amount and a list of valuation levels, each switched on by its own
 * checkbox flag. Model loads the stored MyReportData from the user view config into keyed values.
 * On commit it normalises those values, saves a new MyReportData when it differs from the stored
 * one, and reloads the report for the current consolidatable element and time level. OverviewTab
 * binds the widgets to model keys, and its listener keeps the flags consistent. shouldSetUsable
 * keeps each input usable only while its flag is set.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDayRangeField;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.sections.AbstractOverviewDPSection;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.Nullable;

public class ReportDPSection extends AbstractOverviewDPSection implements Usable.Callback {
    /**
     * Model keys shared by the widgets, the listener and Model; the DO_ keys hold Boolean flags
     * that say whether a criterion is active, and the other keys hold the criterion values or the
     * description.
     */
    private static final String DESCRIPTION_KEY = "description";
    private static final String BOOKING_RANGE_KEY = "bookingRange";
    private static final String DO_SEARCH_RANGE_KEY = "doSearchRange";
    private static final String SEARCH_TEXT_KEY = "searchText";
    private static final String DO_SEARCH_TEXT_KEY = "doSearchText";
    private static final String SEARCH_VALUE_KEY = "searchValue";
    private static final String DO_SEARCH_VALUE_KEY = "doSearchValue";
    private static final String DO_SEARCH_VALUATION_LEVEL_KEY = "doSearchValuationLevel";
    private static final String VALUATION_LEVELS_KEY = "valuationLevels";
    private static final String DO_SEARCH_ALL_KEY = "doSearchAll";
    /**
     * Overview panel.
     */
    private final FormPanel formPanel = new FormPanel((Data) Text.NIL, false, this);

    private final PanelStringField searchTextPanel = new PanelStringField();

    private final PanelDayRangeField bookingRangePanel = new PanelDayRangeField();

    private final PanelFormattedNumberField searchValuePanel = new PanelFormattedNumberField();

    /**
     * Each checkbox edits one DO_ flag; the listener and shouldSetUsable tie that flag to the
     * input field next to it in the same row.
     */
    private final PanelCheckBox bookingRangeCheckBox = new PanelCheckBox((Data) UIText.DE("Buchungsdatum liegt zwischen"));

    private final PanelCheckBox searchValueCheckBox = new PanelCheckBox((Data) UIText.DE("Zu suchender Betrag"));

    private final PanelCheckBox searchTextCheckBox = new PanelCheckBox((Data) UIText.DE("Zu suchender Text"));

    private final PanelCheckBox valuationLevelCheckBox = new PanelCheckBox((Data) UIText.DE("Bewertungsebenen mit Buchungen"));

    private final PanelCheckBox searchAllCheckBox = new PanelCheckBox((Data) UIText.DE("Sämtliche Buchungen des Journals"));

    /**
     * Edits the list stored under VALUATION_LEVELS_KEY; its list model is only created in
     * setupValuationLevelEditor.
     */
    private final ListEditor valuationLevelEditor = new ListEditor();

    public ReportDPSection() {
        super(true);
    }

    @Override
    public Data getTitle() {
        return (Data) UIText.DE("Mein Report");
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("ReportDPSection");
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean shouldBeUsable) {
        if (usable == bookingRangePanel) {
            return shouldBeUsable && ((Model) model).isSearchRangeEnabled();
        }
        if (usable == searchTextPanel) {
            return shouldBeUsable && ((Model) model).isSearchTextEnabled();
        }
        if (usable == searchValuePanel) {
            return shouldBeUsable && ((Model) model).isSearchValueEnabled();
        }
        if (usable == valuationLevelEditor) {
            return shouldBeUsable && ((Model) model).isSearchValuationLevelEnabled();
        }
        return shouldBeUsable;
    }

    @Override
    public Class getDPSectionModelClass() {
        return ReportDPSection.Model.class;
    }

    @Override
    protected DPSectionTab getOverviewTab() {
        return new OverviewTab();
    }

    @Override
    protected String getDescriptionKey() {
        return DESCRIPTION_KEY;
    }

    /**
     * Rows are edited with a valuation-level selection field configured as
     * VALUATION_LEVEL_WRITE_OR_NULL, so a row can hold an entry that is not an IdentifiableView;
     * doCommitChanges removes such entries and hasValuationLevelFilter ignores a lone one.
     */
    private void setupValuationLevelEditor() {
        ValuationLevelSelectionField valuationLevelSelField = new ValuationLevelSelectionField();
        valuationLevelSelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_WRITE_OR_NULL);
        LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        cellFormat.setCellEditor(valuationLevelSelField);
        valuationLevelEditor.setModel(new SimplePanelModelListEditorModel(model, VALUATION_LEVELS_KEY,
                (Data) UIText.DE("Bewertungsebenen"), cellFormat, new LNTableCellType("reportDPSValuationLevelName")));
    }


    /**
     * Runs from the first day of the first month to the last day of the last month of the journal
     * time level; for a level covering three months, the interval spans all three, from the first
     * of the first month to the end of the third.
     */
    private DateInterval getJournalTimeLevelInterval() {
        MonthRange monthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).getJournalTimeLevel());
        return DateInterval.valueOf(
                LisaTimeLegacyUtil.lisaMonthToDataMonth(monthRange.getFirstMonth()).getFirstDayOfMonth(),
                LisaTimeLegacyUtil.lisaMonthToDataMonth(monthRange.getLastMonth()).getLastDayOfMonth());
    }

    private final class OverviewTab extends DPSectionTab {
        /**
         * For each criterion flag change, this first sets the matching field's usability to flag
         * and panel usability combined, then recomputes DO_SEARCH_ALL_KEY as true only when none
         * of the four flags is on.
         */
        private PropertyChangeListener searchCriteriaListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(DO_SEARCH_RANGE_KEY))

                {
                    bookingRangePanel.setUsable(
                            ((Model) model).isSearchRangeEnabled() && formPanel.isUsable()
                    );
                    model.set(DO_SEARCH_ALL_KEY,
                            isSearchAll() ? true : false
                    );
                }
                else if (evt.getPropertyName().equals(DO_SEARCH_VALUE_KEY)){
                    searchValuePanel.setUsable(
                        ((Model) model).isSearchValueEnabled() && formPanel.isUsable()
                    );
                    model.set(DO_SEARCH_ALL_KEY,
                            isSearchAll() ? true : false
                    );
                }
                else if(evt.getPropertyName().equals(DO_SEARCH_TEXT_KEY)) {
                    searchTextPanel.setUsable(
                           ((Model) model).isSearchTextEnabled() && formPanel.isUsable()
                    );
                    model.set(DO_SEARCH_ALL_KEY,
                            isSearchAll() ? true : false
                    );
                }
                else if (evt.getPropertyName().equals(DO_SEARCH_VALUATION_LEVEL_KEY)) {
                   boolean usable = ((Model) model).isSearchValuationLevelEnabled() && formPanel.isUsable();
                   valuationLevelEditor.setUsable(usable);
                   model.set(DO_SEARCH_ALL_KEY,
                           isSearchAll() ? true : false
                   );
                }
                else if (evt.getPropertyName().equals(DO_SEARCH_ALL_KEY) && (Boolean) model.get(DO_SEARCH_ALL_KEY)){
                    model.set(DO_SEARCH_RANGE_KEY, false);
                    model.set(DO_SEARCH_VALUE_KEY, false);
                    model.set(DO_SEARCH_TEXT_KEY, false);
                    model.set(DO_SEARCH_VALUATION_LEVEL_KEY, false);
                }
            }
        };

        private OverviewTab() {
            super((Data) UIName.DE("Selektionskriterien"));
        }

        /**
         * Binds every widget to its key and registers the single listener for all five flags; the
         * day-range field also gets the time-level interval as its selectable range.
         * setupValuationLevelEditor needs model, so it runs here.
         */
        @Override
        protected void initDPSection(DPSection detailPanel) {
            searchTextPanel.setModelAndKey(model, SEARCH_TEXT_KEY);
            searchValuePanel.setModelAndKey(model, SEARCH_VALUE_KEY);
            bookingRangeCheckBox.setModelAndKey(model, DO_SEARCH_RANGE_KEY);
            searchValueCheckBox.setModelAndKey(model, DO_SEARCH_VALUE_KEY);
            searchTextCheckBox.setModelAndKey(model, DO_SEARCH_TEXT_KEY);
            valuationLevelCheckBox.setModelAndKey(model, DO_SEARCH_VALUATION_LEVEL_KEY);
            bookingRangePanel.setModelAndKey(model, BOOKING_RANGE_KEY, getJournalTimeLevelInterval());
            searchAllCheckBox.setModelAndKey(model, DO_SEARCH_ALL_KEY);

            model.getPropertyChangeFacade().addPropertyChangeListener(
                    DO_SEARCH_RANGE_KEY, searchCriteriaListener);
            model.getPropertyChangeFacade().addPropertyChangeListener(
                    DO_SEARCH_VALUE_KEY, searchCriteriaListener);
            model.getPropertyChangeFacade().addPropertyChangeListener(
                    DO_SEARCH_TEXT_KEY, searchCriteriaListener);
            model.getPropertyChangeFacade().addPropertyChangeListener(
                    DO_SEARCH_VALUATION_LEVEL_KEY, searchCriteriaListener);
            model.getPropertyChangeFacade().addPropertyChangeListener(
                    DO_SEARCH_ALL_KEY, searchCriteriaListener);

            setupValuationLevelEditor();
        }

        /**
         * Resets the selectable range each time the tab is shown, because the journal time level
         * in the view config can change after initDPSection has run.
         */
        @Override
        public void activate() {
            bookingRangePanel.activate();
            bookingRangePanel.setSelectableRange(getJournalTimeLevelInterval());
        }

        @Override
        public void deactivate() {
            bookingRangePanel.deactivate();
        }

        /**
         * Builds a two-column grid with each checkbox on the left and its input on the right in
         * rows 0 to 3; the valuation-level list sits in its own inner panel so that row 3 can
         * shrink to 20. Row 4 holds only the all-bookings checkbox.
         */
        @Override
        protected void initUI() {
            InnerFormPanel valuationLevelPanel = new InnerFormPanel();
            FormLayout listLayout = FormLayout.createEmbeddedDefault(valuationLevelPanel);
            listLayout.add(0, 0, valuationLevelEditor);
            listLayout.addColumnToFillIfSpaceAvailable(0);
            listLayout.setColumnToCrunchIfNecessary(0, 0);

            valuationLevelCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 2));
            formPanel.setBorder(null);
            FormLayout formLayout = FormLayout.createEmbeddedDefault(formPanel);
            formLayout.add(0, 0, bookingRangeCheckBox, FormPanel.LABEL_WEST);
            formLayout.add(1, 0, bookingRangePanel);
            formLayout.add(0, 1, searchTextCheckBox, FormPanel.LABEL_WEST);
            formLayout.add(1, 1, searchTextPanel);
            formLayout.add(0, 2, searchValueCheckBox, FormPanel.LABEL_WEST);
            formLayout.add(1, 2, searchValuePanel);
            formLayout.add(0, 3, valuationLevelCheckBox, FormPanel.NORTHWEST);
            formLayout.add(1, 3, valuationLevelPanel);
            formLayout.add(0, 4, searchAllCheckBox, FormPanel.NORTHWEST);
            formLayout.setRowToCrunchIfNecessary(3, 20);

            FormLayout panelLayout = getContentPanelLayout();
            panelLayout.add(0, 0, formPanel, FormLayout.HORIZONTAL_FILL);
            panelLayout.setRowToCrunchIfNecessary(formPanel, 20);
        }

    }

    /**
     * True only when all four criterion flags are off; a flag that was never set counts as off.
     */
    private boolean isSearchAll() {
        return !((Model) model).isSearchValuationLevelEnabled() &&
                !((Model) model).isSearchRangeEnabled() &&
                !((Model) model).isSearchTextEnabled() &&
                !((Model) model).isSearchValueEnabled();
    }

    /**
     * Runs SarahAccessBridge.getInstance inside AccessController.doPrivileged, so the lookup is
     * checked against this code's own permissions rather than those of its callers.
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Keyed values behind the panel; the MyReportData stored in the user view config is the source
     * in loadData and the target in doCommitChanges.
     */
    public static class Model extends AbstractDPSectionModel {

        @Override
        public void activate() {
        }

        @Override
        public void deactivate() {
        }

        @Override
        public void loadData() throws LoadDataException {
            // A NIL stored booking range is shown as the whole current time level. The valuation
            // levels are copied into a new ArrayList, so editing the list does not modify the
            // stored one, and a null search value is shown as 0. The flags are then derived from
            // these values, and the changed marker is cleared so that loading does not count as an
            // edit.
            MyReportData reportData = getMyReportData2();

            try {
                this.set(DESCRIPTION_KEY, reportData.getDescription());
                this.set("name", UIName.DE("Mein Report").translateToName());
                this.set("oid", reportData.getUserOID());
                this.set("key_type", UIText.DE("Übersicht"));

                if (reportData.getBookingRange().isNIL()) {
                    this.set(BOOKING_RANGE_KEY, getDefaultBookingRange());
                }
                else {
                    this.set(BOOKING_RANGE_KEY, reportData.getBookingRange());
                }
                this.set(VALUATION_LEVELS_KEY, new ArrayList<>(reportData.getValuationLevels()));
                this.set(SEARCH_TEXT_KEY, reportData.getSearchText());
                FormattedNumber searchVal = reportData.getSearchValue() == null ? new FormattedNumber(0L, 2, true) : new FormattedNumber(reportData.getSearchValue().longValue(), 2, true);
                this.set(SEARCH_VALUE_KEY, searchVal);
                updateSearchFlags();
            }
            catch (LoadDataException e) {
                throw toLoadDataException(e);
            }

            this.propHasChanged().set(false);
        }

        @Override
        public void lockPanelData() throws LockingException {
            // NOP
        }

        @Override
        protected void doAbortChanges() {
            // NOP
        }

        @Override
        protected boolean doCommitChanges() {
            // Removes list entries that are not IdentifiableView and notes that the list must be
            // fired again afterwards so views drop them too.
            boolean shouldReloadTree = false;
            for (Iterator<?> it = ((List<?>) this.get(VALUATION_LEVELS_KEY)).iterator(); it.hasNext(); ) {
                Object node = it.next();
                if (node instanceof IdentifiableView) {
                    continue;
                }
                it.remove();
                shouldReloadTree = true;
            }
            // Each criterion whose flag is off is reset to its empty form (NIL range, null text,
            // null amount, empty list), so the saved report holds only the active criteria.
            if (!isSearchRangeEnabled()) {
                this.set(BOOKING_RANGE_KEY, DateInterval.NIL);
            }
            if (!isSearchTextEnabled()) {
                this.set(SEARCH_TEXT_KEY, null);
            }
            if (!isSearchValueEnabled()) {
                this.set(SEARCH_VALUE_KEY, new FormattedNumber(0L, 2, true));
                this.set(SEARCH_VALUE_KEY, null);
            }
            if (!isSearchValuationLevelEnabled()) {
                this.set(VALUATION_LEVELS_KEY, new ArrayList<ValuationLevelTreeDataNode>());
            }
            MediaDocument description = (MediaDocument) this.get(DESCRIPTION_KEY);
            DateInterval bookingRange = (DateInterval) this.get(BOOKING_RANGE_KEY);
            // An empty list has no valuation-level filter, so an empty list and a disabled filter
            // are both saved as an empty list.
            List valuationLevels = hasValuationLevelFilter() ? (List) this.get(VALUATION_LEVELS_KEY) : Collections.emptyList();
            String searchText = (String) this.get(SEARCH_TEXT_KEY);
            FormattedNumber formattedNumber = (FormattedNumber) this.get(SEARCH_VALUE_KEY);
            Long searchValue = formattedNumber == null ? null : formattedNumber.longValue();
            MyReportData reportData = new MyReportData(description, bookingRange, valuationLevels, searchText, searchValue, getSarahAccessBridge().getUser().getObjectID());

            // The report is saved only when it differs from the stored one, and only then is the
            // journal data model manager cleared.
            if (!reportData.equals(getMyReportData2())) {
                ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).setMyReportData(reportData);
                JournalDataModelManager.getInstance().clear();
            }
            ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();

            // The report is reloaded on every commit, changed or not, for the consolidatable
            // element and time level in the app-frame view config; the time level is first looked
            // up again by its OID.
            JournalKey journalKey = new JournalKey(
                    appFrameViewConfig.getJournalConsolidatable().getObjectID(),
                    DimensionAccess.getInstance().getTimeLevel(appFrameViewConfig.getJournalTimeLevel().getObjectID()).getObjectID());
            JournalDataModelManager.getInstance().loadReport(context, journalKey);

            if (shouldReloadTree) {
                // possible removal of valuation level(s)
                firePropertyChange(VALUATION_LEVELS_KEY);
            }
            // The flags are recomputed from the normalised values; for example, a checked text
            // criterion with empty text, or a range equal to the whole time level, ends up
            // unchecked.
            updateSearchFlags();
            return true;
        }

        @Override
        public DPSectionModel.DPSectionMode getDPSectionMode() {
            // Read-only as soon as any saved valuation level fails SummaPermissions' access check
            // with true as its second argument; an empty list gives write access.
            List<ValuationLevelTreeDataNode> valuationLevels = (List<ValuationLevelTreeDataNode>) getMyReportData2().getValuationLevels();
            for (ValuationLevelTreeDataNode valuationLevel : valuationLevels) {
                if (!SummaPermissions.isValuationLevelAccessPermissionGranted(valuationLevel, true)) {
                    return DPSectionModel.DPSectionMode.READ_ACCESS;
                }
            }
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        }

        /**
         * Derives every flag from the current values; DO_SEARCH_ALL_KEY becomes true only when
         * none of the four filters applies.
         */
        private void updateSearchFlags() {
            this.set(DO_SEARCH_RANGE_KEY, hasBookingRangeFilter() ? true : false);
            this.set(DO_SEARCH_TEXT_KEY, hasSearchTextFilter() ? true : false);
            this.set(DO_SEARCH_VALUE_KEY, hasSearchValueFilter() ? true : false);
            this.set(DO_SEARCH_VALUATION_LEVEL_KEY, hasValuationLevelFilter() ? true : false);
            this.set(DO_SEARCH_ALL_KEY, !hasBookingRangeFilter() &&
                    !hasSearchTextFilter() &&
                    !hasSearchValueFilter() &&
                    !hasValuationLevelFilter() ? true : false);
        }

        private MyReportData getMyReportData2() {
            return ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).getMyReportData();
        }

        private DateInterval getDefaultBookingRange() {
            MonthRange monthRange = DimensionAccess.getInstance().getTimeLevelMonthRange(((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).getJournalTimeLevel());
            return DateInterval.valueOf(
                    LisaTimeUtil.toDate(monthRange.getFirstDay()),
                    LisaTimeUtil.toDate(monthRange.getLastDay()));
        }

        /**
         * A range equal to the default, which is the current time level's first through last day,
         * counts as no filter, just like NIL.
         */
        private boolean hasBookingRangeFilter() {
            DateInterval bookingRange = (DateInterval) this.get(BOOKING_RANGE_KEY);
            return !bookingRange.isNIL() && !bookingRange.equals(getDefaultBookingRange());
        }

        private boolean hasSearchTextFilter() {
            return this.get(SEARCH_TEXT_KEY) != null && ((String) this.get(SEARCH_TEXT_KEY)).length() > 0;
        }

        /**
         * Reads the saved report rather than SEARCH_VALUE_KEY, so this flag follows the value
         * stored at the last commit; after a commit with the amount disabled, the stored value is
         * null and the flag is false.
         */
        private boolean hasSearchValueFilter() {
            return getMyReportData2().getSearchValue() != null;
        }

        private boolean hasValuationLevelFilter() {
            // Two or more entries always count as a filter, even if one of them is not an
            // IdentifiableView.
            List<?> valuationLevels = (List<?>) this.get(VALUATION_LEVELS_KEY);
            // a single entry only counts if it is a real valuation level
            return valuationLevels != null && !valuationLevels.isEmpty() && (valuationLevels.size() != 1 || valuationLevels.get(0) instanceof IdentifiableView);
        }

        /**
         * Each of the four flag getters treats an unset (null) flag as off, so they can be called
         * before loadData has run.
         */
        private boolean isSearchRangeEnabled() {
            Boolean searchRangeEnabled = (Boolean) this.get(DO_SEARCH_RANGE_KEY);
            return searchRangeEnabled != null && searchRangeEnabled;
        }

        private boolean isSearchTextEnabled() {
            Boolean searchTextEnabled = (Boolean) this.get(DO_SEARCH_TEXT_KEY);
            return searchTextEnabled != null && searchTextEnabled;
        }

        private boolean isSearchValueEnabled() {
            Boolean searchValueEnabled = (Boolean) this.get(DO_SEARCH_VALUE_KEY);
            return searchValueEnabled != null && searchValueEnabled;
        }

        private boolean isSearchValuationLevelEnabled() {
            Boolean searchValuationLevelEnabled = (Boolean) this.get(DO_SEARCH_VALUATION_LEVEL_KEY);
            return searchValuationLevelEnabled != null && searchValuationLevelEnabled;
        }

        private static LoadDataException toLoadDataException(LoadDataException cause) {
            return cause;
        }
    }
}
