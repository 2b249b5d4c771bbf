/*
 * Builds the section that lists dynamic account names from the attribute data model. The attribute
 * tree is wrapped in an anonymous ExplorerTreeViewModel with two columns: the node text, and for
 * attribute nodes their key. That model is put under an OverviewTreeDataNode root inside an
 * OverviewTDNExplorerTreeViewModel. The explorer shows it through a SortedExplorerViewModel and
 * controls it through the unsorted wrapper. The popup controller is attached to the inner
 * two-column model, while the format model, navigation controller, toolbar and detail controller
 * are attached to the section.
 */
package com.calnolio.summa.client.sections.accountview.sectiongenerator;

import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.attribute.AttributePopupController;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;
import com.calnolio.summa.client.misc.sections.OverviewTDNExplorerTreeViewModel;
import com.calnolio.summa.client.sections.attribute.AttributeDetailPanelController;
import com.calnolio.summa.client.sections.attribute.SummaAttributeToolbar;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

public class AttributeModelSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig sectionConfig,
            SectionClass sectionClass) {
        DefaultExplorerDetailSection epSection = new DefaultExplorerDetailSection(
                sectionConfig, new ModelLocaleNameSupport(
                        ((ModelLocaleSectionClass) sectionClass)
                                .getWorkspaceElementOID()));
        epSection.setKey(sectionClass.getKey());
        epSection.setSymbol(sectionClass.getSymbol());

        // DataModelAccess is looked up by generator class. The result is cast to
        // AttributeDataModel, so a different model type fails here.
        AttributeDataModel attributeModel = (AttributeDataModel) DataModelAccess
                .get(AttributeDataModelGenerator.class);

        // The anonymous model fixes the column layout: two columns with a single label row, where
        // every label spans one column.
        ExplorerTreeViewModel tmpValueModel = new ExplorerTreeViewModel(
                attributeModel.getAttributeTreeDataModel(),
                epSection.getExplorerContext()) {
            /** {@inheritDoc} */
            @Override
            public int getColumnCount() {
                return 2;
            };

            /** {@inheritDoc} */
            @Override
            public int getColumnLabelRowCount() {
                return 1;
            }

            /** {@inheritDoc} */
            @Override
            public int getColumnLabelSpanning(int row, int column) {
                return 1;
            }

            /** {@inheritDoc} */
            @Override
            public Object getColumnLabel(int row, int column) {
                // Only column 1 has a heading. Column 0 and any other index get an empty string.
                if (column == 1) {
                    return UIText.DE("Schlüssel"); //$NON-NLS-1$
                }

                return ""; //$NON-NLS-1$
            }

            /** {@inheritDoc} */
            @Override
            public Object getDataItem(Object dataNode, int column) {
                // Every node passed in must be a TreeDataNode, or this cast throws.
                TreeDataNode item = (TreeDataNode) dataNode;

                // Column 0 shows the node's toString. Any other column shows the key of an
                // AttributeNode and null for other nodes, so folder-like nodes have an empty key
                // cell.
                if (column == 0) {
                    return item.toString();
                } else {
                    return dataNode instanceof AttributeNode ? ((AttributeNode) dataNode)
                            .getKey() : null;
                }
            }
        };
        OverviewTreeDataNode overviewRoot = new OverviewTreeDataNode(3900L, (NameData) UIName.DE("Dynamische Kontenbezeichnungen")); //$NON-NLS-1$
        // The wrapper combines the explorer context, the two-column model and the overview root
        // built above.
        OverviewTDNExplorerTreeViewModel treeTableModel = new OverviewTDNExplorerTreeViewModel(
                epSection.getExplorerContext(), tmpValueModel, overviewRoot,
                true);
        // Cells use alignment 2 and labels use alignment 1, as in the account view, and the
        // overview root gets its own format in column 0.
        NodeFormatModel nodeFormatModel = new NodeFormatModel() {

            @Override
            public LNCellFormat getColumnCellFormat(int column, boolean enabled) {
                LNCellFormat cf = super.getColumnCellFormat(column, enabled);
                cf.setHorizontalAlignment(2);
                return cf;
            }

            @Override
            public LNCellFormat getColumnLabelFormat(int labelRow, int column,
                    boolean enabled) {
                LNCellFormat cf = getColumnCellFormat(column, enabled);
                cf.setHorizontalAlignment(1);
                return cf;
            }

            @Override
            public LNCellFormat getCellFormat(Object cellDataItem, int column,
                    boolean enabled) {
                // Only an overview node in column 0 gets this format. It works on the format
                // returned by cloneFormat, so the shared FORMAT_TRAVERSABLE_LEFT is not given the
                // top margin of 1.
                if (cellDataItem instanceof OverviewTreeDataNode
                        && column == 0) {
                    LNCellFormat tree = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT
                            .cloneFormat();
                    tree.setTopMarginHeight(1);
                    return tree;
                }
                return super.getCellFormat(cellDataItem, column, enabled);
            }
        };
        // The weights add up to 1.0, which splits the adjusted width about two thirds to one
        // third. Column 0 is also given a width of 150.
        nodeFormatModel.setColumnAdjustingWeight(0, 0.66);
        nodeFormatModel.setColumnAdjustingWeight(1, 0.34);
        nodeFormatModel.setColumnWidth(0, 150);

        // No comparator is passed here, unlike the account view, which sorts with its model's own
        // comparator.
        SortedExplorerViewModel sortedExplorerViewModel = new SortedExplorerViewModel(
                treeTableModel);

        epSection.getExplorer().setNavigationController(
                new ObjectIDNavigationController(epSection));
        epSection.getExplorer().setFormatModel(nodeFormatModel);

        epSection.getExplorer().setViewModel(sortedExplorerViewModel);
        // The control model is the unsorted wrapper. The popup controller, in contrast, goes on
        // the inner two-column model.
        epSection.getExplorer().setControlModel(treeTableModel);

        // Always expand tree model
        epSection.getExplorer().showLevels(100);
        epSection.getExplorer().setRootVisible(false);
        epSection.setHelpID(HelpID.create("AttributeModelSectionGenerator")); //$NON-NLS-1$

        epSection.setToolBar(new SummaAttributeToolbar(epSection));
        epSection.setDetailPanelController(new AttributeDetailPanelController());

        // The popup controller is bound to the inner model, not to the wrapper or the sorted
        // model, and uses the section's UI context.
        tmpValueModel.setUserInteractionController(new AttributePopupController(
                tmpValueModel, epSection.getUIContext()));

        return epSection;
    }
}
