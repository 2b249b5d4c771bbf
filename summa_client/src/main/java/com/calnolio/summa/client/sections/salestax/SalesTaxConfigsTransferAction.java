/*
 * Copies selected sales tax configuration nodes into other journals when triggered as an action.
 * Each action reads the configs from a supplier and, if there are none, shows a notice and stops.
 * Otherwise it opens ChooseJournalDialog with the source time level and financial area, stops on
 * cancel, and then sends the object IDs of the configs and of both target sets to SalesTaxServlet
 * behind a please-wait dialog. It finishes with a success message, or with an error message if the
 * server access fails. One factory reads all inputs live from a section, and the other uses fixed
 * nodes.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.container.SalesTaxConfigsContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class SalesTaxConfigsTransferAction implements ActionListener {
    /**
     * Suppliers are evaluated inside actionPerformed rather than at construction, so the
     * section-based action uses the view model and tree selection current at each click.
     */
    private final Supplier<TimeLevelTreeDataNode> timeLevelSupplier;
    private final Supplier<FinancialAreaTreeDataNode> financialAreaSupplier;
    private final Supplier<Set<TreeDataNode>> configsSupplier;
    private final UIContext uiContext;

    @NotNull
    static SalesTaxConfigsTransferAction createFromSection(@NotNull SalesTaxSection section, @NotNull UIContext ctx) {
        SalesTaxViewModel viewModel = section.getSalesTaxViewModel();
        return new SalesTaxConfigsTransferAction(
                viewModel::getTimeLevel,
                viewModel::getFinancialArea,
                () -> SalesTaxConfigsTransferAction.collectSelectedConfigs(section),
                ctx);
    }

    @NotNull
    static SalesTaxConfigsTransferAction createForNodes(@NotNull TimeLevelTreeDataNode timeLevel,
                                                        @NotNull FinancialAreaTreeDataNode financialArea,
                                                        @NotNull Set<TreeDataNode> sourceNodes,
                                                        @NotNull UIContext ctx) {
        return new SalesTaxConfigsTransferAction(
                () -> timeLevel,
                () -> financialArea,
                () -> sourceNodes,
                ctx);
    }

    private SalesTaxConfigsTransferAction(Supplier<TimeLevelTreeDataNode> timeLevel,
                                          Supplier<FinancialAreaTreeDataNode> financialArea,
                                          Supplier<Set<TreeDataNode>> configsSupplier,
                                          UIContext ctx) {
        this.timeLevelSupplier = timeLevel;
        this.financialAreaSupplier = financialArea;
        this.configsSupplier = configsSupplier;
        this.uiContext = ctx;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Set<TreeDataNode> selectedConfigs = this.configsSupplier.get();
        // Stops before the dialog opens, so no journal choice is requested when nothing is
        // selected.
        if(selectedConfigs.isEmpty()) {
            LNOptionPane.showInformationMessage(
                    this.uiContext.getUiContainer(),
                    UIText.DE("Hinweis"),
                    UIText.DE("Bitte wählen Sie mindestens eine Umsatz-/Vorsteuerkonfiguration!")
            );
            return;
        }
        ChooseJournalDialog.JournalSelectionResult selectResult = ChooseJournalDialog.showDialog(
                timeLevelSupplier.get(),
                financialAreaSupplier.get(),
                this.uiContext
        );
        if(selectResult.wasDialogCanceled()) {
            return;
        }

        // The suppliers are queried again here, and only the object IDs of the source, configs and
        // targets go to the server.
        this.transferConfigs(
                timeLevelSupplier.get().getObjectID(),
                financialAreaSupplier.get().getObjectID(),
                this.toObjectIds(selectedConfigs),
                this.toObjectIds(selectResult.getSelectedFinancialAreas()),
                this.toObjectIds(selectResult.getSelectedTimeLevels())
        );
    }

    private static Set<TreeDataNode> collectSelectedConfigs(SalesTaxSection salesTaxSection) {
        Object[] selectedNodes = salesTaxSection.getExplorer().getTreeTable()
                .getSelectionModel().getSelection().getSelectedNodes();
        Set<TreeDataNode> salesTaxConfigs = new HashSet<>();
        for(Object o : selectedNodes) {
            // Selected rows that are not SalesTaxTreeDataNode instances are skipped, so a mixed
            // selection transfers only the configs.
            if(isSalesTaxConfig(o)) {
                salesTaxConfigs.add((TreeDataNode) o);
            }
        }
        return salesTaxConfigs;
    }

    private static boolean isSalesTaxConfig(Object object) {
        return object instanceof SalesTaxTreeDataNode;
    }

    private <T extends IdentifiableView> Set<Long> toObjectIds(Set<T> identifiables) {
        // Items with the same object ID collapse into one entry in the resulting set.
        return identifiables.stream().map(IdentifiableView::getObjectID).collect(Collectors.toSet());
    }

    private void transferConfigs(long timeLevelId,
                                 long financialAreaId,
                                 Set<Long> configOIDs,
                                 Set<Long> targetFinancialAreaOIDs,
                                 Set<Long> targetTimeLevelOIDs) {
        // The controller is passed to ServletAccess so that the request is tied to this UI
        // context.
        SchedulableServletRequestAbortController controller =
                new SchedulableServletRequestAbortController(this.uiContext);
        ServerAccessRunnable runnable = () -> {
            // The container takes target time levels before target financial areas, the reverse of
            // this method's parameter order.
            SalesTaxConfigsContainer container = new SalesTaxConfigsContainer(
                    timeLevelId,
                    financialAreaId,
                    configOIDs,
                    targetTimeLevelOIDs,
                    targetFinancialAreaOIDs);
            ((SalesTaxServlet) ServletAccess.get(SalesTaxServlet.class, controller))
                    .executeWritingTransferSalesTaxes(container);
        };
        try {
            UIText title = UIText.DE("Kopieren der Umsatz-/Vorsteuerkonfigurationen");
            // The success message follows only when this call returns without throwing
            // ServerAccessException; the catch turns that exception into an error message.
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    this.uiContext, title, runnable);
            this.showSuccessMessage();
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(this.uiContext, e);
        }
    }

    private void showSuccessMessage() {
        LNOptionPane.showInformationMessage(
                this.uiContext.getUiContainer(),
                UIText.DE("Fertig"),
                UIText.DE("Umsatz-/Vorsteuerkonfigurationen wurden erfolgreich in andere Journale übernommen."));
    }

}
