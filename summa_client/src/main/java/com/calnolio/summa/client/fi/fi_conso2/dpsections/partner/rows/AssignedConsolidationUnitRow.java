/*
 * Provides a form row that lets a user-defined legal entity partner be assigned a list of
 * consolidation elements. addRow places three widgets into one form row. init wires a tree-based
 * selection field into the list editor as its cell editor, and the list editor model reads and
 * writes the 'legalEntityPartnerHolder' property of the panel model. setVisible shows or hides all
 * three widgets together, and the selectionValidator field decides which picked tree nodes the
 * selection field accepts.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.rows;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.partner.LegalEntityPartnerConsolidatableElementSelectionConverter;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public final class AssignedConsolidationUnitRow extends AbstractGeneralPanelRow {

    /**
     * Caption, editor and trailing panel are kept as fields so that setVisible toggles the same
     * instances that addRow placed in the layout.
     */
    private final  LNLabel captionLabel = LNLabel.createCaption((Data) UIText.DE("Zugeordnete Elemente:"));
    private final  ListEditor listEditor = new ListEditor();
    private final InnerFormPanel formPanel = new InnerFormPanel();

    @Override
    public void addRow(FormLayout formLayout, int startingRow) {
        // Fills columns 0 to 2 of the single row at startingRow: the caption anchored west, the
        // list editor stretched horizontally, then the inner panel.
        formLayout.add(0, startingRow, captionLabel, FormLayout.LABEL_WEST);
        formLayout.add(1, startingRow, listEditor, FormLayout.HORIZONTAL_FILL);
        formLayout.add(2, startingRow, formPanel);
    }

    @Override
    protected void init() {
        ConsolidatableElementSelectionField selectionField;
        // The field offers two trees: the filtered organisation elements with no dependent
        // license, and the consolidation area elements tied to the FI_CONSO_2 license. Picks are
        // converted to legal entity partner values and checked by selectionValidator, and an empty
        // choice is denied.
        selectionField = new ConsolidatableElementSelectionFieldBuilder()
                .addTreeDataModel(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel(),
                                  ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE)
                .addTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(),
                                  ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2)
                .setSelectionConverter(new LegalEntityPartnerConsolidatableElementSelectionConverter())
                .setSelectionValidator(selectionValidator)
                .setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED)
                .build();

        // The selection field is installed as editor on the format returned by cloneFormat, not on
        // the factory constant FORMAT_TRAVERSABLE_LEFT itself.
        LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        cellFormat.setCellEditor(selectionField);

        // Each list entry comes from the 'legalEntityPartnerHolder' property of the panel model
        // and is shown through its 'legalEntityName' cell type.
        SimplePanelModelListEditorModel listEditorModel = new SimplePanelModelListEditorModel(
                getModel(), "legalEntityPartnerHolder",
                (Data) UIText.DE("Zugeordnete Elemente"), cellFormat, new LNTableCellType("legalEntityName"));
        listEditor.setModel(listEditorModel);
    }

    @Override
    protected void setVisible(boolean visible) {
        Object node = getDetailPanelContext().getCurrentExplorerNode();
        // Only a user-defined legal entity partner node qualifies; any other node type, including
        // null, gives false.
        boolean enable = node instanceof LegalEntityPartnerItemTreeDataNode
                       && ((LegalEntityPartnerItemTreeDataNode) node).isUserDefined();

        // Example: with FC1 and FC2 both off, the row stays hidden even when visible is true and
        // the node is user defined.
        enable = (ConsolidatableElementClientUtil.isFC1Enabled() || ConsolidatableElementClientUtil.isFC2Enabled())
               && visible
               && enable;

        captionLabel.setVisible(enable);
        listEditor.setVisible(enable);
        formPanel.setVisible(enable);
    }
    ConsolidatableElementSelectionFieldConfig.SelectionValidator selectionValidator =
        node -> {
            // A node whose delegate class is one of these six reference types is accepted by
            // returning without an exception.
            if (Arrays.asList(
                    OrganisationElementMetaData.ACCOUNTING_AREA_REFERENCE.getDelegateClassName(),
                    OrganisationElementMetaData.CONSOLIDATION_ACCOUNTING_AREA_REFERENCE.getDelegateClassName(),
                    OrganisationElementMetaData.ORGANISATION_GROUP.getDelegateClassName(),
                    OrganisationElementMetaData.BUSINESS_UNIT_REFERENCE.getDelegateClassName(),
                    OrganisationElementMetaData.BUSINESS_UNIT_GROUP_REFERENCE.getDelegateClassName(),
                    ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getDelegateClassName())
                    .contains(node.getDelegateClass()))
                return;

            // FC2 is tested first, so when both flags are on, the FC2 message is shown, which also
            // lists the consolidation dimension element. When neither flag is on, the node is
            // accepted by falling through.
            if (ConsolidatableElementClientUtil.isFC2Enabled()) {
                throw new SelectionException((Data) UIText.DE("Bitte w\u00e4hlen Sie eine Referenz auf einen Buchungskreis, " +
                                                                  "eine Kostenstelle, eine Kostenstellengruppe, einen Buchungskreis " +
                                                                  "f\u00fcr Konsolidierungsbuchungen, ein Konsolidierungsdimensionselement oder eine Organisationsgruppe!"));
            }

            if (ConsolidatableElementClientUtil.isFC1Enabled()) {
                throw new SelectionException((Data) UIText.DE("Bitte w\u00e4hlen Sie eine Referenz auf einen Buchungskreis, " +
                                                                  "eine Kostenstelle, eine Kostenstellengruppe, einen Buchungskreis " +
                                                                  "f\u00fcr Konsolidierungsbuchungen oder eine Organisationsgruppe!"));
            }

        };

}
