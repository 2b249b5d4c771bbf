/*
 * Builds a detail-panel tab that shows a form's values as a table below a scrollable panel of form
 * editors, with an optional chart in the lower half of a split pane. initDPSection reads the
 * section model, view config and context from the section, then builds the toolbar, table, chart
 * binder and form binding in an order where each step needs the objects made before it. activate
 * and deactivate attach and detach the listeners, editors and chart while the tab is shown. One
 * inner listener receives section-model and split-pane property changes, table and form-context
 * selection changes, form change callbacks and toggle clicks. Chart visibility, divider position
 * and chart settings live in the view config's form chart config, and the UI is brought in line
 * with that config by syncChartVisibility.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.toolbar.ToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarPanel;
import com.calnolio.lisa.chart.LNChartModelEvent;
import com.calnolio.lisa.chart.LNChartModelListener;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.LNTableExcelExportTable;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.FormChangeListener;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.FinancialChartViewConfig;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartModel;
import com.calnolio.summa.client.widgets.financialchart.FinancialChartPanel;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxNewPeriodFormBlockData;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel tab showing the values of a form, with an optional chart.
 *
 */
class FormBETab extends DPSectionTab {

    /**
     * Holds the chart toggle in its main group; initToolBar also hands it to the button bar
     * handler.
     */
    private final ToolBar toolBar = new ToolBar();
    private final ToolBarPanel toolBarPanel = new ToolBarPanel(toolBar);
    /**
     * Top half of the split pane, holding the toolbar above the editors and table.
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Werte"), true, this);

    /**
     * Shows the form values; its selection is mirrored into the form context and back by the inner
     * listener.
     */
    private final LNTable table = new LNTable();

    private final FormBEFormPanel formBEPanel = new FormBEFormPanel();

    /**
     * Wraps the form editors; resizeFormScroll sets its preferred height from the editor
     * components.
     */
    private final LNScrollPane scrollPane = LNScrollPane.createWithBlankBackground(formBEPanel.getPanel());

    /**
     * Created in initTable, so it is null until initDPSection has run.
     */
    private FormBETableModel tableModel;
    /**
     * Top component is formPanel and bottom component is the chart; its divider position is stored
     * in the chart config.
     */
    private final TopDownSplitPane splitPane = new TopDownSplitPane();
    private final FinancialChartPanel chartPanel = new FinancialChartPanel(false);
    private final FormBEChartListener chartListener = new FormBEChartListener();
    private final LNToggleButton chartToggle = LNToggleButton.createToolbarToggleButton(
            Text.NIL, Symbol.VIEW_CHART_16, UIText.DE("Diagramm"));
    /**
     * True between a chartPanel.activate call and the next deactivate, so syncChartVisibility
     * calls each only on a transition.
     */
    private boolean chartActivated;

    private FinancialChartModel chartModel;
    private FormButtonBarHandler buttonBarHandler;
    /**
     * Built in initDPSection from the table, its model and selection model, and used as the chart
     * model's source.
     */
    private FormBETableChartModel tableController;
    /**
     * Receives the form context in bindForm; its listeners are added and removed with the tab's
     * activation.
     */
    private FormBEViewBinder chartSync;

    /**
     * Replaced by bindForm; the propertyChange handler compares against it by identity to decide
     * whether to rebind.
     */
    private FormData formData;
    private Form form;
    /**
     * Set by bindForm and reloaded from the section model by loadFormContext.
     */
    private FormViewContext formContext;
    private final FormBEListener listener = new FormBEListener();

    /**
     * The chart panel is activated only when this is true and the config says the chart is
     * visible.
     */
    private boolean active;
    /**
     * Last value given to setUsable; it starts false and is reapplied after every bind and context
     * load.
     */
    private boolean usable;

    /**
     * These three fields are taken from the section in initDPSection, which casts it to
     * AbstractBEDPSection.
     */
    private DPSectionModel sectionModel;
    private ClarkAppFrameViewConfig viewConfig;
    private DetailPanelContext detailContext;

    FormBETab() {
        super(UIName.DE("Werte"), true);
    }

    // -----------------------------------------------------------------------------------------------------------
    // public
    // -----------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void setUsable(final boolean usable) {
        // Propagates the state to the form and chart panels, recomputes toolbar buttons, and makes
        // the form context's edit mode follow usability.
        super.setUsable(usable);
        this.usable = usable;
        formPanel.setUsable(usable);
        chartPanel.setUsable(usable);
        updateButtons();
        if (null != formContext) {
            formContext.setEditMode(usable);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean shouldSetUsable(final Usable child, final boolean usable) {
        // The chart toggle is kept usable so the chart can be shown even when the tab is
        // read-only.
        if (child == chartToggle) {
            return true;
        }
        if (child instanceof Component) {
            
            // Components inside the editor panel or toolbar keep their own usable state instead of
            // taking the parent's.
            if (formBEPanel.getPanel().isAncestorOf((Component) child)
             || toolBarPanel.isAncestorOf((Component) child)) {
                return child.isUsable();
            }
        }
        return super.shouldSetUsable(child, usable);
    }

    /**
     * {@inheritDoc}
     */
    public void requestFocus() {
        // With a form bound, first selects the form's focus-request cell by its row and column
        // indices, then focuses the table.
        if (null != form) {
            final Cell cell = form.getFormSelectionController().getFocusRequestCell();
            table.getSelectionModel().setSelection(new LNTableSelection(cell.getRow().getIndex(),
                    cell.getColumn().getIndex()), true, true);
        }
        table.requestFocus();
    }

    /**
     * {@inheritDoc}
     */
    public ExcelExportObject getExcelExportObject(final @NotNull Data name) {
        // The export reads the table directly, so it contains what the table currently shows.
        return new LNTableExcelExportTable(table, name);
    }

    /**
     * Return the form FormContext.
     *
     * @return the FormContext.
     */
    public FormViewContext getFormContext() {
        return formContext;
    }
    
    public FormData getFormData() {
        return this.formData;
    }

    public FormViewContext getFormViewContext() {
        return this.formContext;
    }

    // -----------------------------------------------------------------------------------------------------------
    // protected
    // -----------------------------------------------------------------------------------------------------------

    @Override
    protected void initDPSection(final DPSection section) {
        // The casts require the section to be an AbstractBEDPSection; any other section type
        // throws ClassCastException here.
        sectionModel = ((AbstractBEDPSection) section).getModel();
        viewConfig = ((AbstractBEDPSection) section).getViewConfig();
        detailContext = ((AbstractBEDPSection) section).getContext();
        // Added before initChart sets the divider, so a reported move reaches the listener, which
        // writes back only when the position differs.
        splitPane.getPropertyChangeFacade().addPropertyChangeListener("dividerLocation", listener);
        chartPanel.setCloseButtonVisible(true);

        // The toolbar must exist first because bindForm passes the form to the button bar handler
        // created here.
        initToolBar();
        initTable();
        // Needs tableModel from initTable, and must exist before bindForm, which gives it the form
        // context.
        tableController = new FormBETableChartModel(table, tableModel, table.getSelectionModel());
        chartSync = new FormBEViewBinder(viewConfig, sectionModel);
        // Binds the form currently held by the section model under "formData".
        bindForm((FormData) sectionModel.get("formData"));
        // Runs after tableController exists because the chart model is built on it.
        initChart();
        // Reads back the form context that bindForm has just stored in the section model.
        loadFormContext();

        resizeFormScroll();

        // init is called only once, therefore we can register the section model listeners.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("formData", listener);
        // Registered only after the initial bind, so the section model writes done by bindForm
        // above reach no listener of this tab.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("KEY_FORM", listener);
    }

    @Override
    protected void activate() {
        // Set before syncChartVisibility so a chart marked visible in the config is activated.
        active = true;
        viewConfig.getPropertyChangeFacade().addPropertyChangeListener("formBEChartConfig",
                listener);
        // Value listening, button handling, editors and chart binding stay on only while the tab
        // is active.
        tableModel.registerValueListener();
        buttonBarHandler.activate();
        formBEPanel.activateEditors();
        chartSync.addListeners();
        chartToggle.setVisible(true);
        // Brings the toggle, chart activation, split pane and divider in line with the stored
        // config.
        syncChartVisibility();
    }

    @Override
    protected void deactivate() {
        // Cleared first so the following syncChartVisibility deactivates the chart panel if it was
        // active, while leaving the split pane's visibility to the config.
        active = false;
        viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                "formBEChartConfig", listener);
        tableModel.unregisterValueListener();
        buttonBarHandler.deactivate();
        formBEPanel.deactivateEditors();
        chartToggle.setVisible(false);
        chartSync.removeListeners();
        syncChartVisibility();
    }

    @Override
    protected void initUI() {
        // A click writes the toggle state into the config; the config event then drives
        // syncChartVisibility while the tab is active.
        chartToggle.addActionListener(listener);

        table.getSelectionModel().setSelectionPolicy(3);

        // Lays out the editor scroll pane in row 0, filling horizontally, and the table in row 1,
        // which takes any extra height.
        final LNPanel tablePanel = new InnerFormPanel(new BorderLayout());
        tablePanel.setOpaque(false);
        tablePanel.add(table, BorderLayout.CENTER);

        final InnerFormPanel tabContentPanel = new InnerFormPanel();
        final FormLayout tabContentPanelLayout = FormLayout.createEmbeddedDefault(tabContentPanel);
        tabContentPanelLayout.add(0, 0, scrollPane, FormAlignment.HORIZONTAL_FILL);
        tabContentPanelLayout.add(0, 1, tablePanel, FormAlignment.BOTH_FILL);
        tabContentPanelLayout.addRowToFillIfSpaceAvailable(1);
        tabContentPanelLayout.addColumnToFillIfSpaceAvailable(0);

        // The toolbar stays at the top; the tab content in row 1 takes the remaining space.
        formPanel.add(0, 0, toolBarPanel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, tabContentPanel, FormPanel.BOTH_FILL);
        formPanel.setMinimumSize(new Dimension(30, 30));
        formPanel.addRowToFillIfSpaceAvailable(1);
        formPanel.addColToFillIfSpaceAvailable(0);

        // With 30 px minimums on both sides, the divider can shrink either half to 30 px.
        chartPanel.setMinimumSize(new Dimension(30, 30));

        splitPane.setTopComponent(formPanel);
        splitPane.setBottomComponent(chartPanel);
        // The chart stays hidden until syncChartVisibility applies the stored config.
        splitPane.setBottomComponentVisible(false);

        // The split pane fills the tab's whole content area.
        final FormLayout contentPanelLayout = getContentPanelLayout();
        contentPanelLayout.add(0, 0, splitPane, FormPanel.BOTH_FILL);
        contentPanelLayout.addRowToFillIfSpaceAvailable(splitPane);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(splitPane);
    }

    // -----------------------------------------------------------------------------------------------------------
    // private
    // -----------------------------------------------------------------------------------------------------------

    /**
     * Create a form instance from form data.
     *
     * @param formData the form data.
     * @return a dynamically created instance of the form class.
     */
    @SuppressWarnings("unchecked")
    private Form createForm(final FormData formData) {
        // Instantiates by reflection the class named in the form data, passing the form data as
        // the argument; the class must be a Form or the cast fails.
        return (Form) ReflectionUtil.newInstanceForClassName(formData.getFormClassName(), formData);
    }

    private void loadFormContext() {
        // Takes the context stored in the section model, then reapplies usability so edit mode and
        // buttons match the current state.
        formContext = (FormViewContext) sectionModel.get("formContext");
        setUsable(usable);
    }

    private void applyChartVisibility() {
        // Only writes the toggle state into a new config value; the UI changes when the resulting
        // config event reaches syncChartVisibility.
        final FinancialChartViewConfig viewConfig = this.viewConfig.getFormChartConfig();
        this.viewConfig.setFormChartConfig(viewConfig.setChartVisible(chartToggle.isSelected()));
    }

    private void updateButtons() {
        // Without a form context, buttons are checked as not in design mode.
        final boolean isDesignMode = formContext != null && formContext.isDesignMode();
        buttonBarHandler.checkButtons(usable, isDesignMode);
    }

    /**
     * Each step runs only when the current state differs, so repeated calls with an unchanged
     * config change nothing.
     */
    private void syncChartVisibility() {
        final FinancialChartViewConfig viewConfig = this.viewConfig.getFormChartConfig();
        final boolean visible = viewConfig.isChartVisible();
        if (chartToggle.isSelected() != visible) {
            chartToggle.setSelected(visible);
        }
        // Example: chart visible but tab inactive gives false, so an activated chart is
        // deactivated while the bottom pane stays visible.
        final boolean active = visible && this.active;
        if (active && !chartActivated) {
            chartPanel.activate();
            chartActivated = true;
        } else if (!active && chartActivated) {
            chartPanel.deactivate();
            chartActivated = false;
        }
        if (splitPane.isBottomComponentVisible() != visible) {
            splitPane.setBottomComponentVisible(visible);
        }
        // Moves the divider only when it differs from the stored position, avoiding a redundant
        // move event.
        if (splitPane.getVerticalDividerLocation() != viewConfig.getChartDividerPosition()) {
            splitPane.setVerticalDividerLocation(viewConfig.getChartDividerPosition());
        }
    }

    private void initToolBar() {
        // The button bar handler gets the toolbar and a group keyed by the FormBEDPSection class.
        final ToolBarGroup rootGroup = new ToolBarGroup(FormBEDPSection.class);
        toolBar.newGroup("MAIN_GROUP").add(chartToggle);

        buttonBarHandler = new FormButtonBarHandler(toolBar, rootGroup);
    }

    private void resizeFormScroll() {

        // Deferred to a later UI event so the editor components already have their laid-out
        // heights.
        LNSwingUtilities.invokeLater(() -> {
            //determine number of dependent and tax period form blocks within the form data, at most 4
            final int numberOfDependentPeriodFormBlockData = Math.min(
                    //this cast is needed, count() returns a long
                    (int) IntStream.range(0, formData.getBlockCount()).filter(
                            idx -> formData.getBlock(idx) instanceof DependentPeriodFormBlockData ||
                                    formData.getBlock(idx) instanceof TaxNewPeriodFormBlockData
                    ).count(),
                    4
            );

            // The gap is scaled by the current UI scale context, so it changes with the font
            // scaling.
            final int gap = FormGap.DEFAULT_GAP.getPixels(uiScaleContext);
            // One row per counted block, each as tall as the tallest child plus one gap, minus the
            // trailing gap. Example: 3 blocks, tallest child 40 px, gap 5 px gives 3 * 45 - 5 =
            // 130 px. With no matching blocks the result is 0.
            final int preferredSrollPaneHeight = Math.max(0,
                numberOfDependentPeriodFormBlockData * Arrays.stream(formBEPanel.getPanel().getComponents())
                    .map(component -> component.getHeight() + gap)
                    .max(Comparator.naturalOrder()).orElse(0) - gap);

            // Keeps the current preferred width and changes only the height, then invalidates so
            // layout picks up the new size.
            scrollPane.setPreferredSize(new Dimension((int) scrollPane.getPreferredSize().getWidth(), preferredSrollPaneHeight));
            scrollPane.invalidate();
        });
    }

    private void initTable() {
        // One object serves as data, format and control model of the table.
        tableModel = new FormBETableModel(detailContext);
        table.setModel(tableModel);
        table.setFormatModel(tableModel);
        table.setControlModel(tableModel);
        // Table selection changes are forwarded to the form context by the inner listener.
        table.getSelectionModel().addSelectionListener(listener);
    }

    private void initChart() {
        // The chart takes its data from the table controller, so it follows the table's contents.
        chartModel = new FinancialChartModel(tableController);
        // Chart type, perspective, legend and divider position start from the stored config;
        // FormBEChartListener writes later changes back.
        final FinancialChartViewConfig viewConfig = this.viewConfig.getFormChartConfig();
        chartModel.setChartType(viewConfig.getChartType());
        chartModel.setUsePerspective(viewConfig.isUsePerspective());
        chartModel.setShowLegend(viewConfig.isShowLegend());
        chartModel.addChartModelListener(chartListener);
        chartPanel.setChartModel(chartModel);
        chartPanel.setDetailPanelContext(detailContext);
        splitPane.setVerticalDividerLocation(viewConfig.getChartDividerPosition());
    }

    private void bindForm(final FormData formData) {
        // Skipped on the first bind, when no form exists yet.
        if (null != form) {
            // If an old form is present, remove its listeners.
            form.removeFormChangeListener(listener);
            formContext.getPropertyChangeFacade().removePropertyChangeListener("isDesignMode", listener);
        }

        this.formData = formData;
        // A new Form is created from the data on every bind, and its context replaces the previous
        // one.
        this.form = createForm(this.formData);
        formContext = form.getFormContext();

        form.addFormChangeListener(listener);
        formContext.addSelectionListener(listener);
        formContext.getPropertyChangeFacade().addPropertyChangeListener("isDesignMode", listener);
        // The data time level comes from DimensionAccess; the view time level is looked up by the
        // object ID stored under "timeLevel".
        final TimeLevelTreeDataNode dataTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
        final TimeLevelTreeDataNode viewTimeLevel = DimensionAccess.getInstance().getTimeLevel(((IdentifiableView)sectionModel.get("timeLevel")).getObjectID());
        // The context starts with the current usable flag as edit mode and the table's current
        // selection.
        formContext.init(this.formData.getFormViewContextData(), detailContext, dataTimeLevel, usable, table.getSelectionModel().getSelection(), viewTimeLevel);

        chartSync.setFormViewContext(formContext);
        // Publishes the context and form in the section model for other readers.
        sectionModel.set("formContext", formContext);

        form.init((ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig());
        sectionModel.set("KEY_FORM", form);

        // The table model, button handler and editor panel must all receive the new form, or they
        // keep showing the old one.
        tableModel.bind(form, formContext);
        buttonBarHandler.setForm(form);
        formBEPanel.bindForm(form, formContext);

        tableController.setFormViewContext(formContext);
        // Reapplies usability so the new context gets the correct edit mode and the buttons are
        // rechecked.
        setUsable(usable);
    }

    @Override
    public void uiScaleContextChanged(final UIScaleContext uiScaleContext) {
        // Compared before super replaces the stored scale context; only a font scale change
        // triggers a resize.
        final boolean changeConfiguration = this.uiScaleContext.getFontSizeScaleFactor() != uiScaleContext.getFontSizeScaleFactor();
        super.uiScaleContextChanged(uiScaleContext);

        if (changeConfiguration) {
            resizeFormScroll();
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // private inner class
    // -----------------------------------------------------------------------------------------------------------

    private class FormBEListener implements ActionListener, PropertyChangeListener, FormChangeListener,
            LNTableSelectionListener, FormViewContext.SelectionListener {

        /**
         * Carries a selection set on the form context over to the table, ignoring null and the
         * case with no context.
         */
        public void selectionChanged(final LNTableSelection newSelection) {
            // Connect external setSelection to the internal LNTable selection model.
            if (null != newSelection && null != formContext) {
                table.getSelectionModel().setSelection(newSelection, false, false);
            }
        }

        public void selectionWillChange(final LNTableSelectionEvent event) throws SelectionVetoException {
            // Selection changes are never vetoed here.
        }

        /**
         * Forwards the table's new selection to the form context, which is skipped while no
         * context is bound.
         */
        public void selectionChanged(final LNTableSelectionEvent event) {
            if (null != formContext) {
                formContext.selectionChanged(event.getNewSelection());
            }
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Only the chart toggle is handled; other action sources are ignored.
            if (actionEvent.getSource().equals(chartToggle)) {
                applyChartVisibility();
            }
        }

        public void propertyChange(final PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("isDesignMode")) {
                // Design mode toggled.
                updateButtons();
            } else if (evt.getPropertyName().equals("formBEChartConfig")) {
                // Page level FormBE chart configuration changed.
                syncChartVisibility();
            } else if (evt.getPropertyName().equals("formData")) {
                // A different FormData instance was set on the section model. The view, therefore, must be rebound.
                final FormData formData = (FormData) sectionModel.get("formData");
                // Identity check: when the section model still holds the same FormData instance,
                // no rebind happens, so a re-fired event for unchanged data is cheap.
                if (FormBETab.this.formData != formData) {
                    bindForm(formData);
                    resizeFormScroll();
                }
            } else if (Util.equals(evt.getPropertyName(), "dividerLocation")) {
                // Persist the new divider position in the chart configuration.
                final FinancialChartViewConfig viewConfig = FormBETab.this.viewConfig.getFormChartConfig();
                // The position is persisted only when it differs from the stored one.
                final Integer value = (Integer) evt.getNewValue();
                if (value != viewConfig.getChartDividerPosition()) {
                    FormBETab.this.viewConfig.setFormChartConfig(viewConfig.setChartDividerPosition(value));
                }
            } else if (evt.getPropertyName().equals("KEY_FORM")) {
                // A form was set on the section model.
                loadFormContext();
            }
        }

        public void formDataChanged() {
            // Data and structure changes both re-fire "formData" on the section model, which
            // rebinds here only if the instance changed.
            sectionModel.firePropertyChange("formData");
        }

        public void formStructureChanged() {
            sectionModel.firePropertyChange("formData");
        }

        public void formButtonBarChanged() {
            // Same check as updateButtons, rerun when the form reports a changed button bar.
            buttonBarHandler.checkButtons(usable, formContext != null && formContext.isDesignMode());
        }

        @Override
        public void formPanelChanged() {
            // An editor panel change may change the editor heights, so the scroll pane height is
            // recomputed.
            resizeFormScroll();
        }
    }

    /**
     * {@link LNChartModelListener} to persist FormBE page level chart config.
     */
    private class FormBEChartListener implements LNChartModelListener {
        public void chartModelChanged(final LNChartModelEvent event) {
            // For event type 3, only the first differing setting among chart type, perspective and
            // legend is persisted per event.
            if (event.getEventType() == 3) {
                final FinancialChartViewConfig viewConfig = FormBETab.this.viewConfig.getFormChartConfig();
                if (chartModel.getChartType() != viewConfig.getChartType()) {
                    FormBETab.this.viewConfig.setFormChartConfig(viewConfig.setChartType(chartModel.getChartType()));
                } else if (chartModel.isUsePerspective() != viewConfig.isUsePerspective()) {
                    FormBETab.this.viewConfig.setFormChartConfig(viewConfig.setUsePerspective(chartModel.isUsePerspective()));
                } else if (chartModel.isShowLegend() != viewConfig.isShowLegend()) {
                    FormBETab.this.viewConfig.setFormChartConfig(viewConfig.setShowLegend(chartModel.isShowLegend()));
                }
            } else if (event.getEventType() == 7) {
                // The chart view was closed.
                chartToggle.setSelected(false);
                // Closing the chart clears the toggle and stores the chart as hidden, which then
                // hides the lower pane through the config event.
                applyChartVisibility();
            }
        }
    }
}
