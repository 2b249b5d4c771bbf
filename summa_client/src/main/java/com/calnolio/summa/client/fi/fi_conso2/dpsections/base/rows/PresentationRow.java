/*
 * Builds the presentation row: a combo box for the model key "referenceStructure" and, below it,
 * three sections. Each section has a selection field for where new consolidation units are placed,
 * and each field is tied to its own model key. The constructor decides which presentation types
 * show each section. addRow lays the row out, and init connects the widgets to the model. activate
 * fills the combo list, gives any empty target key the current explorer node, and registers two
 * listeners, which deactivate removes again. Picking a combo entry rewrites all three target keys.
 * A model change of "referenceStructure" shows only the sections whose types contain the new
 * value.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Row with presentation form and the possibility to set the location for newly created consolidation units associated with the consolidation topic.
 */
public final class PresentationRow extends AbstractGeneralPanelRow
{
    private final LNLabel caption = LNLabel.createCaption(UIText.DE("Aufriss:"));
    private final InnerFormPanel formPanel = new InnerFormPanel();

    private final PanelComboBoxModel comboBoxModel = new PanelComboBoxModel();
    private final ListSelectionField referenceField = new ListSelectionField(comboBoxModel);

    private final List<CreationTargetSection> creationTargets = new ArrayList<CreationTargetSection>();
    private final List<PresentationType> presentationTypes = new ArrayList<PresentationType>();

    /**
     * The model keys that selectionListener and fillMissingCreationTargets write. They are the
     * same keys the constructor gives the three sections. Every key always receives the same
     * value, so the set's undefined iteration order has no effect.
     */
    private static final Set<String> creationTargetKeys = new HashSet<String>(Arrays.asList(
        "individualFinancialStatementReferenceCreationTarget",
        "consolidationBookingReferenceCreationTarget",
        "defaultReferenceCreationTarget"));

    /**
     * Returns the given keys with the four presentation keys moved to the end in a fixed order.
     * removeAll runs first so that none of them appears twice. They are appended even when the
     * input lacks them. Example: {"name", "referenceStructure"} gives name, referenceStructure,
     * defaultReferenceCreationTarget, individualFinancialStatementReferenceCreationTarget,
     * consolidationBookingReferenceCreationTarget. The other keys keep the set's iteration order.
     */
    public static Collection<String> sortKeys(Set<String> itemKeys)
    {
        List<String> changeItemKeys = new ArrayList<String>(itemKeys);
        List<String> initialKeys = Arrays.asList("referenceStructure", "defaultReferenceCreationTarget", "individualFinancialStatementReferenceCreationTarget", "consolidationBookingReferenceCreationTarget");
        changeItemKeys.removeAll(initialKeys);
        changeItemKeys.addAll(initialKeys);
        return changeItemKeys;
    }

    /**
     * The varargs types are the candidates for the combo list. The first section shows for the
     * combined and the consolidation-unit-group hierarchies. The second and third sections share
     * the separated type, so they are always shown or hidden together.
     */
    public PresentationRow(@NotNull PresentationType... presentationTypes)
    {
        this.presentationTypes.addAll(Arrays.asList(presentationTypes));

        this.creationTargets.add(new CreationTargetSection(UIText.DE("Neue Konsolidierungseinheiten hier einfügen:"), "defaultReferenceCreationTarget",
            PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_INDIVIDUAL_HIERARCHY,
            PresentationType.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL_HIERARCHY));

        this.creationTargets.add(new CreationTargetSection(UIText.DE("Neue Konsolidierungseinheiten (Einzelabschluss) hier einfügen:"), "individualFinancialStatementReferenceCreationTarget",
            PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY));

        this.creationTargets.add(new CreationTargetSection(UIText.DE("Neue Konsolidierungseinheiten (Konsolidierungsbuchungen) hier einfügen:"), "consolidationBookingReferenceCreationTarget",
            PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY));
    }

    @Override
    public void addRow(@NotNull FormLayout layout, int startRow)
    {
        layout.add(0, startRow, caption, FormLayout.LABEL_WEST);
        layout.add(1, startRow, 2, 1, formPanel, FormLayout.HORIZONTAL_FILL);
        {
            int innerStartRow = 0;
            // The inner layout puts the combo on row 0 across two columns, with the sections on
            // rows 1 to 3.
            FormLayout innerLayout = FormLayout.createEmbeddedDefault(formPanel);

            innerLayout.add(0, innerStartRow, 2, 1, referenceField, FormLayout.HORIZONTAL_FILL);
            // Adds a minor gap between the combo and the first section.
            innerLayout.setVerticalGapBefore(1, FormGap.MINOR_GAP);

            for (CreationTargetSection creationTarget : creationTargets)
            {
                // Incremented before use so that the first section lands on row 1, under the
                // combo.
                innerStartRow++;
                creationTarget.addToLayout(innerLayout, innerStartRow);
            }
        }
    }

    @Override
    public void activate()
    {
        super.activate();
        // Filtered again on each activation, because the result depends on the current explorer
        // node.
        comboBoxModel.setItemList(filterPresentationTypes(presentationTypes));
        // Runs before the selection fields activate, so that an empty target key starts at the
        // current element, while keys that already hold a value stay unchanged.
        fillMissingCreationTargets();
        referenceField.activate();
        referenceField.addActionListener(selectionListener);
        for (CreationTargetSection creationTarget : creationTargets)
        {
            creationTarget.activateSelectionField();
        }

        // Sets the initial visibility, because referenceStructureListener only reacts to later
        // changes.
        updateCreationTargetVisibility();
        getModel().getPropertyChangeFacade().addPropertyChangeListener("referenceStructure", referenceStructureListener);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // Removes the listeners that activate added, so that an inactive row no longer reacts to
        // model changes or combo selections.
        getModel().getPropertyChangeFacade().removePropertyChangeListener("referenceStructure", referenceStructureListener);
        referenceField.removeActionListener(selectionListener);
        referenceField.deactivate();
        for (CreationTargetSection creationTarget : creationTargets)
        {
            creationTarget.deactivateSelectionField();
        }
    }

    @Override
    protected void init()
    {
        referenceField.setMaximumSize(null);
        referenceField.setPreferredSize(new Dimension(575, 18));
        referenceField.setPopupSizeController(new DefaultPopupSizeController(450, 150));
        // Connects the combo to the panel model under "referenceStructure". getReferenceStructure
        // reads this same key, and referenceStructureListener observes it.
        comboBoxModel.setModelAndKey(getModel(), "referenceStructure");

        for (CreationTargetSection creationTarget : creationTargets)
        {
            creationTarget.initSelectionField();
        }
    }

    @Override
    protected void setVisible(boolean visible)
    {
        caption.setVisible(visible);
        formPanel.setVisible(visible);
    }

    /**
     * Works on a copy, so the row's own candidate list is never reduced. NONE is dropped only when
     * the current node is a consolidation area reference with retrograde child structures. Every
     * other node gets the full list.
     */
    private List<PresentationType> filterPresentationTypes(@NotNull List<PresentationType> presentationTypes)
    {
        ArrayList<PresentationType> result = new ArrayList<PresentationType>(presentationTypes);
        final Object currentExplorerNode = getDetailPanelContext().getCurrentExplorerNode();
        if (currentExplorerNode instanceof ConsolidationAreaReferenceTreeDataNode &&
            OrganisationElementMetaData.hasRetrogradeChildStructures((ConsolidationAreaReferenceTreeDataNode)currentExplorerNode))
        {
            result.remove(PresentationType.NONE);
        }
        return result;
    }

    /**
     * Collects the union of all section types, which is the combined, group and separated
     * hierarchies. If the selected entry is in that union, all three target keys get the current
     * element; otherwise they get null. For example, choosing NONE, which belongs to no section,
     * clears all three targets.
     */
    final ActionListener selectionListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            OrganisationElementTreeDataNode value = creationTargets
                .stream()
                .flatMap(creationTarget -> creationTarget.getPresentationTypes().stream())
                .collect(Collectors.toSet())
                .contains(referenceField.getSelectedItem()) ? getCurrentOrganisationElement() : null;

            for (String key : creationTargetKeys)
            {
                getModel().set(key, value);
            }
        }
    };

    private final PropertyChangeListener referenceStructureListener = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateCreationTargetVisibility();
        }
    };

    /**
     * Shows a section exactly when its types contain the current reference structure. The
     * separated hierarchy shows sections two and three. The combined or group hierarchy shows
     * section one. Any other value hides all three.
     */
    private void updateCreationTargetVisibility()
    {
        for (CreationTargetSection creationTarget : creationTargets)
        {
            final boolean availableInCurrentConsolidationUnitView = creationTarget.getPresentationTypes().contains(getReferenceStructure());
            creationTarget.setRowVisible(availableInCurrentConsolidationUnitView);
        }
    }

    /**
     * Casts the explorer node. A null node passes through as null, but a node of another type
     * makes the cast throw ClassCastException.
     */
    @Nullable
    private OrganisationElementTreeDataNode getCurrentOrganisationElement()
    {
        return (OrganisationElementTreeDataNode)getDetailPanelContext().getCurrentExplorerNode();
    }

    @NotNull
    private PresentationType getReferenceStructure()
    {
        return (PresentationType)getModel().get("referenceStructure");
    }

    private void fillMissingCreationTargets()
    {
        for (String key : creationTargetKeys)
        {
            if (getModel().get(key) == null)
            {
                getModel().set(key, getCurrentOrganisationElement());
            }
        }
    }

    /**
     * A non-static inner class, so its model and context calls go to the enclosing row. targetKey
     * is the model key that the section's selection field edits.
     */
    private class CreationTargetSection
    {
        private final OrganisationElementSelectionField selectionField = new OrganisationElementSelectionField();
        private final LNLabel label = LNLabel.createCaption();
        private final Set<PresentationType> presentationTypes = new HashSet<PresentationType>();
        private final String targetKey;

        CreationTargetSection(@NotNull Data caption, @NotNull String targetKey, @NotNull PresentationType... presentationTypes)
        {
            label.setText(caption);
            this.presentationTypes.addAll(Arrays.asList(presentationTypes));
            this.targetKey = targetKey;
        }

        @NotNull
        final Set<PresentationType> getPresentationTypes()
        {
            // Returns the section's own set rather than a copy. The callers in the enclosing row
            // only read it.
            return presentationTypes;
        }

        final void initSelectionField()
        {
            selectionField.initSelectionField(OrganisationElementSelectionFieldConfig.CONSOLIDATION_CONSOLIDATION_AREA_CONSOLIDATION_UNIT_GROUP_AND_INDIVIDUAL_UNFILTERED, getModel(), getTargetKey());
        }

        final void activateSelectionField()
        {
            // Roots the field at the node in the unfiltered organisation element model that has
            // the same object ID as the current explorer node. The assertion expects a current
            // node. With assertions disabled, a null node fails at getObjectID instead.
            OrganisationElementDataModel dataModel = DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel();
            OrganisationElementTreeDataNode currentExplorerNode = getCurrentOrganisationElement();
            assert (currentExplorerNode != null) : "snh: currentExplorerNode may not be null";
            selectionField.setRootConsolidatable(dataModel.getTreeDataNodeForOID(currentExplorerNode.getObjectID()));
            selectionField.activate();
        }

        final void deactivateSelectionField()
        {
            selectionField.deactivate();
        }

        final void setRowVisible(boolean visible)
        {
            label.setVisible(visible);
            selectionField.setVisible(visible);
        }

        final void addToLayout(@NotNull FormLayout layout, int innerStartRow)
        {
            layout.add(0, innerStartRow, label);
            layout.add(1, innerStartRow, selectionField, FormLayout.BOTH_FILL);
        }

        @NotNull
        final String getTargetKey()
        {
            return this.targetKey;
        }
    }
}
