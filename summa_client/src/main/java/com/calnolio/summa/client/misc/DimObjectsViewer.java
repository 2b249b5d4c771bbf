/*
 * Provides a form panel that shows one list-editor row per analysis dimension, plus a link that
 * selects the whole time range and an optional help button. The constructor builds a
 * DimObjectsViewerListEditorModel from the given periods and dimension values, lays out the UI
 * around it, wires the listeners and then syncs the link's usable state. Dimension-key property
 * changes from the model drive two reactions: the link is refreshed when periods or time levels
 * change, and an enclosing dialog is re-packed on the event thread. getConfiguredDimensions reads
 * the first object of each row into a DimensionsContainer. The static helpers turn a Period into a
 * short label, naming whole quarters and years where the month range matches them.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.ShowHelpTopicUserAction;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.SwingXWindowService;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.Constants;
import com.calnolio.summa.shared.container.DimensionsContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.ui_data.geom.Size;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DimObjectsViewer extends InnerFormPanel {
    /**
     * Holds one panel model key per Dimension constant, filled once by the static block below; the
     * model listener uses it to ignore property events that are not about a dimension.
     */
    private static final List<String> panelModelKeys = new ArrayList<>(SummaKeys.Constants.Dimension.values().length);

    static {
        for (Constants.Dimension dim : Constants.Dimension.values()) {
            panelModelKeys.add(dim.getPanelModelkey());
        }
    }

    protected final LNHyperlink fullTimeHyperlink;
    protected final DimObjectsViewerListEditorModel listEditorModel;
    protected final UIContext uiContext;
    protected final HelpID helpID;

    /**
     * Stays null until setReferenceParentTreeDataNode is called; getConfiguredDimensions copies
     * whatever is stored here into each container it builds.
     */
    private TreeDataNode referenceParentTreeDataNode;

    /**
     * Liefert eine kondensierte Darstellung der Periode
     *
     * @param period Die Periode, für die die kondensierte Beschreibung gebaut werden soll
     * @return Kondensierte Beschreibung
     */
    public static String getCondensedDescription(Period period) {
        // A single-month period gives equal first and last months and yields just that month's
        // short name; any longer range is built as UIText and converted to a display string in the
        // current format context.
        final MonthRange monthRange = period.toMonthRange();
        final Month firstMonth = monthRange.getFirstMonth();
        final Month lastMonth = monthRange.getLastMonth();

        if (firstMonth.equals(lastMonth)) {
            return firstMonth.getShortName();
        }
        return DisplayDataFormatContextManager.toDisplayString(buildRangeText(firstMonth, lastMonth));
    }

    /**
     * Picks a label by the start and end month numbers. Only start months 1, 4, 7 and 10 combined
     * with end months 3, 6, 9 and 12 get quarter or year labels. yearsDiffer only tests whether
     * the years are unequal, not how far apart they are. Any other combination, for example start
     * month 2, falls through to "first short name bis last short name".
     */
    private static UIText buildRangeText(@NotNull Month firstMonth, @NotNull Month lastMonth) {
        final int firstMonthOfYear = firstMonth.getMonthOfYear();
        final int lastMonthOfYear = lastMonth.getMonthOfYear();
        final boolean yearsDiffer = (firstMonth.getYear() != lastMonth.getYear());

        // Testet, ob der Zeitraum vordefinierten Quartalen entspricht.
        if (firstMonthOfYear == 1) { // 1. Quartal
            // Start month 1 and end month 3 in the same year Y gives "Q1.Y". When the end falls in
            // a different year, both years are shown.
            if (lastMonthOfYear == 3) { // 1. Quartal
                return yearsDiffer
                        ? UIText.textDE("Q1.%1 bis Q1.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build()
                        : UIText.textDE("Q1.%1")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 6) { // 1. bis 2. Quartal
                // This branch and the other mixed-quarter branches below do not check yearsDiffer
                // and always print both years. Months 1 to 6 of year Y therefore give "Q1.Y bis
                // Q2.Y".
                return UIText.textDE("Q1.%1 bis Q2.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 9) { // 1. bis 3. Quartal
                return UIText.textDE("Q1.%1 bis Q3.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 12) { // Vollstaendige Jahre
                // A full year of months 1 to 12 within the same year Y gives just "Y" through a
                // global, untranslated text. Across years Y1 and Y2 it gives "Y1 bis Y2".
                return yearsDiffer
                        ? UIText.textDE("%1 bis %2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build()
                        : UIText.textGlobal("%1")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .build();
            }
        } else if (firstMonthOfYear == 4) { // 2. Quartal
            // The end month here comes before the start month within a year. This can only
            // describe a range running into a later year, for example months 4 of Y to 3 of Y+1,
            // shown as "Q2.Y bis Q1.Y+1".
            if (lastMonthOfYear == 3) { // 2. bis 1. Quartal
                return UIText.textDE("Q2.%1 bis Q1.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 6) { // 2. Quartal
                return yearsDiffer
                        ? UIText.textDE("Q2.%1 bis Q2.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build()
                        : UIText.textDE("Q2.%1")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 9) { // 2. bis 3. Quartal
                return UIText.textDE("Q2.%1 bis Q3.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 12) { // 2. bis 4. Quartal
                return UIText.textDE("Q2.%1 bis Q4.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            }
        } else if (firstMonthOfYear == 7) { // 3. Quartal
            if (lastMonthOfYear == 3) { // 3. bis 1 Quartal
                return UIText.textDE("Q3.%1 bis Q1.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 6) { // 3. bis 2 Quartal
                return UIText.textDE("Q3.%1 bis Q2.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 9) { // 3. Quartal
                return yearsDiffer
                        ? UIText.textDE("Q3.%1 bis Q3.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build()
                        : UIText.textDE("Q3.%1")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 12) { // 3. bis 4. Quartal
                return UIText.textDE("Q3.%1 bis Q4.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            }
        } else if (firstMonthOfYear == 10) { // 4. Quartal
            if (lastMonthOfYear == 3) { // 4. bis 1. Quartal
                return UIText.textDE("Q4.%1 bis Q1.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 6) { // 4. bis 2. Quartal
                return UIText.textDE("Q4.%1 bis Q2.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 9) { // 4. bis 3. Quartal
                return UIText.textDE("Q4.%1 bis Q3.%2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build();
            } else if (lastMonthOfYear == 12) { // 4. Quartal
                // Unlike the other quarter pairs, a Q4 start ending on month 12 of a different
                // year labels the end with the plain year, because the end spans a whole year. For
                // example, month 10 of Y1 to month 12 of Y2 gives "Q4.Y1 bis Y2".
                return yearsDiffer
                        ? UIText.textDE("Q4.%1 bis %2")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .param("%2", Text.valueOf(String.valueOf(lastMonth.getYear())))
                        .build()
                        : UIText.textDE("Q4.%1")
                        .param("%1", Text.valueOf(String.valueOf(firstMonth.getYear())))
                        .build();
            }
        }

        // Reached for any start/end pair not matched above. The month short names are passed as
        // Name parameters rather than Text, unlike the year numbers.
        return UIText.textDE("%1 bis %2")
                .param("%1", Name.valueOf(firstMonth.getShortName()))
                .param("%2", Name.valueOf(lastMonth.getShortName()))
                .build();
    }

    /**
     * The order matters. The list-editor model must exist before initUI hands it to the
     * ListEditor. Listeners are added after the UI exists. The final refresh sets the link's
     * initial usable state from the model. The link's visibility is fixed here from
     * includeFullTime, while its usable state changes later.
     */
    protected DimObjectsViewer(ClarkAppFrameViewConfig config,
                               boolean includeFullTime,
                               @Nullable List<Data<?>> initialPeriods,
                               boolean selectedPanelModelKeys,
                               Map<Constants.Dimension, List<Object>> dimValuesMap, long plOID, HelpID helpID, UIContext uiContext) {
        this.fullTimeHyperlink = new LNHyperlink(UIText.DE("Gesamter Zeitraum"));
        this.helpID = helpID;
        this.uiContext = uiContext;

        this.listEditorModel = new DimObjectsViewerListEditorModel(initialPeriods, includeFullTime, selectedPanelModelKeys, config, dimValuesMap, plOID);
        fullTimeHyperlink.setVisible(includeFullTime);

        // When the dimension map contains ValueHolders, initUI is told to place the full-time link
        // one position further along, after one empty filler panel. Otherwise it goes at position
        // 0.
        initUI(dimValuesMap.containsKey(Constants.Dimension.ValueHolders) ? 1 : 0);

        addListeners();

        refreshFullTimeState();
    }

    public DimObjectsViewerListEditorModel getListEditorModel() {
        return listEditorModel;
    }

    /**
     * Registers directly on the model, so the listener receives the same named property events
     * that this panel's own listener filters.
     */
    public void addPropertyListener(String propertyName, PropertyChangeListener listener) {
        listEditorModel.addPropertyChangeListener(propertyName, listener);
    }

    public void setReferenceParentTreeDataNode(TreeDataNode parentTreeDataNode) {
        this.referenceParentTreeDataNode = parentTreeDataNode;
    }

    /**
     * Builds a fresh container on each call from the model's current rows. Every row is read
     * through its first object only, so each column is expected to hold at least one object. That
     * object is cast to the type matching the row's dimension.
     */
    public DimensionsContainer getConfiguredDimensions() {
        DimensionsContainer dims = new DimensionsContainer();

        for (DimensionColumn dimColumn : listEditorModel.getUnmodifiableDimObjectsViewerRows()) {
            Object objectValue = dimColumn.getUnmodifiableObjects().get(0);

            SummaKeys.Constants.Dimension dimension = dimColumn.getDimension();
            // Runs once per row, so the reference parent is stored only when the model has at
            // least one row.
            dims.setReferenceParentTreeDataNode(referenceParentTreeDataNode);
            switch (dimension) {
                case ValueHolders:
                    dims.setValueHolderTreeDataNode((TreeDataNode) objectValue);
                    break;
                case Periods:
                    // Periods are not stored as objects but converted to their month range.
                    dims.setMonthRange(((Period) objectValue).toMonthRange());
                    break;
                case ValuationLevels:
                    dims.setValuationLevelTreeDataNode((ValuationLevelTreeDataNode) objectValue);
                    break;
                case TimeLevels:
                    dims.setTimeLevelTreeDataNode((TimeLevelTreeDataNode) objectValue);
                    break;
                case Consolidatables:
                    dims.setConsolidatableTreeDataNode((TreeDataNode) objectValue);
                    break;
                case DisplayCurrencies:
                    dims.setDisplayCurrencyTreeDataNode((DisplayCurrencyTreeDataNode) objectValue);
                    break;
                case TransactionCurrencies:
                    dims.setTransactionCurrencyTreeDataNode((TransactionCurrencyTreeDataNode) objectValue);
                    break;
                case TransactionTypes:
                    dims.setTransactionTypeTreeDataNode((TransactionTypeTreeDataNode) objectValue);
                    break;
                case LegalEntityPartner:
                    dims.setLegalEntityPartnerValueProviderTreeDataNode((LegalEntityPartnerValueProviderTreeDataNode) objectValue);
                    break;
                // Dimensions without a case here are skipped and leave the container unchanged.
                default:
                    break;
            }
        }

        // When the selected transaction currency node has object ID 1356, it is replaced with the
        // currency found from the consolidatable's default transaction currency OID. This step
        // runs after the loop so that both the currency and the consolidatable are already set,
        // and it casts the consolidatable to OrganisationElementTreeDataNode.
        if (dims.getTransactionCurrencyTreeDataNode().getObjectID() == 1356) {
            // resolve the consolidatable's default transaction currency and set it explicitly
            dims.setTransactionCurrencyTreeDataNode(
                    CurrencyClientUtil.findTransactionCurrency(((OrganisationElementTreeDataNode) dims.getConsolidatableTreeDataNode()).getDefaultTransactionCurrencyOID()));
        }

        return dims;
    }

    protected void addListeners() {
        // Clicking the link asks the model to select the full time range. The resulting property
        // events then reach the listener below, which disables the link again.
        fullTimeHyperlink.addActionListener(e -> listEditorModel.setFullTime());
        listEditorModel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                String propertyName = propertyChangeEvent.getPropertyName();
                // Keeps only events whose name is one of the dimension panel model keys collected
                // in the static block.
                if (!panelModelKeys.contains(propertyName)) {
                    return;
                }

                // Only period and time-level changes can alter whether full time is selected, so
                // only these refresh the link.
                if (propertyName.equals(Constants.Dimension.Periods.getPanelModelkey())
                        || propertyName.equals(Constants.Dimension.TimeLevels.getPanelModelkey())) {
                    refreshFullTimeState();
                }

                // Deferred to a later event-queue turn so that the window is measured after the
                // change has been applied. Only XDialog windows are resized, and other windows are
                // left alone.
                SwingUtilities.invokeLater(() -> {
                    final XWindow xWindow = getXWindow();
                    if (xWindow instanceof XDialog) {
                        // adjust window size
                        int screenHeight = SwingXWindowService.INSTANCE.getXScreenFactory().screenForXWindow(xWindow).getEffectiveBounds().height;
                        int windowY = xWindow.getLocation().y;

                        // The height limit is the space from the window's top edge to the bottom
                        // of the usable screen area, but never less than 500. For example, a
                        // screen height of 1080 with the window at y 700 gives 380, which is
                        // raised to 500.
                        int maxHeight = Math.max(500, screenHeight - windowY);

                        xWindow.pack(Size.valueOf(xWindow.getWidth(), maxHeight));
                    }
                });
            }
        });
    }

    /**
     * fullTimeCol is the position index of the full-time link inside the inner panel; the
     * positions before it are filled with empty panels. The outer layout places the list editor
     * first, the inner panel next and the help button last.
     */
    protected void initUI(int fullTimeCol) {
        // panel + All time link
        final InnerFormPanel innerPanel = new InnerFormPanel();
        final FormLayout innerLayout = FormLayout.createEmbeddedDefault(innerPanel);

        for (int i = 0; i < fullTimeCol; i++) {
            innerLayout.add(0, i, new InnerFormPanel());
        }
        innerLayout.add(0, fullTimeCol, fullTimeHyperlink);

        // list editor (Button etc.)
        final ListEditor listEditor = new ListEditor(listEditorModel);
        // Rows match the fixed set of dimensions, so adding, removing, moving and printing are all
        // turned off in the editor.
        listEditor.setAddAndRemoveAvailable(false);
        listEditor.setPrintAvailable(false);
        listEditor.setMoveAvailable(false);

        final FormLayout formLayout = FormLayout.createEmbeddedDefault(this);
        formLayout.add(0, 0, listEditor, FormAlignment.VERTICAL_FILL);
        formLayout.add(1, 0, innerPanel, FormAlignment.NORTHWEST);

        // The help button is only added when a help ID was given. Otherwise nothing is placed at
        // that position.
        if (helpID != null) {
            final ShowHelpTopicUserAction helpAction = new ShowHelpTopicUserAction(uiContext, helpID, false);
            helpAction.setTooltip(UIText.DE("Hilfe für dieses Element"));
            formLayout.add(2, 0, helpAction.createToolbarButton(), FormAlignment.NORTHEAST);
        }

        // The inner panel takes extra width and the list editor takes extra height. Column 0 may
        // be squeezed when space runs short; the meaning of the value 10 is left to FormLayout.
        formLayout.addColumnToFillIfSpaceAvailable(innerPanel);
        formLayout.addRowToFillIfSpaceAvailable(listEditor);
        formLayout.setColumnToCrunchIfNecessary(0, 10);
    }

    /**
     * While the model already has full time selected, the link is disabled so that it cannot
     * trigger the same selection again. Any other selection makes it usable.
     */
    private void refreshFullTimeState() {
        fullTimeHyperlink.setUsable(!listEditorModel.isFullTimeSelected());
    }
}
