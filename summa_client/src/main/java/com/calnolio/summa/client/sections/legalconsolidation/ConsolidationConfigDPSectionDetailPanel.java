/*
 * Shows and edits which consolidation units apply to the account currently selected in a shared
 * panel model: all direct units, all direct and indirect units, or an individual list. Selecting
 * one of three radio buttons writes a ConsolidationUnitTypeContainer into the model's
 * account-to-container map and fires that map's change event. A listener on that event and on the
 * selected account pulls the stored type back into the inner list model, which selects the
 * matching button and supplies the rows the list editor shows. init must run before activate,
 * because activate and the listeners use the list model init creates, and activate and deactivate
 * add and remove the same listener in pairs. When no account is selected, a placeholder label
 * replaces the controls.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;

/**
 * Detail panel for consolidation config section to configure consolidation
 * units for each account.
 */
public final class ConsolidationConfigDPSectionDetailPanel extends FormPanel {

    /**
     * Source of the selected account, the account-to-container map and both unit lists, all read
     * by property key; the casts to ConsolidationConfigDPSectionModel require that concrete model
     * type.
     */
    private final PanelModel model;
    private final LNLabel caption = LNLabel.createCaption(UIText
            .DE("Zu konsolidierende Organisationselemente:"));

    private LNRadioButton allDirectButton;
    private LNRadioButton allDirectAndIndirectButton;
    private LNRadioButton individualButton;

    private ConsolidationUnitsListModel unitsListModel;
    private final ListEditor unitsEditor = new ListEditor();

    /**
     * Local copy of the model's selected account, set in showAccount and cleared in
     * clearSelection. The list model and the individual branch read this field, while
     * storeUnitsForSelectedAccount asks the model directly.
     */
    private AccountTreeDataNode selectedAccount;

    private final LNLabel noDetailsLabel = new LNLabel(UIText
            .DE("Keine Details verfügbar."));

    /**
     * Registered for two property names in activate. A map change resyncs the radio buttons and
     * tells the model that this account's units changed; an account change rebuilds the view; any
     * other name throws.
     */
    private final PropertyChangeListener accountChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (Util.equals(evt.getPropertyName(),
                    "accountConsolidationUnitMap")) {

                unitsListModel.syncSelectedType();

                ((ConsolidationConfigDPSectionModel) model)
                        .setConsolidationUnitsForAccountChanged(selectedAccount);
            } else {
                if (Util.equals(evt.getPropertyName(),
                        "selectedAccount")) {
                    refreshSelection();
                } else {
                    throw new IllegalStateException("snh: "
                            + evt.getPropertyName());
                }
            }
        }
    };

    /**
     * Deselection events also arrive here, but every branch also needs isSelected to be true, so
     * only the newly selected button acts. Each branch writes a fresh container for its type into
     * the map.
     */
    private final ItemListener radioItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getSource().equals(allDirectButton)
                    && allDirectButton.isSelected()) {
                storeUnitsForSelectedAccount(new ConsolidationUnitTypeContainer(
                        ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT));

                // The unit sets of both "all" types are fixed, so the list editor is disabled for
                // them.
                unitsEditor.setUsable(false);

            } else if (e.getSource().equals(allDirectAndIndirectButton)
                    && allDirectAndIndirectButton.isSelected()) {
                storeUnitsForSelectedAccount(new ConsolidationUnitTypeContainer(
                        ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT_AND_INDIRECT));

                unitsEditor.setUsable(false);

            } else if (e.getSource().equals(individualButton)
                    && individualButton.isSelected()) {
                // This branch reads the map for the local account; the other branches rely on
                // storeUnitsForSelectedAccount returning early when the model has no account.
                if (selectedAccount == null) {
                    return;
                }

                final ConsolidationUnitTypeContainer container = getUnitMap()
                        .get(selectedAccount);
                // An existing individual list is kept. If the account has no container, or its
                // container returns no unit list, the direct units seed the individual list.
                final List<TreeDataNode> unitsFromModel = container == null ? null
                        : container.getConsolidationUnits();
                // A new ArrayList is built here so that the individual list is a separate list,
                // not the model's direct-unit list.
                final List<TreeDataNode> units = new ArrayList<TreeDataNode>(
                        unitsFromModel == null ? getDirectUnits()
                                : unitsFromModel);

                final ConsolidationUnitTypeContainer accountConsolidationUnits = new ConsolidationUnitTypeContainer(
                        ConsolidationUnitTypeContainer.ConsolidationUnitsType.INDIVIDUAL, units);

                storeUnitsForSelectedAccount(accountConsolidationUnits);

                // Unlike the two "all" types, the list follows the panel's own usable state, so a
                // panel that is not usable keeps the list disabled.
                unitsEditor.setUsable(isUsable());
            }
        }
    };

    ConsolidationConfigDPSectionDetailPanel(PanelModel model) {
        super(true);
        this.model = model;

        buildLayout();
    }

    public void init() {
        unitsListModel = new ConsolidationUnitsListModel(
                LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());

        unitsEditor.setModel(unitsListModel);
        unitsEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);
    }

    /**
     * Syncs the buttons and the view to the model's current state before listening, so the panel
     * starts consistent without waiting for an event.
     */
    public void activate() {
        unitsListModel.syncSelectedType();

        refreshSelection();

        model
                .getPropertyChangeFacade()
                .addPropertyChangeListener(
                        "accountConsolidationUnitMap",
                        accountChangeListener);

        model
                .getPropertyChangeFacade()
                .addPropertyChangeListener(
                        "selectedAccount",
                        accountChangeListener);
    }

    public void deactivate() {
        model
                .getPropertyChangeFacade()
                .removePropertyChangeListener(
                        "accountConsolidationUnitMap",
                        accountChangeListener);

        model
                .getPropertyChangeFacade()
                .removePropertyChangeListener(
                        "selectedAccount",
                        accountChangeListener);
    }

    /**
     * Clears the model's consolidation-units cache on every call, whatever the usable flag.
     */
    public void setUsableComponents(final boolean usable) {
        setUsable(usable);

        ((ConsolidationConfigDPSectionModel) model)
                .clearConsolidationUnitsForAccountCache();

        // the list stays disabled unless individual selection is active
        if (!individualButton.isSelected()) {
            unitsEditor.setUsable(false);
        }
    }

    /**
     * setDetailsVisible takes a "hidden" flag, so passing true hides the controls and shows the
     * placeholder.
     */
    private void clearSelection() {
        setTitle(Text.NIL);
        selectedAccount = null;
        setDetailsVisible(true);
    }

    /**
     * The account is stored locally first because syncSelectedType and getList read
     * selectedAccount. refresh redraws the rows even when the type did not change, since
     * setSelectedType then returns without firing.
     */
    private void showAccount(AccountTreeDataNode selectedAccount2) {

        selectedAccount = selectedAccount2;

        setTitle(selectedAccount.toData());
        setDetailsVisible(false);

        unitsListModel.syncSelectedType();
        unitsListModel.refresh();
    }

    private void buildLayout() {

        final ButtonGroup buttonGroup = new ButtonGroup();

        allDirectButton = new LNRadioButton(
                UIText
                        .DE("Alle direkten Organisationselemente des Konsolidierungskreises"));

        allDirectAndIndirectButton = new LNRadioButton(
                UIText
                        .DE("Alle direkten und indirekten Organisationselemente des Konsolidierungskreises"));

        individualButton = new LNRadioButton(UIText.DE("Individuell"));

        // This default matches the list model's initial selectedType, so setSelectedType's early
        // return keeps the button and the field consistent.
        allDirectButton.setSelected(true); // default

        buttonGroup.add(allDirectButton);
        buttonGroup.add(allDirectAndIndirectButton);
        buttonGroup.add(individualButton);

        allDirectButton.addItemListener(radioItemListener);
        allDirectAndIndirectButton.addItemListener(radioItemListener);
        individualButton.addItemListener(radioItemListener);

        add(0, 0, caption);

        add(0, 1, allDirectButton);
        add(0, 2, allDirectAndIndirectButton);
        add(0, 3, individualButton);

        add(0, 4, unitsEditor, FormLayout.BOTH_FILL);
        add(0, 5, noDetailsLabel, FormLayout.CENTER);

        addColToFillIfSpaceAvailable(0);
        setColToCrunchIfNecessary(0, 20);

        // Row 5 holds the placeholder label and takes any spare vertical space.
        addRowToFillIfSpaceAvailable(5);
        setRowToCrunchIfNecessary(5, 0);
        setVerticalGapBefore(unitsEditor, FormGap.GAP_BETWEEN_ROWS);

        setMinimumSize(new Dimension(20, 20));
    }

    /**
     * Passing true shows only the placeholder label; passing false shows the caption, the three
     * buttons and the list editor.
     */
    private void setDetailsVisible(final boolean detailsHidden) {
        noDetailsLabel.setVisible(detailsHidden);

        unitsEditor.setVisible(!detailsHidden);

        caption.setVisible(!detailsHidden);

        individualButton.setVisible(!detailsHidden);
        allDirectButton.setVisible(!detailsHidden);
        allDirectAndIndirectButton.setVisible(!detailsHidden);
    }

    /**
     * Reads the account from the model, not from the local field; with no account nothing is
     * stored and no event fires.
     */
    private void storeUnitsForSelectedAccount(
            final ConsolidationUnitTypeContainer unitType) {
        if (getSelectedAccount() == null) {
            return;
        }

        // The model's map is changed in place, so the explicit fire below is what lets listeners,
        // including accountChangeListener, see the change.
        getUnitMap().put(getSelectedAccount(), unitType);

        unitsListModel.syncSelectedType();

        model
                .firePropertyChange("accountConsolidationUnitMap");
    }

    private AccountTreeDataNode getSelectedAccount() {
        return (AccountTreeDataNode) model
                .get("selectedAccount");
    }

    private Map<AccountTreeDataNode, ConsolidationUnitTypeContainer> getUnitMap() {
        return (Map<AccountTreeDataNode, ConsolidationUnitTypeContainer>) model
                .get("accountConsolidationUnitMap");
    }

    private List<TreeDataNode> getDirectUnits() {
        return CollectionUtil
                .unmodifiableList((List<TreeDataNode>) model
                        .get("directConsolidationUnitList"));
    }

    private List<TreeDataNode> getDirectAndIndirectUnits() {
        return CollectionUtil
                .unmodifiableList((List<TreeDataNode>) model
                        .get("directAndIndirectConsolidationUnitList"));
    }

    private void refreshSelection() {
        if (getSelectedAccount() == null) {
            clearSelection();
        } else {
            showAccount(getSelectedAccount());
        }
    }

    /**
     * Holds selectedType, the type the radio buttons show, and supplies the editor's rows
     * according to that type.
     */
    private final class ConsolidationUnitsListModel extends
            SimplePanelModelListEditorModel<TreeDataNode> {

        private ConsolidationUnitTypeContainer.ConsolidationUnitsType selectedType = ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT;

        private ConsolidationUnitsListModel(
                final LNCellFormat valueCellFormat) {
            super(
                    model,
                    "accountConsolidationUnitMap",
                    UIText.DE("Organisationselemente"),
                    valueCellFormat,
                    new LNTableCellType("consolidationConfig"));

            configureCellEditor(valueCellFormat);
        }

        private void configureCellEditor(
                final LNCellFormat valueCellFormat) {
            final OrganisationElementSelectionField orgField = new OrganisationElementSelectionField();
            orgField.initSelectionField(
                    OrganisationElementSelectionFieldConfig.CONSOLIDATION_UNIT_OR_NULL_FILTERED,
                    new UnitSelectionValidator());
            valueCellFormat.setCellEditor(orgField);
        }

        private void refresh() {
            fireModelChanged();
        }

        /**
         * Does nothing without a local account or when the map has no key for it. A key mapped to
         * null is replaced by an ALL_DIRECT container; storing it calls back into this method, and
         * that second pass finds the container and applies its type.
         */
        private void syncSelectedType() {
            if (selectedAccount == null) {
                return;
            }

            if (!getUnitMap().keySet().contains(selectedAccount)) {
                return;
            }

            // sync local selectedType with selectedType of current account
            final ConsolidationUnitTypeContainer accountConsolidationUnits = getUnitMap()
                    .get(selectedAccount);

            if (accountConsolidationUnits == null) {

                storeUnitsForSelectedAccount(new ConsolidationUnitTypeContainer(
                        ConsolidationUnitTypeContainer.ConsolidationUnitsType.ALL_DIRECT));

                return;
            }

            unitsListModel.setSelectedType(accountConsolidationUnits.getType()); // might
            // cause
            // infinite
            // loop!

        }

        /**
         * Selecting a button fires radioItemListener, which stores a container and calls
         * syncSelectedType, which calls back here. Example: the map holds INDIVIDUAL and the field
         * holds ALL_DIRECT. The field becomes INDIVIDUAL and individualButton fires. The listener
         * stores INDIVIDUAL again, and the nested call returns at once.
         */
        private void setSelectedType(
                final ConsolidationUnitTypeContainer.ConsolidationUnitsType newType) {
            if (selectedType == newType) {
                return; // --> infinite loop
            }

            // Assigned before a button is selected, so the nested call that the button's event
            // causes sees the new value.
            selectedType = newType;

            switch (selectedType) {
            case ALL_DIRECT:
                allDirectButton.setSelected(true);

                break;
            case ALL_DIRECT_AND_INDIRECT:
                allDirectAndIndirectButton.setSelected(true);

                break;
            case INDIVIDUAL:
                individualButton.setSelected(true);

                break;
            default:
                throw new IllegalStateException("snh");
            }

            // The rows depend on selectedType, so the editor is redrawn after each change.
            fireModelChanged();
        }

        /**
         * With no account, the list is empty. The two "all" types show the model's shared unit
         * lists. INDIVIDUAL shows the account's own unit list, or an empty list when the container
         * or its list is null.
         */
        @Override
        protected List<TreeDataNode> getList() {
            if (selectedAccount == null) {
                return Collections.emptyList();
            }

            switch (selectedType) {
            case ALL_DIRECT:
                return getDirectUnits();

            case ALL_DIRECT_AND_INDIRECT:
                return getDirectAndIndirectUnits();

            case INDIVIDUAL:

                if (getUnitMap().get(selectedAccount) != null) {
                    final List<TreeDataNode> allOrgElementsOfAccount = getUnitMap()
                            .get(selectedAccount).getConsolidationUnits();
                    return allOrgElementsOfAccount == null ? Collections
                            .<TreeDataNode> emptyList()
                            : allOrgElementsOfAccount;
                }
                return Collections.emptyList();

            default:
                throw new IllegalArgumentException(
                        "should not happen: unexpected selection-type of consolidation-unit-list: "
                                + selectedType);
            }
        }
    }

    /**
     * Accepts null. Rejects non-TreeDataNode objects with an IllegalArgumentException. Rejects
     * nodes absent from the direct-and-indirect unit list with a SelectionException that names the
     * element.
     */
    private final class UnitSelectionValidator implements
            SelectionFieldValidator {

        @Override
        public void checkSelection(Object selectedObject)
                throws SelectionException {
            if (selectedObject == null) {
                return;
            } else if (!(selectedObject instanceof TreeDataNode)) {
                throw new IllegalArgumentException(
                        "should not happen: parameter 'selectedObject' has invalid type (expected: BenTreeDataNode, found: "
                                + selectedObject.getClass().toString() + ")");
            }

            final TreeDataNode treeDataNode = (TreeDataNode) selectedObject;
            if (!getDirectAndIndirectUnits().contains(treeDataNode)) {
                throw new SelectionException(
                        UIText.textDE(
                                "Das Element '%1' kann nicht als Organisationselement hinzugefügt werden!")
                                .param("%1", TextBlock.valueOf(selectedObject
                                        .toString())).build());
            }
        }
    }
}
