/*
 * Builds a change-event report panel for choosing groups from the consolidation area data model.
 * The constructor picks the selection field once. When FC2 is enabled, it uses a builder-made
 * field bound to the consolidation area tree, which denies null and checks each node against the
 * GROUP metadata. Otherwise it uses a plain TreeSelectionField. initPanel passes that field to the
 * superclass, and addAllAvailable appends all groups to the view list before delegating.
 */
package com.calnolio.summa.client.sections.report.changeevent;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.sarah.client.report.AbstractChangeEventPanel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import ln.base_data.i18n.UIText;

/**
 * <code>ChangeEventGroupPanel</code>
 */
public class ChangeEventGroupPanel extends AbstractChangeEventPanel {

    /**
     * Final and assigned in exactly one constructor branch, so the field type is fixed for the
     * panel's lifetime.
     */
    private final SelectionField groupField;


    /**
     * Standardkonstruktor
     */
    protected ChangeEventGroupPanel() {
        super(UIText.DE("Konzern"), UIText.DE("Alle Konzerne"));

        // Only the FC2 branch uses this validator; the TreeSelectionField branch ignores it.
        ConsolidatableElementSelectionFieldConfig.SelectionValidator validator = node -> {
            try {
                // A node passes only when its delegate class is contained in the GROUP metadata's
                // delegate class name; any other node raises a SelectionException carrying the
                // error text.
                if (!ConsolidationAreaElementMetaData.GROUP.getDelegateClassName().contains(node.getDelegateClass())) {
                    throw new SelectionException(UIText.DE("Bitte wählen Sie einen Konzern!"));
                }
            } catch (SelectionException invalidClass) {
                // The helper returns its argument unchanged, so the caller receives the same
                // exception that was thrown above.
                throw asSelectionException(invalidClass);
            }
        };

        // The check runs only at construction, so a later change in that setting does not swap the
        // field of an existing panel.
        if (ConsolidatableElementClientUtil.isFC2Enabled()) {
            this.groupField = new ConsolidatableElementSelectionFieldBuilder()
                    .addTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(),
                                      ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2)
                    .setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED)
                    .setSelectionValidator(validator).build();

        } else {
            this.groupField = new TreeSelectionField();
        }
    }

    @Override
    protected void initPanel(DPSectionModel context) {
        super.initPanel(context, this.groupField);
    }

    /**
     * @see AbstractChangeEventPanel#addAllAvailable()
     */
    @Override
    protected void addAllAvailable() {
        // Every group is appended without checking whether the list already holds it, and then the
        // superclass step runs.
        getIdentifiableViewList().addAll(DimensionAccess.getInstance()
                .getConsolidationAreaDataModel()
                .findAllGroups());
        super.addAllAvailable();
    }

    /**
     * Returns the given exception as is, with no wrapping or copying.
     */
    private static SelectionException asSelectionException(final SelectionException e) { return e; }
}
