/*
 * Acts as the single-column tree table model of the form chooser: buildTree fills a tree of
 * FormChooserNode folders and default form entries as the context allows, and the tree model
 * methods delegate to those nodes. The constructor builds the tree first and then creates the
 * LNTreeTable over this model, which FormChooserDialogCreator fetches through getTreeTable. Each
 * cell is the node itself, and cells are read-only.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.formchooser;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormBEPermissionUtil;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.BalancePeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.InterestPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PricePeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.SimplePeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxNewPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.SimpleProfitCenterFormBlockData;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public class FormChooserExplorerModel extends AbstractLNTreeTableViewModel {
    private LNTreeTable treeTable;

    public FormChooserExplorerModel(FormChooserContext context) {
        // The root handed to the superclass here is replaced by the one buildTree installs.
        super(FormChooserNode.createRoot((Data) UIText.DE("Alle Formulare")));

        // Runs before the LNTreeTable is created, so the table is built over the finished tree.
        buildTree(context);

        treeTable = new LNTreeTable(this, new NodeFormatModel(), this);
        treeTable.setRenderOuterCellBorder(false);
        treeTable.getSelectionModel().setSelectionPolicy(1);
        treeTable.setAddCPMenuItems(false);
    }

    @Override
    public Object getParent(Object child) {
        return ((FormChooserNode)child).getParent();
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((FormChooserNode)parent).getChild(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((FormChooserNode)parent).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // indexOf relies on FormChooserNode.equals, so among equal siblings the first index is
        // returned, and -1 if the child is absent.
        return ((FormChooserNode)parent).indexOf(((FormChooserNode)child));
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    /**
     * Returns the node itself for the only column; the node implements FormatableNode, supplying
     * its row format, symbol and display text.
     */
    @Override
    public Object getDataItem(Object node, int column) {
        return node;
    }

    /**
     * The chooser is read-only; any edit attempt throws.
     */
    protected boolean setDataItem(Object node, int column, Object value) {
        throw new UnsupportedOperationException();
    }

    public int getColumnCount() {
        return 1;
    }

    /**
     * Zero label rows, and getColumnLabel returns null for any request.
     */
    public int getColumnLabelRowCount() {
        return 0;
    }

    public Object getColumnLabel(int row, int column) {
        return null;
    }

    /*package*/ LNTreeTable getTreeTable() {
        return treeTable;
    }

    /**
     * Form entries use the block's type name as label and its description as description, and keep
     * the block so the dialog can return it on commit.
     */
    private FormChooserNode createNode(FormBlockData blockData) {
        return FormChooserNode.createForm(blockData.getTypeName(), blockData.getDescription(), blockData);
    }

    /**
     * Builds up to two category folders below a fresh root, then replaces the model root; the
     * permitted profit center is looked up once and shared by every default block.
     */
    private void buildTree(FormChooserContext context) {
        FormChooserNode root = FormChooserNode.createRoot((Data) UIText.DE("Alle Formulare"));

        IdentifiableView profitCenterView = FormBEPermissionUtil.findPermittedProfitCenter(context.getFinancialArea());

        // The period folder holds six default blocks in fixed order: simple, price, dependent,
        // interest, tax and balance, each with a "please change" description; the dependent block
        // also gets the source profit center reference.
        if (context.addCategory(PeriodForm.class)) {
            FormChooserNode seriesFolder = FormChooserNode.createFolder((Data) UIText.DE("Zeitreihen"));
            root.addChild(seriesFolder);
            seriesFolder.addChild(createNode(
                    SimplePeriodFormBlockData.createDefault(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte ändern...")), profitCenterView)));
            seriesFolder.addChild(createNode(
                    PricePeriodFormBlockData.createDefault(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte ändern...")), profitCenterView)));
            seriesFolder.addChild(createNode(
                    DependentPeriodFormBlockData.createDefault(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte ändern...")),
                            profitCenterView,
                            FormBEPermissionUtil.findSourceProfitCenterReference(context.getFinancialArea())
                    )));
            seriesFolder.addChild(createNode(
                    InterestPeriodFormBlockData.createDefault(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte ändern...")), profitCenterView)));
            seriesFolder.addChild(createNode(
                    TaxNewPeriodFormBlockData.createDefault(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte ändern...")), profitCenterView)));
            seriesFolder.addChild(createNode(
                    BalancePeriodFormBlockData.createDefault(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte ändern...")), profitCenterView)));
        }

        if (context.addCategory(ProfitCenterForm.class)) {
            // The folder label is the financial area's plural unit name without a colon.
            UIName label = ConsolidatableElementClientUtil.getLabel(context.getFinancialArea(),
                    ConsolidatableElementClientUtil.Numerus.PLURAL,
                    ConsolidatableElementClientUtil.Financial.UNIT,
                    ConsolidatableElementClientUtil.Colon.WITHOUT_COLON);
            FormChooserNode profitCenterFolder = FormChooserNode.createFolder((Data) label);
            root.addChild(profitCenterFolder);

            profitCenterFolder.addChild(createNode(
                    SimpleProfitCenterFormBlockData.createDefault(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte ändern...")),
                            profitCenterView)));
        }

        // When no category is allowed, a single folder node carries the "no forms available for
        // this journal" message; being a folder, it cannot be committed.
        if (root.getChildCount() == 0) {
            root.addChild(new FormChooserNode(FormChooserNode.FOLDER_TYPE, (Data) UIText.DE("Für dieses Journal sind keine Formulare verfügbar!"), null, null));
        }

        // modelRoot and the superclass root are both set to the new tree.
        modelRoot = root;
        super.setRoot(root);
    }

}
