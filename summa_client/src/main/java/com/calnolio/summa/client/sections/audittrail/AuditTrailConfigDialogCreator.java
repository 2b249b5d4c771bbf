/*
 * Builds and shows an OK/Cancel dialog with tabs for editing the audit-trail settings held in a
 * DPSectionModel. The constructor reads the current values from the model under string keys and
 * creates only the tabs that the AuditTrailPermissionManager allows. Business-event trails get
 * financial-area and valuation-level tabs, and currency-conversion trails get a currency tab. The
 * period tab depends only on configureAuditTrail. On commit, the values are written back under the
 * same keys, and selected financial areas are split by node type and folder ancestry, then
 * expanded into the subsidiary areas the current user may access.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.audittrail.configdialogtabs.ChangeCurrencyConversionTab;
import com.calnolio.summa.client.sections.audittrail.configdialogtabs.ChangeFinancialAreasTab;
import com.calnolio.summa.client.sections.audittrail.configdialogtabs.ChangePeriodTab;
import com.calnolio.summa.client.sections.audittrail.configdialogtabs.ChangeValuationLevelTab;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.DefaultConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingConstants;

import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances exist only inside showDialog, because the constructor is private. The tab fields are
 * set once in the constructor and later read by selectTab and commitDialog.
 */
public final class AuditTrailConfigDialogCreator {
    @NotNull
    private final DPSectionModel model;
    @NotNull
    private final AuditTrailPermissionManager permissionManager;

    /**
     * selectTab adds tabs to this model, and the pane below displays them.
     */
    @NotNull
    private final DefaultLNTabbedPaneModel tabbedPaneModel = new DefaultLNTabbedPaneModel();
    /**
     * The pane is the dialog's content, and prepareDialog uses it as the anchor to find the
     * enclosing XDialog.
     */
    @NotNull
    private final LNTabbedPane tabbedPane = new LNTabbedPane(tabbedPaneModel);

    /**
     * Stays null without configureAuditTrail permission; a null tab is neither added to the pane
     * nor read on commit.
     */
    @Nullable
    private ChangePeriodTab periodTab = null;

    /**
     * Set only for business-event trails when changeConfigAreas is granted.
     */
    @Nullable
    private ChangeFinancialAreasTab financialAreasTab = null;

    @Nullable
    private ChangeValuationLevelTab valuationLevelTab = null;

    @Nullable
    private ChangeCurrencyConversionTab currencyConversionTab = null;

    /**
     * Fully qualified delegate class names, compared against TreeDataNode.getDelegateClass() to
     * tell folder kinds apart while walking the area tree.
     */
    private static final String accountingAreaFolderClassName = "com.calnolio.summa.database." +
            "model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder";
    private static final String groupFolderClassName = "com.calnolio.summa.database." +
            "model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder";
    private static final String consolidationAreaFolderClassName = "com.calnolio.summa.database." +
            "model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder";
    private static final String consolidationDimensionFolderClassName = "com.calnolio.summa.database." +
            "model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder";

    /**
     * The suppression covers the unchecked casts of untyped model values to the list types the
     * tabs expect.
     */
    @SuppressWarnings("unchecked")
    private AuditTrailConfigDialogCreator(@NotNull DPSectionModel model, @NotNull ActiveTab tab,
                                          @NotNull AuditTrailPermissionManager permissionManager) {
        this.model = model;
        this.permissionManager = permissionManager;

        if (permissionManager.configureAuditTrail()) {
            periodTab = new ChangePeriodTab((TimeLevelTreeDataNode) model.get("timeLevel"),
                (Boolean) model.get("isWholePeriod"),
                (MonthRange) model.get("period"));
        }

        if (permissionManager.isBusinessEventAuditTrail()) {
            if (permissionManager.configureAuditTrail()) {
                // The model's collection is copied into a new ArrayList, so the tab works on its
                // own list rather than the one stored in the model.
                valuationLevelTab = new ChangeValuationLevelTab(
                    new ArrayList<>((Collection) model.getValue("valuationLevels")),
                    (Boolean) model.get("areAllValuationLevels"));
            }

            if (permissionManager.changeConfigAreas()) {
                List<AccountingAreaTreeDataNode> accountingAreas =
                    (List<AccountingAreaTreeDataNode>) model.get("accountingAreas");
                List<ConsolidationAreaTreeDataNode> consolidationAreas =
                    (List<ConsolidationAreaTreeDataNode>) model.get("consolidationAreas");
                List<DefaultConsolidatableElementTreeDataNode> consAreaFolders =
                    (List<DefaultConsolidatableElementTreeDataNode>) model.get("consolidationAreaFolders");
                List<DefaultConsolidatableElementTreeDataNode> accAreaFolders =
                    (List<DefaultConsolidatableElementTreeDataNode>) model.get("accountingAreaFolders");

                // The four model lists are merged in this order: accounting areas, consolidation
                // areas, accounting-area folders, consolidation-area folders. commitDialog later
                // splits the tab's result back into the same four keys.
                List<TreeDataNode> treeDataNodes = new ArrayList<>(accountingAreas);
                treeDataNodes.addAll(consolidationAreas);
                treeDataNodes.addAll(accAreaFolders);
                treeDataNodes.addAll(consAreaFolders);

                // A raw List cast passes the TreeDataNode list where the tab's constructor expects
                // a different element type.
                financialAreasTab = new ChangeFinancialAreasTab((List) treeDataNodes,
                    (Boolean) model.get("areAllFinancialAreas"));
            }
        } else if (permissionManager.isCurrencyConversionAuditTrail()) {
            if (permissionManager.configureAuditTrail()) {
                currencyConversionTab = new ChangeCurrencyConversionTab(
                    new ArrayList<>((Collection) model.getValue("currencyConversionsies")),
                    (Boolean) model.get("areAllCurrencyConversions"));
            }
        }

        // Must run last, after every tab field has been assigned, because selectTab adds only the
        // tabs that exist at that point.
        selectTab(tab);
    }

    /**
     * Single entry point: creates the tabs, then wires the builder's show and commit hooks to this
     * instance's prepareDialog and commitDialog.
     */
    public static void showDialog(@NotNull UIContext uiContext, @NotNull DPSectionModel model,
                                  @NotNull ActiveTab tab, @NotNull AuditTrailPermissionManager permissionManager) {
        AuditTrailConfigDialogCreator dialogCreator = new AuditTrailConfigDialogCreator(model, tab, permissionManager);

        DialogBuilder
            .forOKCancel(uiContext)
            .owner(uiContext.getXWindow())
            .title(UIText.DE("Dimensionen bearbeiten"))
            .content(dialogCreator.tabbedPane)
            .onShow(dialogCreator::prepareDialog)
            .onCommit(dialogCreator::commitDialog)
            .create()
            .show();
    }

    /**
     * Runs from the builder's onShow hook, once the pane sits inside a dialog, and invokes the
     * supplied Runnable only after resizing.
     */
    private void prepareDialog(@NotNull Runnable commitDialogStep) {
        XDialog xDialog = LNSwingUtilities.getXDialogAncestor(tabbedPane);

        // pack computes the preferred size first, then the width is raised to at least 500 and the
        // height fixed at 400. For example, a packed width of 420 becomes 500, while 650 stays
        // 650.
        xDialog.pack();
        // set a minimum dialog size
        xDialog.setSize(Math.max(500, xDialog.getWidth()), 400);

        commitDialogStep.run();
    }

    /**
     * Runs the supplied Runnable before writing anything back, then copies tab state into the
     * model. The all-flags are written whenever their tab exists, but the specific lists are
     * written only when "all" is not chosen.
     */
    private void commitDialog(@NotNull Runnable handleError) {
        handleError.run();

        if (periodTab != null) {
            model.set("isWholePeriod", periodTab.isWholeTimeLevelPeriod());
            model.set("period", periodTab.getPeriod());
        }

        if (permissionManager.isBusinessEventAuditTrail()) {
            if (financialAreasTab != null) {
                model.set("areAllFinancialAreas", financialAreasTab.areAllFinancialAreas());
                // When all financial areas are chosen, the four area lists and the subsidiary
                // lists keep their previous values in the model.
                if (!financialAreasTab.areAllFinancialAreas()) {
                    // getLegalEntities returns a mix of node kinds; the filters below sort them
                    // into the keys the constructor reads.
                    List<ConsolidatableElementTreeDataNode> legalEntities = financialAreasTab.getLegalEntities();

                    model.set("accountingAreas", filterAccountingAreas(legalEntities));
                    model.set("consolidationAreas", filterConsolidationAreas(legalEntities));
                    model.set("accountingAreaFolders", filterAccountingAreaFolders(legalEntities));
                    model.set("consolidationAreaFolders", filterConsolidationAreaFolders(legalEntities));

                    // Unlike the four filters above, these two walk folder entries down to the
                    // individual accounting and consolidation areas the security manager permits.
                    model.set("subsidiaryAccountingAreas", collectSubsidiaryAccountingAreas(legalEntities));
                    model.set("subsidiaryConsolidationAreas", collectSubsidiaryConsolidationAreas(legalEntities));
                }
            }
            if (valuationLevelTab != null) {
                model.set("areAllValuationLevels",
                    valuationLevelTab.areAllValuationLevels());
                if (!valuationLevelTab.areAllValuationLevels()) {
                    model.set("valuationLevels", valuationLevelTab.getValuationLevels());
                }
            }
        } else if (permissionManager.isCurrencyConversionAuditTrail()) {
            model.set("areAllCurrencyConversions",
                currencyConversionTab.areAllCurrencyConversions());
            if (!currencyConversionTab.areAllCurrencyConversions()) {
                model.set("currencyConversionsies", currencyConversionTab.getCurrencyConversions());
            }
        }
    }

    /**
     * The anonymous filter returns the cast node for AccountingAreaTreeDataNode entries and null
     * for all others. The result preserves the order of the input list.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    private List<AccountingAreaTreeDataNode> filterAccountingAreas(@NotNull List<ConsolidatableElementTreeDataNode> list) {
        return IteratorUtil.buildList(new IteratorUtil.TypeFilterIterator<AccountingAreaTreeDataNode,
            ConsolidatableElementTreeDataNode>(list.iterator()) {
            @Override
            public AccountingAreaTreeDataNode filter(@NotNull ConsolidatableElementTreeDataNode node) {
                return (node instanceof AccountingAreaTreeDataNode) ? (AccountingAreaTreeDataNode) node : null;
            }
        });
    }

    @NotNull
    private List<ConsolidationAreaTreeDataNode> filterConsolidationAreas(@NotNull List<ConsolidatableElementTreeDataNode> list) {
        return IteratorUtil.buildList(new IteratorUtil.TypeFilterIterator<ConsolidationAreaTreeDataNode,
            ConsolidatableElementTreeDataNode>(list.iterator()) {
            @Override
            public ConsolidationAreaTreeDataNode filter(@NotNull ConsolidatableElementTreeDataNode node) {
                return (node instanceof ConsolidationAreaTreeDataNode) ? (ConsolidationAreaTreeDataNode) node : null;
            }
        });
    }

    /**
     * Keeps DefaultConsolidatableElementTreeDataNode entries that are an accounting-area folder
     * themselves or lie below one, according to isUnderAccountingAreaFolder.
     */
    private List<DefaultConsolidatableElementTreeDataNode> filterAccountingAreaFolders(List<ConsolidatableElementTreeDataNode>
                                                                                           legalEntities) {
        return IteratorUtil
            .buildList(new IteratorUtil.TypeFilterIterator<DefaultConsolidatableElementTreeDataNode,
                ConsolidatableElementTreeDataNode>(legalEntities.iterator()) {
                @Override
                public DefaultConsolidatableElementTreeDataNode filter(ConsolidatableElementTreeDataNode e) {
                    return (e instanceof DefaultConsolidatableElementTreeDataNode
                        && isUnderAccountingAreaFolder(e)) ?
                        (DefaultConsolidatableElementTreeDataNode) e : null;
                }
            });
    }

    /**
     * Walks up the parent chain, and the first decisive node wins. An accounting-area folder gives
     * true, a group folder gives false, and reaching the root gives false. For example, a folder
     * under a group folder yields false even if an accounting-area folder sits higher up. Each
     * parent is cast to ConsolidatableElementTreeDataNode.
     */
    private boolean isUnderAccountingAreaFolder(@NotNull ConsolidatableElementTreeDataNode elementTreeDataNode) {
        if (elementTreeDataNode.getDelegateClass().equals(accountingAreaFolderClassName)) {
            return true;
        } else if (elementTreeDataNode.getDelegateClass().equals(groupFolderClassName)) {
            return false;
        } else if (elementTreeDataNode.getParent() == null) {
            return false;
        } else {
            return isUnderAccountingAreaFolder((ConsolidatableElementTreeDataNode) elementTreeDataNode.getParent());
        }
    }

    /**
     * Passes only entries that are DefaultConsolidatableElementTreeDataNode instances to the
     * recursive permission walk.
     */
    @NotNull
    private List<AccountingAreaTreeDataNode> collectSubsidiaryAccountingAreas(@NotNull List<ConsolidatableElementTreeDataNode> legalEntities) {
        return collectPermittedAccountingAreas(legalEntities
            .stream()
            .filter(node -> node instanceof DefaultConsolidatableElementTreeDataNode)
            .collect(Collectors.toList())
        );
    }

    /**
     * Depth-first walk in list order. An AccountingAreaTreeDataNode is collected only if the
     * security manager grants the permission created for its object ID. A node that fails that
     * test is descended into only if it is a DefaultConsolidatableElementTreeDataNode. For
     * example, folder F holding A1 (permitted), subfolder G with A2 (permitted), and A3 (denied)
     * yields [A1, A2].
     */
    @NotNull
    private List<AccountingAreaTreeDataNode> collectPermittedAccountingAreas(@NotNull List<? extends TreeDataNode> treeDataNodes) {
        List<AccountingAreaTreeDataNode> permittedAccAreas = new ArrayList<>();
        for (TreeDataNode treeDataNode : treeDataNodes) {
            if (treeDataNode instanceof AccountingAreaTreeDataNode
                && com.calnolio.permission.SecurityManager.current().hasPermission(DimensionAccess
                    .getInstance().getAccountingAreaDataModel()
                    .createPermission(treeDataNode.getObjectID(), false))) {
                permittedAccAreas.add((AccountingAreaTreeDataNode) treeDataNode);
            } else if (treeDataNode instanceof DefaultConsolidatableElementTreeDataNode) {
                List<AccountingAreaTreeDataNode> permittedAccAreasFromFolder =
                    collectPermittedAccountingAreas(treeDataNode.getChildren());
                // Inserting at size() appends, so a folder's areas follow the areas collected
                // before it.
                permittedAccAreas.addAll(permittedAccAreas.size(), permittedAccAreasFromFolder);
            }
        }

        return permittedAccAreas;
    }

    /**
     * Counterpart of filterAccountingAreaFolders, using isUnderConsolidationAreaFolder as the
     * ancestry test.
     */
    @NotNull
    private List<DefaultConsolidatableElementTreeDataNode> filterConsolidationAreaFolders(@NotNull List<ConsolidatableElementTreeDataNode>
                                                                                                        list) {
        return IteratorUtil
            .buildList(new IteratorUtil.TypeFilterIterator<DefaultConsolidatableElementTreeDataNode,
                ConsolidatableElementTreeDataNode>(list.iterator()) {
                @Override
                public DefaultConsolidatableElementTreeDataNode filter(ConsolidatableElementTreeDataNode e) {
                    return (e instanceof DefaultConsolidatableElementTreeDataNode && isUnderConsolidationAreaFolder(e))
                        ? (DefaultConsolidatableElementTreeDataNode) e : null;
                }
            });
    }

    /**
     * Walks up the parent chain: a group folder or consolidation-area folder gives true, and an
     * accounting-area folder gives false. Reaching the root without either throws
     * IllegalStateException, whereas the accounting-area variant returns false there. The group
     * folder counts as true here and as false in isUnderAccountingAreaFolder.
     */
    private boolean isUnderConsolidationAreaFolder(@NotNull ConsolidatableElementTreeDataNode elementTreeDataNode) {
        if (elementTreeDataNode.getDelegateClass().equals(groupFolderClassName)
            || elementTreeDataNode.getDelegateClass().equals(consolidationAreaFolderClassName)) {
            return true;
        } else if (elementTreeDataNode.getDelegateClass().equals(accountingAreaFolderClassName)) {
            return false;
        } else if (elementTreeDataNode.getParent() == null) {
            throw new IllegalStateException("snh: parent == null");
        } else {
            return isUnderConsolidationAreaFolder((ConsolidatableElementTreeDataNode) elementTreeDataNode.getParent());
        }
    }

    /**
     * Passes only DefaultConsolidatableElementTreeDataNode entries to the recursive
     * consolidation-area walk.
     */
    private List<ConsolidationAreaTreeDataNode> collectSubsidiaryConsolidationAreas(@NotNull List<ConsolidatableElementTreeDataNode> legalEntities) {
        return collectPermittedConsolidationAreas(legalEntities
            .stream()
            .filter(node -> node instanceof DefaultConsolidatableElementTreeDataNode)
            .collect(Collectors.toList())
        );
    }

    /**
     * Same depth-first walk as collectPermittedAccountingAreas, checked against the
     * consolidation-area data model's permissions.
     */
    private List<ConsolidationAreaTreeDataNode> collectPermittedConsolidationAreas(@NotNull List<? extends TreeDataNode> treeDataNodes) {
        List<ConsolidationAreaTreeDataNode> permittedConsAreas = new ArrayList<>();
        for (TreeDataNode treeDataNode : treeDataNodes) {
            // A consolidation-dimension folder is skipped before any type test, so none of its
            // descendants are collected.
            if (treeDataNode.getDelegateClass().equals(consolidationDimensionFolderClassName)) {
                continue;
            }
            if (treeDataNode instanceof ConsolidationAreaTreeDataNode
                && com.calnolio.permission.SecurityManager.current().hasPermission(DimensionAccess
                    .getInstance().getConsolidationAreaDataModel()
                    .createPermission(treeDataNode.getObjectID(), false))) {
                permittedConsAreas.add((ConsolidationAreaTreeDataNode) treeDataNode);
            } else if (treeDataNode instanceof DefaultConsolidatableElementTreeDataNode) {
                List<ConsolidationAreaTreeDataNode> permittedConsAreasFromFolder =
                    collectPermittedConsolidationAreas(treeDataNode.getChildren());
                permittedConsAreas.addAll(permittedConsAreas.size(), permittedConsAreasFromFolder);
            }
        }

        return permittedConsAreas;
    }

    /**
     * Tabs are added in a fixed order. The period tab comes first if it exists, followed by the
     * financial-area and valuation-level tabs for business-event trails, or otherwise the
     * currency-conversion tab.
     */
    private void selectTab(@NotNull ActiveTab tab) {
        tabbedPane.setTabPlacement(SwingConstants.TOP);

        if (periodTab != null) {
            tabbedPaneModel.addTab(periodTab, periodTab.getTitle());
        }
        if (permissionManager.isBusinessEventAuditTrail()) {
            if (financialAreasTab != null) {
                tabbedPaneModel.addTab(financialAreasTab, financialAreasTab.getTitle());
            }
            if (valuationLevelTab != null) {
                tabbedPaneModel.addTab(valuationLevelTab, valuationLevelTab.getTitle());
            }
        } else {
            tabbedPaneModel.addTab(currencyConversionTab, currencyConversionTab.getTitle());
        }

        // If the requested tab was not created, no current tab is set here.
        switch (tab) {
            case PERIOD_TAB:
                if (periodTab != null) {
                    tabbedPane.setCurrentTab(periodTab);
                }
                break;
            case FINANCIAL_AREAS_TAB:
                if (financialAreasTab != null) {
                    tabbedPane.setCurrentTab(financialAreasTab);
                }
                break;
            case VALUATION_LEVEL_TAB:
                if (valuationLevelTab != null) {
                    tabbedPane.setCurrentTab(valuationLevelTab);
                }
                break;
            case CURRENCY_TAB:
                tabbedPane.setCurrentTab(currencyConversionTab);
                break;
        }
    }

    /**
     * Tells showDialog which tab to show first; a value whose tab does not exist leaves the
     * selection unchanged.
     */
    public enum ActiveTab {
        PERIOD_TAB, FINANCIAL_AREAS_TAB, VALUATION_LEVEL_TAB, CURRENCY_TAB
    }
}
