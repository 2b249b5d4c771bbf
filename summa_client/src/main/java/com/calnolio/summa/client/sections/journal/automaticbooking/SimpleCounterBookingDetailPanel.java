/*
 * Edits the counter account of a counter-booking rule by delegating layout, model binding and
 * editing to an AccountPanelBookingDataDetailProvider. The anonymous DataHolder tells the provider
 * which single model key holds the counter-booking detail and whether the legal entity partner may
 * be edited manually. The key and flag names switch between the Delta and SaldoWithPeriodicUpdate
 * variants by container value type. The constructor lays out the form, initDPSection binds the
 * provider to the model and context, and doActivate and doDeactivate attach and detach it.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.BookingDataDetailAccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.RowLegalEntityPartnerEditableController;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public final class SimpleCounterBookingDetailPanel extends CounterBookingRulesDetailPanel {

    private final AccountPanelBookingDataDetailProvider bookingDataProvider = new AccountPanelBookingDataDetailProvider();
    private final AccountPanelBookingDataDetailProvider.DataHolder dataHolder
            = new AccountPanelBookingDataDetailProvider.DataHolder() {
        // The partner is editable exactly when the model flag is false. A null flag value throws
        // NullPointerException on unboxing.
        private final RowLegalEntityPartnerEditableController legalEntityController =new RowLegalEntityPartnerEditableController() {
            @Override
            public boolean isLegalEntityPartnerIsEditable() {
                boolean isEditable;
                String flag = "DeltaDisableManualLegalEntityPartner";
                if (getContainerValueType() == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE) {
                    flag = "SaldoWithPeriodicUpdateDisableManualLegalEntityPartner";
                }

                isEditable = !((Boolean) model.get(flag)).booleanValue();
                return isEditable;
            }
        };

        // A single entry labelled "Gegenkonto" is returned. For example, with
        // SALDO_PERIODIC_UPDATE it is bound to "SaldoWithPeriodicUpdateCounterBookingDetail", and
        // with any other type to "DeltaCounterBookingDetail".
        @Override
        public List<AccountEditorEntry> createAccountEditorEntries() {
            String modelKey = "DeltaCounterBookingDetail";
            if (getContainerValueType() == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE) {
                modelKey = "SaldoWithPeriodicUpdateCounterBookingDetail";
            }
            return Collections.singletonList(new AccountEditorEntry.Builder()
                    .setCategory((NameData) UIName.DE("Gegenkonto"))
                    .setModelKey(modelKey)
                    .setLedgerAccountType(AccountEditorModel.AccountType.COUNTER_BOOKING_RULES_FOR_SALDO_PERIODIC_UPDATE_OR_DELTA)
                    .setRowLegalEntityPartnerEditableController(legalEntityController)
                    .getAccountEditorEntry()
            );
        }

        // This is the same key as the single editor entry, so the partner checkbox affects exactly
        // that row.
        @Override
        public Set<String> getLegalEntityPartnerCBDependentRowModelKeys() {
            String modelKey = "DeltaCounterBookingDetail";
            if (getContainerValueType() == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE) {
                modelKey = "SaldoWithPeriodicUpdateCounterBookingDetail";
            }
            return Collections.singleton(modelKey);
        }

        // The empty array means no further model keys are updated when the partner checkbox
        // changes.
        @Override
        public String[] getModelKeysForUpdateLegalEntityPartnerCB() {
            return new String[0];
        }

        @NotNull
        @Override
        public UIText getLegalEntityPartnerCBText() {
            return UIText.DE("Buchungen mit den Partnern der geplanten Zeitreihen auf Gegenkonto erstellen");
        }

        @Override
        public boolean showLegalEntityPartnerCB() {
            return true;
        }
    };

    /**
     * The layout is built at construction, before initDPSection binds the provider to a model, so
     * it must not depend on model data.
     */
    public SimpleCounterBookingDetailPanel() {
        buildPanel();
    }


    @Override public void setUsable(boolean usable)
    {
        super.setUsable(usable);
        this.bookingDataProvider.setFormUsable(usable);
    }

    /**
     * The value type is handed over before initialize, so the provider starts with the same Delta
     * or Saldo variant that the DataHolder's key methods compute.
     */
    @Override
    protected void initDPSection() {
        this.bookingDataProvider.setContainerValueType(getContainerValueType());
        this.bookingDataProvider.initialize(model, this.context,
                BookingDataDetailAccountEditorModel.TransactionTypeColumnMode.SHOW_IF_NECESSARY, dataHolder);

    }

    /**
     * The value type is set again on each activation, before attach, so the provider follows the
     * type current at that moment rather than the one from initialization.
     */
    @Override
    protected void doActivate() {
        this.bookingDataProvider.setContainerValueType(getContainerValueType());
        this.bookingDataProvider.attach();
    }

    @Override
    protected void doDeactivate() {
        this.bookingDataProvider.detach();
    }

    @Override
    protected void financialAreaChanged(FinancialAreaTreeDataNode area) {
        this.bookingDataProvider.setConsolidatableArea(area);
    }

    // *****************************************************************************************************************
    // HELPERS
    // *****************************************************************************************************************

    // Builds the panel layout, delegating to the account panel booking data detail provider.
    private void buildPanel() {
        this.bookingDataProvider.layoutPanel();

        VerticalFormFlowLayout.createEmbeddedDefault(this)
                    .addFillableRow(this.bookingDataProvider.getFormPanel())
                ;
    }

}
