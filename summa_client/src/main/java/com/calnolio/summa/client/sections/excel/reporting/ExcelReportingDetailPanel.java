/*
 * Detail form for an Excel report template node: it shows the node's type, name and file type,
 * then one editor row per placeholder of the template, plus links to generate the report and to
 * open a menu of template actions. bind stores the detail context and section model and builds the
 * layout. Every rebuild deactivates and discards the old editors, creates new ones from the
 * placeholder map in the section model, and activates them. Each editor reads its starting value
 * from the user's ExcelReportNodesUserConfig under the current node's object ID and the
 * placeholder key, and writes each new selection back there. Placeholders that the license hides
 * get a default stored without a row, and a listener on the placeholder map rebuilds the form when
 * the map changes, unless the section is in NO_ACCESS mode.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.beans.AbstractPropertyChangeModel;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.container.excel.ExcelReportNodesUserConfig;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Month;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Package-private and final; ReportTemplateMenuListener and the template actions read
 * moreOptionsLink, sectionModel, detailContext and getFileNameExtension straight from the panel
 * they hold.
 */
final class ExcelReportingDetailPanel extends FormPanel {
    
    /**
     * Bound to the section model in bind under "key_type" with "oid"; being a field, the same
     * label is placed again after every removeAll instead of being recreated.
     */
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    /**
     * Package-visible because ReportTemplateMenuListener compares the event source with it and
     * anchors its popup and the replace dialogs on it; activate shows it only when the section
     * model grants configure-constraint permission.
     */
    final LNHyperlink moreOptionsLink = new LNHyperlink(UIText.DE("Weitere Optionen"));

    /**
     * Both are set by bind and null before it; activate, deactivate, rebuildLayout and the editors
     * dereference them, so bind must run first. ReportTemplateMenuListener and the actions read
     * them directly.
     */
    ExcelReportingDPSectionModel sectionModel;
    DetailPanelContext detailContext;

    /**
     * Its text comes from the model's file name extension and is set in bind and again on every
     * activate.
     */
    private final LNLabel fileTypeLabel = LNLabel.createEmptyText();
    private final PanelLabel nameLabel = new PanelLabel();
    /**
     * Opens the execute dialog through generateReportListener; like the other labels it is reused
     * across rebuilds.
     */
    private final LNHyperlink generateReportLink = new LNHyperlink(UIText.DE("Bericht erzeugen"));

    /**
     * Instance field initializers, including both listeners and the placeholderEditors list, run
     * before this body, so addListeners finds them set even though some are declared further down.
     */
    ExcelReportingDetailPanel() {
        super(UIText.DE("Allgemein"), false);
        addListeners();
    }

    /**
     * Entry point of the panel: the cast makes an ExcelReportingDPSectionModel a precondition and
     * fails with ClassCastException otherwise. It ends in refresh, whose rebuild calls activate,
     * so after bind the map listener is registered and the editors are activated.
     */
    void bind(DPSectionModel sectionModel, DetailPanelContext detailPanelContext) {

        // Assigned before anything else, since the label bindings, getFileDescription and the
        // rebuild all read these two fields.
        this.detailContext = detailPanelContext;
        this.sectionModel = (ExcelReportingDPSectionModel) sectionModel;

        typeLabel.setModelAndKey(sectionModel, "key_type", "oid");
        fileTypeLabel.setText(getFileDescription());
        nameLabel.setModelAndKey(sectionModel, "name");

        refresh();
    }

    /**
     * Called at the end of every rebuild as well as from outside; each editor's activated flag
     * keeps a second call from activating its field twice.
     */
    void activate() {
        moreOptionsLink.setVisible(sectionModel.hasConfigureConstraintPermission());
        // Only changes to the placeholder map trigger a rebuild; deactivate removes this same
        // listener instance.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP", modelChangeListener);
        placeholderEditors.forEach(PlaceholderEditor::activate);
        // Recomputes the file type text from the model's current extension on each activation.
        fileTypeLabel.setText(getFileDescription());
    }

    /**
     * Counterpart of activate: removes the map listener and deactivates every editor of the
     * current layout; rebuildLayout calls it before discarding those editors.
     */
    void deactivate() {
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP", modelChangeListener);
        placeholderEditors.forEach(PlaceholderEditor::deactivate);
    }

    /**
     * The links are reused across rebuilds, so they are wired only once, here at construction.
     */
    private void addListeners() {
        generateReportLink.addActionListener(generateReportListener);
        moreOptionsLink.addActionListener(moreOptionsListener);
    }

    /**
     * Rebuilds the form from scratch: deactivate, drop the old editors and components, lay out the
     * fixed rows, the placeholder rows and the link row, then activate. The order matters: the old
     * editors must be deactivated while they are still in placeholderEditors, because after
     * clear() they could no longer be reached.
     */
    private void rebuildLayout() {
        deactivate();
        placeholderEditors.clear();
        // Removes all components, including the scroll pane of the previous build.
        removeAll();

        InnerFormPanel panel = new InnerFormPanel();
        FormLayout layout = FormLayout.createDefault(panel);

        // Next free grid row; the three fixed rows take 0 to 2, so placeholder rows start at 3.
        int row = 0;

        // Fixed rows: caption in column 0, value widget from column 1.
        layout.add(0, row, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        layout.add(1, row++, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);

        layout.add(0, row, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        layout.add(1, row++, 2, 1, nameLabel, FormPanel.HORIZONTAL_FILL);

        layout.add(0, row, LNLabel.createCaption(UIText.DE("Dateityp:")), FormPanel.LABEL_WEST);
        layout.add(1, row++, 2, 1, fileTypeLabel, FormPanel.HORIZONTAL_FILL);

        // Placeholder rows need the object ID, because every stored value is keyed by it; with no
        // map, or with a current node that is not an IdentifiableView, the form shows only the
        // fixed rows and the links.
        Object currentNode = detailContext.getCurrentExplorerNode();
        ExcelReportingPlaceholderMap map = getPlaceholderMap();
        if (map != null && currentNode instanceof IdentifiableView) {
            long oid = ((IdentifiableView) currentNode).getObjectID();
            row = addPlaceholderRows(map, oid, row, layout);
        }

        // The two links sit next to each other in an embedded grid so they share a single row of
        // the outer form.
        InnerFormPanel links = new InnerFormPanel();
        FormLayout linksLayout = FormLayout.createEmbeddedDefault(links);
        linksLayout.add(0, 0, generateReportLink);
        linksLayout.add(1, 0, moreOptionsLink);

        // Empty panels in columns 0 and 2 keep the link row aligned with the caption and value
        // columns above it.
        layout.add(0, row, new InnerFormPanel(), FormPanel.LABEL_WEST);
        layout.add(1, row, links, FormPanel.HORIZONTAL_FILL);
        layout.add(2, row, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);

        // Spare width goes to column 2, the column holding the empty filler panels.
        layout.addColumnToFillIfSpaceAvailable(2);

        // The inner form is wrapped in a scroll pane that fills the panel in both directions, so a
        // long list of placeholder rows can scroll.
        LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(panel);
        add(0, 0, scrollPane, FormLayout.BOTH_FILL);
        addColToFillIfSpaceAvailable(scrollPane);

        addRowToFillIfSpaceAvailable(scrollPane);

        enableToggling("GeneralConfigureReportPanel");

        // Re-registers the map listener and activates the editors just created; they start
        // inactive, so each gets exactly one doActivate here.
        activate();
    }

    /**
     * Adds one row per placeholder that passes the license check and has a description, and
     * returns the next free row. Example: starting at row 3 with three keys, the first unlicensed,
     * the second licensed with a Special constraint, the third licensed with a constraint that is
     * neither ChoosablePeriod nor Special: the first gets a default stored, the second a row at 3,
     * the third nothing, and 4 is returned.
     */
    private int addPlaceholderRows(ExcelReportingPlaceholderMap map, long oid, int row, FormLayout layout) {

        // Fetched once per rebuild; the cast requires the user view config to be a
        // ClarkUserViewConfig.
        final ExcelReportNodesUserConfig nodesUserConfig = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).getExcelReportNodesUserConfig();

        for (ExcelReportingPlaceholderKey key : map.getPlaceholders()) {
            ExcelReportingPlaceholderConstraint constraint = map.getConstraint(key);
            // The license is read for each key; only type 1 keys can turn out unavailable, see
            // isKeyAvailable.
            boolean keyAvailable = isKeyAvailable(getSarahAccessBridge().getLicense(), key);
            if (keyAvailable) {
                String constraintDescription = getConstraintDescription(constraint);
                // Without a description the key gets neither a row nor a stored default.
                if (constraintDescription != null) {
                    // createEditor throws for a key type it has no branch for, which aborts the
                    // whole rebuild.
                    PlaceholderEditor editor = createEditor(key, constraint);
                    layout.add(0, row, LNLabel.createCaption(Text.valueOf(constraintDescription + ":")), FormLayout.LABEL_WEST);
                    layout.add(1, row, editor.getComponent(), FormLayout.HORIZONTAL_FILL);
                    layout.add(2, row, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);
                    row++;
                    // Tracked so that activate and deactivate reach this editor.
                    placeholderEditors.add(editor);
                }
            } else {
                // A hidden key has no editor, so its value is written here directly; types without
                // a branch in initDefaultValue get nothing stored.
                initDefaultValue(nodesUserConfig, oid, key);
            }
        }
        return row;
    }

    /**
     * Rebuilds, then revalidates and repaints, since components were removed and added.
     */
    private void refresh() {

        rebuildLayout();

        revalidate();
        repaint();
    }

    /**
     * Registered for the map property in activate; rebuilds the form when the section model
     * publishes a new placeholder map.
     */
    private final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Events for any other property name are ignored.
            if (evt.getPropertyName().equals("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP")) {
                // In NO_ACCESS mode the change is ignored and the current layout stays as it is.
                if (sectionModel.getDPSectionMode() == DPSectionModel.DPSectionMode.NO_ACCESS) {
                    return;
                }
                refresh();
            }
        }
    };

    /**
     * Opens the ExecuteReportDialogCreator dialog for this panel when the generate link fires;
     * events from other sources are ignored.
     */
    private final ActionListener generateReportListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == generateReportLink) {
                ExecuteReportDialogCreator.showDialog(ExcelReportingDetailPanel.this, detailContext, sectionModel);
            }
        }
    };

    /**
     * Builds the template-actions popup; this panel is passed while still under construction,
     * which works because the listener's constructor only stores the reference.
     */
    private final ActionListener moreOptionsListener = new ReportTemplateMenuListener(this);

    /**
     * Returns null when the model holds no map, which makes rebuildLayout skip the placeholder
     * rows.
     */
    private ExcelReportingPlaceholderMap getPlaceholderMap() {
        return (ExcelReportingPlaceholderMap)
                sectionModel.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
    }

    /**
     * Only key type 1 depends on the license, being available when planning time levels are
     * enabled; every other type is always available.
     */
    private boolean isKeyAvailable(final @NotNull License license, ExcelReportingPlaceholderKey key) {

        switch (key.getType()) {
            case 1:
                return license.isPlanningTimeLevelsEnabled();
        }

        return true;
    }

    /**
     * Stores a default for a key that gets no editor: types 4, 2, 16, 12 and 17 each take a fixed
     * choice from DimensionAccess or CurrencyClientUtil, type 1 the first time level if one
     * exists, and types 5, 8 and any others store nothing.
     */
    private void initDefaultValue(ExcelReportNodesUserConfig nodesUserConfig, long oid, ExcelReportingPlaceholderKey key) {
        // The first entry of the consolidatable hierarchy is taken as it is, with no folder check
        // like the one in findDefaultNode.
        if (key.getType() == 4) {
            nodesUserConfig.putValue(oid, key,
                    DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getConsolidatableHierarchyIterator().next());
            return;
        }

        // The same valuation level ValuationLevelEditor falls back to when nothing usable is
        // stored.
        if (key.getType() == 2) {
            nodesUserConfig.putValue(oid, key, DimensionAccess.getInstance().getValuationLevelTreeDataModel().getDefaultDataImportValuationLevel());
            return;
        }

        // The same query partner LegalEntityPartnerEditor falls back to.
        if (key.getType() == 16) {
            nodesUserConfig.putValue(oid, key, DimensionAccess.getInstance().findQueryLegalEntityPartner());
            return;
        }

        // First display currency from an iterator called with false; the editor's fallback calls
        // it with true.
        if (key.getType() == 12) {
            nodesUserConfig.putValue(oid, key, CurrencyClientUtil.getDisplayCurrencyIterator(false).next());
            return;
        }

        // First transaction currency from an iterator called with (false, false); the editor's
        // fallback calls it with (true, true).
        if (key.getType() == 17) {
            nodesUserConfig.putValue(oid, key, CurrencyClientUtil.getTransactionCurrencyIterator(false, false).next());
            return;
        }

        // With no time levels nothing is stored for this key.
        if (key.getType() == 1) {
            Iterator<TimeLevelTreeDataNode> iter = (Iterator) DimensionAccess.getInstance().getTimeLevelDataModel().getTimeLevelIterator();
            if (iter.hasNext()) {
                nodesUserConfig.putValue(oid, key, iter.next());
            }
        }
    }
    /**
     * Maps key type to editor: 4 organisation element, 2 valuation level, 16 legal entity partner,
     * 12 display currency, 17 transaction currency, 1 time level, 5 and 8 period range; any other
     * type throws.
     */
    private PlaceholderEditor createEditor(ExcelReportingPlaceholderKey key,
                                           ExcelReportingPlaceholderConstraint constraint) {
        if (key.getType() == 4) {
            return new OrganisationElementEditor(key, constraint);
        }

        if (key.getType() == 2) {
            return new ValuationLevelEditor(key, constraint);
        }

        if (key.getType() == 16) {
            return new LegalEntityPartnerEditor(key, constraint);
        }

        if (key.getType() == 12) {
            return new DisplayCurrencyEditor(key, constraint);
        }

        if (key.getType() == 17) {
            return new TransactionCurrencyEditor(key, constraint);
        }

        if (key.getType() == 1) {
            // Hands over the full time level list; the editor filters it through the constraint's
            // object filter.
            return new TimeLevelEditor(key, constraint, DimensionAccess.getInstance().getTimeLevelList(false));
        }

        // Both types use PeriodRangeEditor, which casts the constraint to ChoosablePeriod, so
        // these keys need that constraint kind.
        if (key.getType() == 5 || key.getType() == 8) {
            return new PeriodRangeEditor(key, constraint);
        }

        throw new RuntimeException("Unknown key " + key);
    }

    /**
     * The result both captions the row and decides whether it appears: ChoosablePeriod and Special
     * constraints supply a description, every other constraint yields null and gets no row.
     */
    private String getConstraintDescription(ExcelReportingPlaceholderConstraint constraint) {
        if ((Object) constraint instanceof ExcelReportingPlaceholderConstraint.ChoosablePeriod) {
            return ((ExcelReportingPlaceholderConstraint.ChoosablePeriod) (Object) constraint).getDescription();
        }
        if (constraint instanceof ExcelReportingPlaceholderConstraint.Special) {
            return ((ExcelReportingPlaceholderConstraint.Special) constraint).getDescription();
        }
        return null;
    }

    /**
     * Fetches the SarahAccessBridge singleton inside AccessController.doPrivileged, so the lookup
     * runs with this code's own permissions rather than those of its callers. Static and
     * package-visible for the download action and the upload in ReportTemplateMenuListener, and
     * used here for the license.
     */
    static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
            public SarahAccessBridge run() {
                return SarahAccessBridge.getInstance();
            }
        });
    }

    /**
     * Prefixes a dot and asks PlatformUtil for the matching file type description; for example the
     * extension xlsx is looked up as .xlsx.
     */
    private UIText getFileDescription() {
        String fileEnding = "." + getFileNameExtension();
        return PlatformUtil.getInstance().getFileDescriptionFor(fileEnding);
    }

    /**
     * Read from the model property on each call; DownloadTemplateAction passes it to the download
     * service.
     */
    String getFileNameExtension() {
        return (String) sectionModel.get("fileNameExtensionOfExcelReport");
    }

    /**
     * Base of the row editors: holds the key and constraint, maps stored values to and from the
     * user config under the current node's object ID, and guards activation with a flag so the
     * subclass hooks run once per state change.
     */
    private abstract class PlaceholderEditor {
        ExcelReportingPlaceholderConstraint constraint;
        protected ExcelReportingPlaceholderKey key;
        /**
         * False at construction, so the first activate runs doActivate.
         */
        private boolean activated;

        private PlaceholderEditor(ExcelReportingPlaceholderKey key, ExcelReportingPlaceholderConstraint constraint) {
            this.activated = false;
            this.constraint = constraint;
            this.key = key;
        }

        /**
         * Returns the value stored for this key under the current node, or null when the current
         * node is not an IdentifiableView; subclasses cast the result and look the node up again
         * by object ID.
         */
        protected Object getDefaultValue() {
            Object node = detailContext.getCurrentExplorerNode();
            if (node instanceof IdentifiableView) {
                long oid = ((IdentifiableView) node).getObjectID();
                ExcelReportNodesUserConfig nodesUserConfig = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).getExcelReportNodesUserConfig();
                return nodesUserConfig.getValue(oid, key);
            }
            return null;
        }

        /**
         * The key parameter shadows the field and callers pass the field; when the current node is
         * not an IdentifiableView the value is dropped without notice.
         */
        protected void setValue(ExcelReportingPlaceholderKey key, Object value) {
            Object node = detailContext.getCurrentExplorerNode();
            if (node instanceof IdentifiableView) {
                long oid = ((IdentifiableView) node).getObjectID();
                ExcelReportNodesUserConfig nodesUserConfig = ((ClarkUserViewConfig) UIController.getInstance().getUserViewConfig()).getExcelReportNodesUserConfig();
                nodesUserConfig.putValue(oid, key, value);
            }
        }

        /**
         * Narrows what an editor offers: constraints other than Special accept everything; Special
         * types 20, 30, 40, 50 and 60 accept all, type 21 only plan time levels, and any other
         * type throws.
         */
        protected ExcelReportingObjectFilter getObjectFilter() {
            if (!(constraint instanceof ExcelReportingPlaceholderConstraint.Special)) {
                return ExcelReportingObjectFilter.ACCEPT_ALL_FILTER;
            }

            byte type = ((ExcelReportingPlaceholderConstraint.Special) constraint).getType();
            switch (type) {
                case 20:
                case 30:
                case 40:
                case 50:
                case 60:
                    return ExcelReportingObjectFilter.ACCEPT_ALL_FILTER;
                case 21:
                    return ExcelReportingObjectFilter.ACCEPT_PLAN_TIME_LEVELS_FILTER;
            }
            throw new RuntimeException("Unknown key type: " + type);
        }

        /**
         * Final so that every activation passes through the flag; a repeated call does nothing.
         */
        final void activate() {
            if (!activated) {
                doActivate();
                activated = true;
            }
        }

        /**
         * Mirrors activate: only an activated editor runs doDeactivate, and a repeated call does
         * nothing.
         */
        final void deactivate() {
            if (activated) {
                doDeactivate();
                activated = false;
            }
        }

        /**
         * Subclass hooks called by activate and deactivate; getComponent returns the widget placed
         * in column 1 of the editor's row.
         */
        abstract void doActivate();
        abstract void doDeactivate();
        abstract JComponent getComponent();
    }

    /**
     * Editors of the current layout in row order; emptied and refilled on each rebuild and walked
     * by activate and deactivate.
     */
    private final List<PlaceholderEditor> placeholderEditors = new ArrayList<>();

    /**
     * Editor for type 4 keys, built on an organisation element selection field.
     */
    private class OrganisationElementEditor extends PlaceholderEditor {

        private final OrganisationElementSelectionField selectionField;

        /**
         * Stores the last node of each non-empty selection; an empty selection leaves the stored
         * value as it was. The other tree-based editors use the same pattern.
         */
        private final TreeSelectionFieldModel.SelectionListener selectionListener = (oldSelection, newSelection) -> {
            if (!newSelection.isEmpty()) {
                setValue(key, newSelection.getTreePath().getLastPathComponent());
            }
        };

        private OrganisationElementEditor(ExcelReportingPlaceholderKey key,
                                          ExcelReportingPlaceholderConstraint constraint) {
            super(key, constraint);

            selectionField = new OrganisationElementSelectionField();
            selectionField.initSelectionField(OrganisationElementSelectionFieldConfig.ALL_BUT_FOLDER_FILTERED);

            // The stored node is looked up again by object ID in the filtered model, so the editor
            // works with that model's own node; a null result leads to the fallback below.
            IdentifiableView defaultNode = (IdentifiableView) getDefaultValue();

            if (defaultNode != null) {
                defaultNode = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(defaultNode.getObjectID());
            }

            // Falls back to findDefaultNode and stores it, so the config holds a value before the
            // user changes anything.
            if (defaultNode == null) {
                defaultNode = findDefaultNode();
                setValue(key, defaultNode);
            }

            // The listener is attached before the initial selection, so a selection event raised
            // by setSelection also reaches setValue.
            TreeSelectionFieldModel model = selectionField.getTreeSelectionFieldModel();
            model.addSelectionListener(selectionListener);
            model.setSelection(model.toTreePath(defaultNode));
        }

        @Override
        protected void doActivate() {
            selectionField.activate();
        }

        @Override
        protected void doDeactivate() {
            selectionField.deactivate();
        }

        @Override
        JComponent getComponent() {
            return selectionField;
        }

        /**
         * Returns the first hierarchy node whose delegate class is not the persistent organisation
         * folder class; if every node is such a folder, or there is none, the first consolidatable
         * accounting area is used.
         */
        private IdentifiableView findDefaultNode() {
            Iterator iterator = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getConsolidatableHierarchyIterator();
            while (iterator.hasNext()) {
                TreeDataNode node = (TreeDataNode) iterator.next();
                if (!Util.equals(node.getDelegateClass(),
                        "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder")) {
                    return node;
                }
            }

            return (IdentifiableView) DimensionAccess.getInstance().getAccountingAreaDataModel().getConsolidatableIterator().next();
        }
    }

    /**
     * Editor for type 2 keys; a stored value is resolved through getValuationLevelOrFolder,
     * otherwise the default data import valuation level is stored, as initDefaultValue does.
     */
    private class ValuationLevelEditor extends PlaceholderEditor {

        private final ValuationLevelSelectionField selectionField;

        private final TreeSelectionFieldModel.SelectionListener selectionListener = (oldSelection, newSelection) -> {
            if (!newSelection.isEmpty()) {
                setValue(key, newSelection.getTreePath().getLastPathComponent());
            }
        };

        private ValuationLevelEditor(ExcelReportingPlaceholderKey key,
                                     ExcelReportingPlaceholderConstraint constraint) {
            super(key, constraint);

            selectionField = new ValuationLevelSelectionField();
            selectionField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS);

            IdentifiableView defaultNode = (IdentifiableView) getDefaultValue();

            if (defaultNode != null) {
                defaultNode = DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(defaultNode.getObjectID());
            }

            if (defaultNode == null) {
                defaultNode = DimensionAccess.getInstance().getValuationLevelTreeDataModel().getDefaultDataImportValuationLevel();
                setValue(key, defaultNode);
            }

            TreeSelectionFieldModel model = selectionField.getTreeSelectionFieldModel();
            model.addSelectionListener(selectionListener);
            // The initial value is applied with setValuationLevel after the listener is attached.
            selectionField.setValuationLevel(defaultNode);
        }

        @Override
        protected void doActivate() {
            selectionField.activate();
        }

        @Override
        protected void doDeactivate() {
            selectionField.deactivate();
        }

        @Override
        JComponent getComponent() {
            return selectionField;
        }
    }

    /**
     * Editor for type 16 keys; a stored partner is found again by object ID, otherwise the query
     * partner is stored and shown.
     */
    private class LegalEntityPartnerEditor extends PlaceholderEditor {

        private final LegalEntityPartnerSelectionField selectionField;

        private final TreeSelectionFieldModel.SelectionListener selectionListener = (oldSelection, newSelection) -> {
            if (!newSelection.isEmpty()) {
                setValue(key, newSelection.getTreePath().getLastPathComponent());
            }
        };

        private LegalEntityPartnerEditor(ExcelReportingPlaceholderKey key,
                                         ExcelReportingPlaceholderConstraint constraint) {
            super(key, constraint);
            selectionField = new LegalEntityPartnerSelectionField(LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_GROUP);
            selectionField.initSelectionField();

            IdentifiableView defaultNode = (IdentifiableView) getDefaultValue();

            if (defaultNode != null) {
                defaultNode = DimensionAccess.getInstance().findLegalEntityPartner(defaultNode.getObjectID());
            }

            if (defaultNode == null) {
                defaultNode = DimensionAccess.getInstance().findQueryLegalEntityPartner();
                setValue(key, defaultNode);
            }

            TreeSelectionFieldModel model = selectionField.getTreeSelectionFieldModel();
            model.addSelectionListener(selectionListener);
            selectionField.setSelectedLegalEntityPartner(defaultNode);
        }

        @Override
        protected void doActivate() {
            selectionField.activate();
        }

        @Override
        protected void doDeactivate() {
            selectionField.deactivate();
        }

        @Override
        JComponent getComponent() {
            return selectionField;
        }
    }

    /**
     * Editor for type 12 keys; the stored currency is looked up with findDisplayCurrency,
     * otherwise the first from getDisplayCurrencyIterator(true) is stored.
     */
    private class DisplayCurrencyEditor extends PlaceholderEditor {

        private final DisplayCurrencySelectionField selectionField;

        private final TreeSelectionFieldModel.SelectionListener selectionListener = (oldSelection, newSelection) -> {
            if (!newSelection.isEmpty()) {
                setValue(key, newSelection.getTreePath().getLastPathComponent());
            }
        };

        private DisplayCurrencyEditor(ExcelReportingPlaceholderKey key,
                                      ExcelReportingPlaceholderConstraint constraint) {
            super(key, constraint);
            selectionField = DisplayCurrencySelectionField.createWithDefaultDisplayCurrency(true);
            selectionField.initSelectionField();

            IdentifiableView defaultNode = (IdentifiableView) getDefaultValue();

            if (defaultNode != null) {
                defaultNode = CurrencyClientUtil.findDisplayCurrency(defaultNode.getObjectID());
            }

            if (defaultNode == null) {
                defaultNode = (IdentifiableView) CurrencyClientUtil.getDisplayCurrencyIterator(true).next();
                setValue(key, defaultNode);
            }

            TreeSelectionFieldModel model = selectionField.getTreeSelectionFieldModel();
            model.addSelectionListener(selectionListener);
            // The cast requires the resolved or fallback node to be a DisplayCurrencyTreeDataNode.
            selectionField.setSelectedCurrency((DisplayCurrencyTreeDataNode) defaultNode);
        }

        @Override
        protected void doActivate() {
            selectionField.activate();
        }

        @Override
        protected void doDeactivate() {
            selectionField.deactivate();
        }

        @Override
        JComponent getComponent() {
            return selectionField;
        }
    }

    /**
     * Editor for type 17 keys; the stored currency is looked up with findTransactionCurrency,
     * otherwise the first from getTransactionCurrencyIterator(true, true) is stored and shown.
     */
    private class TransactionCurrencyEditor extends PlaceholderEditor {

        private final TransactionCurrencySelectionField selectionField;

        private final TreeSelectionFieldModel.SelectionListener selectionListener = (oldSelection, newSelection) -> {
            if (!newSelection.isEmpty()) {
                setValue(key, newSelection.getTreePath().getLastPathComponent());
            }
        };

        private TransactionCurrencyEditor(ExcelReportingPlaceholderKey key,
                                          ExcelReportingPlaceholderConstraint constraint) {
            super(key, constraint);

            selectionField = TransactionCurrencySelectionField.createWithDefaultTransactionCurrencyAndAllTransactionCurrenciesPlaceHolder(true, true);
            selectionField.initSelectionField();

            IdentifiableView defaultNode = (IdentifiableView) getDefaultValue();

            if (defaultNode != null) {
                defaultNode = CurrencyClientUtil.findTransactionCurrency(defaultNode.getObjectID());
            }

            if (defaultNode == null) {
                defaultNode = (IdentifiableView) CurrencyClientUtil.getTransactionCurrencyIterator(true, true).next();
                setValue(key, defaultNode);
            }

            TreeSelectionFieldModel model = selectionField.getTreeSelectionFieldModel();
            model.addSelectionListener(selectionListener);
            selectionField.setSelectedCurrency((TransactionCurrencyTreeDataNode) defaultNode);
        }

        @Override
        protected void doActivate() {
            selectionField.activate();
        }

        @Override
        protected void doDeactivate() {
            selectionField.deactivate();
        }

        @Override
        JComponent getComponent() {
            return selectionField;
        }
    }

    /**
     * Editor for type 1 keys: a combo box over the time levels the constraint's filter accepts.
     * Unlike the tree editors it stores its start value every time, and that value is null when
     * the filtered list is empty.
     */
    private class TimeLevelEditor extends PlaceholderEditor {

        private final ListSelectionField selectionField;
        /**
         * The combo model reports selection changes as "selectionChanged"; the new value is stored
         * as it is.
         */
        private final PropertyChangeListener changeListener = evt -> {
            if (evt.getPropertyName().equals("selectionChanged")) {
                setValue(key, evt.getNewValue());
            }
        };

        private TimeLevelEditor(ExcelReportingPlaceholderKey key,
                                ExcelReportingPlaceholderConstraint constraint,
                                List<TimeLevelTreeDataNode> timeLevels) {
            super(key, constraint);

            DefaultLNComboBoxModel model = new DefaultLNComboBoxModel();

            // Keeps list order; for a Special constraint of type 21 only plan time levels remain.
            List<TimeLevelTreeDataNode> filteredList = new ArrayList<>(timeLevels.size());
            ExcelReportingObjectFilter objectFilter = getObjectFilter();
            for (TimeLevelTreeDataNode node : timeLevels) {
                if (objectFilter.acceptNode(node)) {
                    filteredList.add(node);
                }
            }

            model.setItemList(filteredList);

            TimeLevelTreeDataNode defaultNode = (TimeLevelTreeDataNode) getDefaultValue();

            if (defaultNode != null) {
                defaultNode = DimensionAccess.getInstance().getTimeLevel(defaultNode.getObjectID());
            }

            // A stored level the filter rejects is discarded and replaced by the fallback below.
            if (!objectFilter.acceptNode(defaultNode)) {
                defaultNode = null;
            }

            // Falls back to the first accepted level; with an empty list the selection stays null.
            if (defaultNode == null && !filteredList.isEmpty()) {
                defaultNode = filteredList.iterator().next();
            }

            selectionField = new ListSelectionField(model);
            // The listener is added before setSelectedItem, so an event from that call also writes
            // the value.
            model.getPropertyChangeFacade().addPropertyChangeListener(changeListener);
            model.setSelectedItem(defaultNode);
            // Stores the shown selection even when it equals what was already stored.
            setValue(key, defaultNode);
        }

        /**
         * No hooks: the model listener is added once in the constructor and stays for the editor's
         * lifetime.
         */
        @Override
        protected void doActivate() {

        }

        @Override
        protected void doDeactivate() {
        }

        @Override
        JComponent getComponent() {
            return selectionField;
        }
    }

    /**
     * Editor for type 5 and 8 keys: a period range chooser limited to the constraint's
     * periodicity, storing the selected MonthRange.
     */
    private class PeriodRangeEditor extends PlaceholderEditor {

        /**
         * Property name under which the chooser model publishes a new
         * PeriodRangeChooserModelState.
         */
        private static final String KEY_MODEL_STATE_CHANGED = "periodRangeChooserModelStateChanged";
        private final PeriodRangeChooser rangeChooser;
        private final PropertyChangeListener changeListener = evt -> {
            // Only events that carry a state object are used; the state's selected month range is
            // stored.
            if (evt.getPropertyName().equals(KEY_MODEL_STATE_CHANGED) && evt.getNewValue() instanceof PeriodRangeChooserModelState) {
                PeriodRangeChooserModelState state = (PeriodRangeChooserModelState) evt.getNewValue();
                setValue(key, state.getSelectedMonthRange());
            }
        };

        private PeriodRangeEditor(ExcelReportingPlaceholderKey key,
                                  ExcelReportingPlaceholderConstraint constraint) {
            super(key, constraint);

            // ChoosablePeriodModel casts the constraint to ChoosablePeriod, so a constraint of any
            // other kind fails here.
            ChoosablePeriodModel periodModel = new ChoosablePeriodModel(constraint);
            PeriodRangeChooserModel model = new DefaultPeriodRangeChooserModel(periodModel);
            // Attached before applyDefaultRange, so the state set there can already write the
            // range.
            model.getPropertyChangeFacade().addPropertyChangeListener(KEY_MODEL_STATE_CHANGED, changeListener);
            applyDefaultRange(model);

            // A count of zero or less becomes -1, the value that picks restriction mode 2 below.
            int periodCount = periodModel.period.getPeriodCount();
            if (periodCount <= 0) {
                periodCount = -1;
            }
            // restriction mode 2 when no period count is given, otherwise 1
            PeriodRangeChooserConfig config = PeriodRangeChooserConfig.createPeriodCountRestriction(periodCount,
                    periodModel.period.getPeriodicity(), periodCount == -1 ? (byte) 2 : (byte) 1);

            // What ends up stored is the chooser's selected range after config.validateMonthRange,
            // so the user config holds the checked range.
            rangeChooser = new PeriodRangeChooser(periodModel, model, config);
            MonthRange selectedMonthRange = model.getSelectedMonthRange();
            selectedMonthRange = config.validateMonthRange(selectedMonthRange);
            setValue(key, selectedMonthRange);
        }

        @Override
        protected void doActivate() {
            rangeChooser.activate();
        }

        @Override
        protected void doDeactivate() {
            rangeChooser.deactivate();
        }

        @Override
        JComponent getComponent() {
            return rangeChooser;
        }

        /**
         * Computes the start state: the allowed range is the actual time level range joined with
         * every time level's range; the selection is the stored range or else the current month,
         * moved to the first calendar year of the allowed range if it lies outside, then reshaped
         * to periodCount periods.
         */
        private void applyDefaultRange(PeriodRangeChooserModel model) {

            MonthRange timeLevelRange = DimensionAccess.getInstance().getActualTimeLevelMonthRange();
            for (TimeLevelTreeDataNode timeLevel : DimensionAccess.getInstance().getTimeLevelList(false)) {
                timeLevelRange = timeLevelRange.join(timeLevel.getTimeLevelMonthRange());
            }

            // With nothing stored, the current month converted by LisaTimeLegacyUtil is the
            // starting point.
            MonthRange selectedMonthRange = (MonthRange) getDefaultValue();
            if (selectedMonthRange == null) {
                selectedMonthRange = LisaTimeLegacyUtil.dataMonthToLisaMonth(Month.current());
            }

            // A selection that does not touch the allowed range is replaced by the first calendar
            // year within it.
            if (!selectedMonthRange.intersects(timeLevelRange)) {
                selectedMonthRange = timeLevelRange.getFirstYear(DeviantYear.calendarYear).toMonthRange();
            }

            // The count comes from the constraint; zero or less means no length is enforced.
            int periodCount = ((ExcelReportingPlaceholderConstraint.ChoosablePeriod) (Object) constraint).getPeriodCount();

            if (periodCount > 0) {
                // Example: a periodicity of 3 months with periodCount 2 needs 6 months; a 1-month
                // selection fails 3 × 2 = 6, so the range is rebuilt from the first month of the
                // first period of the converted selection to the last month of the period created
                // from it with argument 1.
                if (model.getPeriodicity().getMonthCount() * periodCount != selectedMonthRange.getMonthCount()) {
                    Period firstPeriod = model.getPeriodicity().convertPeriod(selectedMonthRange).getFirstPeriod();
                    Period lastPeriod = firstPeriod.createPeriod(periodCount - 1);
                    selectedMonthRange = PeriodFactory.createMonthRange(firstPeriod.getFirstMonth(), lastPeriod.getLastMonth());
                }
            }

            // Applies allowed range, selection and periodicity together in one state object.
            model.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
                    timeLevelRange, selectedMonthRange, model.getPeriodicity()));
        }
    }

    /**
     * PeriodModel for the chooser: deviant years and their mnemonics come from the global period
     * model, while every deviant year offers only the constraint's periodicity. Static, so it
     * keeps no reference to the panel.
     */
    private static class ChoosablePeriodModel
            extends AbstractPropertyChangeModel
            implements PeriodModel {

        private final ExcelReportingPlaceholderConstraint.ChoosablePeriod period;

        public ChoosablePeriodModel(ExcelReportingPlaceholderConstraint constraint) {
            period = (ExcelReportingPlaceholderConstraint.ChoosablePeriod) (Object) constraint;
        }

        @Override
        public DeviantYear[] getDeviantYears() {
            return DimensionAccess.getInstance().getPeriodModel().getDeviantYears();
        }

        @Override
        public Periodicity[] getActivatedPeriodicities(DeviantYear deviantYear) {
            // A single-element array whatever the deviant year, which restricts the chooser to
            // that one periodicity.
            return new Periodicity[]{period.getPeriodicity()};
        }

        @Override
        public String getDeviantYearMnemonic(DeviantYear deviantYear) {
            return DimensionAccess.getInstance().getPeriodModel().getDeviantYearMnemonic(deviantYear);
        }
    }
}
