/*
 * Detail section for the balance lead-over business event. It adds an account or position picker
 * to the general panel and keeps the server-computed data in its model current. activate picks the
 * info-table config according to whether the financial area has profit centers, binds the picker
 * to the model key ReceivableAccountOrPosition, and listens to that key and to profitCenter. While
 * the section is usable, each change asks the model to refresh its container from the server.
 * deactivate undoes the listeners and the picker. initDPSection must run before activate, because
 * it creates the profit-center config that activate may choose.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.sections.journal.balanceleadover.configuration.ConfigurationDPSectionTab;
import com.calnolio.summa.client.sections.journal.balanceleadover.values.ValuesDPSectionTab;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BalanceLeadOverBEDPSection extends AbstractBEDPSection
{
    /**
     * Used when the financial area has no profit centers. Its first argument is null, unlike the
     * profit-center config built in initDPSection.
     */
    private final static BEInfoTableConfig defaultConfig = new BEInfoTableConfig(null,
        BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
        BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS);

    private final AccountSelectionField accountSelectionField;

    /**
     * Only for being able to switch off updating (refreshing) the model/container e.g. if the section is not yet
     * filled.
     * */
    private boolean usable;

    /**
     * Built in initDPSection, so it stays null until that method has run. activate hands it to the
     * general panel when the area has profit centers.
     */
    private BEInfoTableConfig profitCenterConfig;

    public BalanceLeadOverBEDPSection()
    {
        super();
        this.accountSelectionField = new AccountSelectionField();
        initUI();
    }

    /**
     * One instance serves both key registrations, so deactivate removes exactly what activate
     * added. While usable is false, changes are ignored and no container refresh happens.
     */
    private final PropertyChangeListener modelChangeListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent arg0)
        {
            if (usable) {
                ((BalanceLeadOverBEDPSectionModel) model).refreshContainer(context, false);
            }
        }
    };

    protected void fillGeneralPanelNorthFormLayout(FormLayout layout)
    {
        // Caps the width at 1000 pixels and keeps the field's own maximum height.
        this.accountSelectionField.setMaximumSize(new Dimension(1000, (int) this.accountSelectionField.getMaximumSize()
            .getHeight()));
        layout.add(0, 2, LNLabel.createCaption(UIText.DE("Konto/Position:")), FormAlignment.LABEL_WEST);
        layout.add(1, 2, this.accountSelectionField, FormAlignment.WEST);
    }

    public final void activate()
    {
        super.activate();
        final FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) this.model.get("financialArea");
        final boolean hasProfitCenters = financialArea.hasProfitCenters();
        // The choice is made anew on each activation.
        this.getGeneralPanel().setConfig(hasProfitCenters ? this.profitCenterConfig : defaultConfig);

        this.model.getPropertyChangeFacade().addPropertyChangeListener("ReceivableAccountOrPosition",
            this.modelChangeListener);
        this.model.getPropertyChangeFacade().addPropertyChangeListener("profitCenter", this.modelChangeListener);

        // selectable accounts are limited to the ledgers surrounding the managed general ledger
        final long managedGeneralLedger = financialArea.getGeneralLedgerOID();
        final long[] validGeneralLedgers = StatisticsUtil.readSurroundingLedgerOIDs(managedGeneralLedger, this.getContext());
        // The picker writes its selection to ReceivableAccountOrPosition, the key the listener
        // watches. Choosing an account therefore triggers a container refresh while the section is
        // usable.
        this.accountSelectionField.initSelectionField((ClarkAppFrameViewConfig) this.context.getAppFrameViewConfig(),
            AccountSelectionFieldConfig.create(validGeneralLedgers, true, false),
            AccountSelectionFieldValidatorFactory.createAccountsAndBookablePositionsValidatorNotNull(), this.model,
            "ReceivableAccountOrPosition");
        this.accountSelectionField.activate();
    }

    public final void deactivate()
    {
        // Removes the two registrations made in activate, using the same listener instance.
        super.deactivate();
        this.model.getPropertyChangeFacade().removePropertyChangeListener("ReceivableAccountOrPosition",
            this.modelChangeListener);
        this.model.getPropertyChangeFacade().removePropertyChangeListener("profitCenter", this.modelChangeListener);

        this.accountSelectionField.deactivate();
    }

    public final void setUsableComponents(boolean usable)
    {
        super.setUsableComponents(usable);

        // The flag is stored before any refresh is scheduled, so listener events arriving from
        // here on already see the new state.
        this.usable = usable;
        if (usable)
        {
            // Deferred through invokeLater. It recomputes the container once the section becomes
            // usable, because the listener skipped any changes made while the section was
            // unusable.
            LNSwingUtilities.invokeLater(() -> ((BalanceLeadOverBEDPSectionModel) this.model).refreshContainer(
                getContext(), false));
        }
    }

    public final void initDPSection()
    {
        super.initDPSection();
        // The general panel starts with defaultConfig; activate may later swap in
        // profitCenterConfig.
        this.getGeneralPanel().initValues(this.model, defaultConfig);
        this.profitCenterConfig =
            new BEInfoTableConfig(BEInfoTableConfig.ConsolidatableSelectionType.AREA_AND_UNIT_AND_NULL,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS, () ->
                {
                    // The fourth argument throws if it is ever invoked, so this config supplies no
                    // value for a missing profit center.
                    throw new UnsupportedOperationException("snh: For BalanceLeadOverBE ProfitCenter could not be null!");
                });
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager()
    {
        // ConfigurationDPSectionTab is passed on its own, ahead of the array that holds the values
        // tab and the description tab.
        return new DPSectionTabManager(new ConfigurationDPSectionTab(),
            new DPSectionTab[]{new ValuesDPSectionTab(), new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
    }

    @NotNull
    public Data getTitle()
    {
        return UIText.DE("Überleitung des Hauptbuchs");
    }

    @Nullable
    public HelpID getHelpID()
    {
        // Reads the profitCenter key into financialArea. Only an AccountingAreaTreeDataNode under
        // that key yields a help ID; any other value, or null, yields none.
        final Object financialArea = this.model.get("profitCenter");
        if (financialArea instanceof FinancialAreaTreeDataNode)
        {
            final FinancialAreaTreeDataNode areaTreeDataNode = (FinancialAreaTreeDataNode) financialArea;
            if (areaTreeDataNode instanceof AccountingAreaTreeDataNode)
            {
                return HelpID.create("GeneralLedgerTransitionAccountingArea");
            }
        }
        return null;
    }

    public Class getDPSectionModelClass()
    {
        // The casts of model to BalanceLeadOverBEDPSectionModel in this class assume the model is
        // an instance of the class returned here.
        return BalanceLeadOverBEDPSectionModel.class;
    }
}
