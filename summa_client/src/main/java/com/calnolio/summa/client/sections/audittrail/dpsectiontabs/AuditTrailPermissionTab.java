/*
 * Shows a detail-panel tab for an audit trail, with a description label, a link to a configuration
 * dialog and a tree table of financial areas and periods. initDPSection must run before activate,
 * because refreshTable reads the section model and detail panel context stored there. activate
 * sets the texts for the audit trail kind, builds a new table model and registers one listener on
 * ten section-model properties. Each change then replaces the model, and deactivate removes those
 * same listeners. setUsable merges the permission manager's checks with the lock supplier to
 * decide whether the table can be edited.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.summa.client.sections.audittrail.AuditTrailConfigDialogCreator;
import com.calnolio.summa.client.sections.audittrail.AuditTrailPermissionManager;
import com.calnolio.summa.client.sections.financialAreaTable.AreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.FinancialAreaTreeTableModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class AuditTrailPermissionTab extends DPSectionTab {

    private DPSectionModel sectionModel;
    private DetailPanelContext<?> detailPanelContext;
    /**
     * Created once and kept; refreshTable only swaps its model, so the layout added in initUI
     * stays valid.
     */
    private LNTreeTable treeTable = new LNTreeTable();
    /**
     * Assigned only in refreshTable, so it first exists after activate; the deactivate paths
     * assume it is set.
     */
    private FinancialAreaTreeTableModel treeTableModel;
    /**
     * Read by the listener to decide whether the outgoing and incoming models must be deactivated
     * and activated around a rebuild.
     */
    private boolean active;

    private final LNHyperlink configLink = new LNHyperlink(Text.valueOf("Text wird beim activate() abhängig vom Typ gesetzt"));
    private final MultiLineLabel descriptionLabel = new MultiLineLabel(Text.valueOf("Text wird beim activate() abhängig vom Typ gesetzt"));

    private final AuditTrailPermissionController controller = new AuditTrailPermissionController();
    /**
     * Queried on every setUsable call, so a lock that changes later takes effect on the next call.
     */
    private final Supplier<Boolean> lockedSupplier;
    private final AuditTrailPermissionManager permissionManager;

    // Rebuilds the table model whenever a relevant property of the section model changes
    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

        // The old model is deactivated before refreshTable overwrites the field, and the new one
        // is activated afterwards, so no replaced model is left active.
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (active) {
                treeTableModel.deactivate();
            }
            refreshTable();
            if (active) {
                treeTableModel.activate();
            }
        }
    };

    public AuditTrailPermissionTab(@NotNull Supplier<Boolean> lockedSupplier, AuditTrailPermissionManager permissionManager) {
        super(Text.valueOf("Titel wird beim activate() abhängig vom Typ gesetzt."));
        this.lockedSupplier = lockedSupplier;
        this.permissionManager = permissionManager;

        // The dialog opens on the tab matching the audit trail kind; if the manager reports
        // neither kind, clicking does nothing.
        configLink.addActionListener(actionEvent -> {
            if (permissionManager.isBusinessEventAuditTrail()) {
                AuditTrailConfigDialogCreator.showDialog(detailPanelContext, sectionModel, AuditTrailConfigDialogCreator.ActiveTab.FINANCIAL_AREAS_TAB, permissionManager);
            } else if (permissionManager.isCurrencyConversionAuditTrail()) {
                AuditTrailConfigDialogCreator.showDialog(detailPanelContext, sectionModel, AuditTrailConfigDialogCreator.ActiveTab.CURRENCY_TAB, permissionManager);
            }
        });
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);

        // A denied period-table edit overrides everything: with usable true and not locked, the
        // table still stays unusable. Otherwise it is usable only when usable is true and the
        // supplier returns false.
        if (permissionManager.editPeriodTableDenied()) {
            treeTable.setUsable(false);
        } else {
            treeTable.setUsable(usable && !lockedSupplier.get());
        }

        // The link's visibility ignores the lock and depends only on usable and the manager's link
        // permission.
        configLink.setVisible(usable && permissionManager.showLinkInPeriodTable());
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        sectionModel = dpSection.getDPSectionModel();
        detailPanelContext = dpSection.getDetailPanelContext();
    }

    @Override
    protected void activate() {
        // Set first so the listener, once registered below, wraps each rebuild in model deactivate
        // and activate.
        active = true;

        updateTexts();

        refreshTable();
        // The same listener instance is registered under each property name; deactivate must
        // remove exactly these names, or stale registrations keep rebuilding the table.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("type", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("accountingAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("accountingAreaFolders", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("subsidiaryAccountingAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("consolidationAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("consolidationAreaFolders", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("subsidiaryConsolidationAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("areAllFinancialAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("currencyConversionsies", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("areAllCurrencyConversions", propertyChangeListener);
        // The first model is activated only after the listeners are in place, matching the reverse
        // order in deactivate.
        treeTableModel.activate();
    }

    @Override
    protected void deactivate() {
        active = false;

        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("type", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("accountingAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("accountingAreaFolders", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("subsidiaryAccountingAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("consolidationAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("consolidationAreaFolders", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("subsidiaryConsolidationAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("areAllFinancialAreas", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("currencyConversionsies", propertyChangeListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("areAllCurrencyConversions", propertyChangeListener);
        treeTableModel.deactivate();
    }

    @Override
    protected void initUI() {
        FormLayout contentPanelLayout = getContentPanelLayout();

        // The three components stack in column 0 as rows 0 to 2, with only the label and table set
        // to fill.
        contentPanelLayout.add(0, 0, descriptionLabel, FormAlignment.BOTH_FILL);
        contentPanelLayout.add(0, 1, configLink, FormAlignment.NORTHWEST);

        contentPanelLayout.add(0, 2, treeTable, FormAlignment.BOTH_FILL);
    }

    private void refreshTable() {
        ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig();
        // The section's type property must hold an AuditTrailType, or the cast fails before any
        // model is built.
        AreaValueOrganizer valueOrganizer = controller.createValueOrganizer(sectionModel, (AuditTrailType) sectionModel.get("type"));

        // Receives true for opening a period and false for closing one. If the manager denies the
        // change, an error dialog with the matching message appears and false is returned; for
        // example, a denied close gives the close message and false. Otherwise it returns true.
        Function<Boolean, Boolean> checkPeriodPrivilege = open -> {
            if (permissionManager.periodChangeDenied(open)) {
                UIText messageLabel = UIText.iif(open)
                        .thenDE("Sie sind nicht berechtigt, eine Periode zu öffnen!")
                        .otherwise("Sie sind nicht berechtigt, eine Periode zu schließen!")
                        .build();
                LNOptionPane.showErrorMessage(detailPanelContext.getXWindow(), UIText.DE("Fehler"), messageLabel);
                return false;
            }
            return true;
        };

        // A new model is built on every call, and this method does not deactivate the previous
        // one; callers handle that.
        treeTableModel = new AuditTrailFinancialAreaTableModel(sectionModel, appFrameViewConfig, valueOrganizer, checkPeriodPrivilege);
        treeTable.setModel(treeTableModel);
        treeTable.setFormatModel(treeTableModel);
        // Hides the root and expands every node so all areas show at once.
        treeTable.setRootVisible(false);
        treeTable.setAddCPMenuItems(false);
        treeTable.expandAll();
    }

    private void updateTexts() {
        // If the manager reports neither kind, the title, label and link keep their earlier texts,
        // or the placeholders on first activation.
        if (permissionManager.isBusinessEventAuditTrail()) {
            setTitle(controller.getEditPermissionTitle());
            descriptionLabel.setText(controller.getPermissionDescription());
            configLink.setText(controller.getPermissionAreasLabel());
        } else if (permissionManager.isCurrencyConversionAuditTrail()) {
            setTitle(UIText.DE("Wechselkurse und Perioden"));
            descriptionLabel.setText(UIText.DE("In folgenden Perioden können Wechselkurse geändert werden:"));
            configLink.setText(UIText.DE("Wechselkurse bearbeiten"));
        }
    }

}
