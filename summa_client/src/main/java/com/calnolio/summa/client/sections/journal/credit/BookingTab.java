/*
 * Builds the tab where the accounts for booking a credit are chosen: a hint label above an
 * AccountEditor whose rows bind account choices to keys of the section's panel model.
 * initDPSection must run before the editor has a model. It captures the section's PanelModel,
 * builds the editor model from it and hands that model to the editor along with the section's view
 * config. initUI only arranges the widgets, so it does not depend on the model. Some rows are
 * shown or hidden by boolean flags in the panel model, and one row's category label follows the
 * stored credit type.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditor;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.BookingDataDetailAccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.RowCategoryController;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEBookingDataContainer;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Tab for choosing the accounts used to book a credit.
 */
final class BookingTab extends DPSectionTab {
    /**
     * Panel-model key read by CreditTypeRowCategory; the stored value must be a Byte for the cast
     * there to succeed.
     */
    private static final String creditTypeKey = "creditType";

    /**
     * Created with the tab so that initUI can place it and initDPSection can configure it
     * independently.
     */
    private final AccountEditor accountEditor = new AccountEditor();
    private final MultiLineLabel hintLabel = new MultiLineLabel(
            UIText.DE(
                    "Bitte geben Sie hier alle relevanten Informationen ein, damit der Kredit korrekt gebucht werden kann."));

    /**
     * Null until initDPSection runs; buildAccountModel and both row controller classes read it, so
     * none of them may be used before then.
     */
    private PanelModel panelModel;

    public BookingTab() {
        super(UIText.DE("Buchen"));
    }

    /**
     * Nothing is cached here; the row controllers read the panel model each time the editor asks
     * them.
     */
    @Override
    protected void activate() {
    }

    @Override
    protected void deactivate() {
    }

    @Override
    protected void initDPSection(final DPSection section) {
        // The cast requires the tab to be attached to an AbstractBEDPSection, otherwise a
        // ClassCastException is thrown. The field must be set before buildAccountModel, which
        // passes it to the editor model and the flag controllers.
        this.panelModel = ((AbstractBEDPSection) section).getModel();
        this.accountEditor.setAccountEditorModelAndViewConfig(buildAccountModel(), ((AbstractBEDPSection) section)
                .getViewConfig());
    }

    @Override
    protected void initUI() {
        final InnerFormPanel formPanel = new InnerFormPanel();
        // The editor sits in its own embedded form panel anchored west, so it keeps its natural
        // width inside the stretched cell.
        FormLayout.createEmbeddedDefault(formPanel).add(0, 0, this.accountEditor, FormLayout.WEST);

        final FormLayout contentPanelLayout = getContentPanelLayout();
        this.hintLabel.setFakePreferredSize(true, false);
        // Row 0 holds the hint stretched across the width; row 1 holds the editor panel filling
        // both directions.
        contentPanelLayout.add(0, 0, this.hintLabel, FormLayout.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 1, formPanel, FormLayout.BOTH_FILL);

        // Lets spare horizontal space go to the editor's column.
        contentPanelLayout.addColumnToFillIfSpaceAvailable(formPanel);
    }

    /**
     *
     * @return the model, never {@code null}
     */
    private AccountEditorModel buildAccountModel() {
        // Each entry ties a category label to a CreditBEBookingDataContainer key and the account
        // type allowed for it. Entries are added in display order, and the transaction type column
        // is hidden.
        final BookingDataDetailAccountEditorModel model =
                new BookingDataDetailAccountEditorModel(this.panelModel,
                        BookingDataDetailAccountEditorModel.TransactionTypeColumnMode.HIDE);

        // Kreditkonto
        model.addEntry(new AccountEditorEntry.Builder().setCategory(UIName.DE("Kreditkonto")).setModelKey(
                CreditBEBookingDataContainer.Key.CREDIT_BALANCE.getModelKey()).setLedgerAccountType(
                AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE)
                .getAccountEditorEntry());
        // Gegenkonto fuer Kreditaufnahme/Kreditgewaehrung
        final RowCategoryController rowCategoryController = new CreditTypeRowCategory();
        // The category is taken once from the controller with the current credit type. The
        // controller is also attached to the entry, so the editor can ask it for the label again
        // later.
        model.addEntry(new AccountEditorEntry.Builder().setCategory(rowCategoryController.getCategory())
                .setModelKey(CreditBEBookingDataContainer.Key.BORROWING_BANK.getModelKey())
                .setLedgerAccountType(
                        AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BANK)
                .setRowCategoryController(rowCategoryController).getAccountEditorEntry());
        // Gegenkonto fuer laufende Tilgung
        model.addEntry(new AccountEditorEntry.Builder().setCategory(UIName.DE("Gegenkonto f\u00fcr laufende Tilgung"))
                .setModelKey(CreditBEBookingDataContainer.Key.REPAYMENT_BANK.getModelKey()).setLedgerAccountType(
                AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BANK)
                .enablePaintDelimiter().getAccountEditorEntry());
        // Laufende Zinsen
        model.addEntry(new AccountEditorEntry.Builder().setCategory(UIName.DE("Laufende Zinsen"))
                .setModelKey(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK.getModelKey()).setLedgerAccountType(
                AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BANK)
                .getAccountEditorEntry());
        // The interest GUV row has no category of its own and takes a SUB_LEDGER_VZ_ACCOUNT; its
        // delimiter closes the interest group.
        model.addEntry(new AccountEditorEntry.Builder()
                .setModelKey(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV.getModelKey())
                .setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT)
                .enablePaintDelimiter()
                .getAccountEditorEntry());

        // One controller instance serves both the bank row and the GUV row for fees, so the two
        // rows appear and disappear together with the "feesEnabled" flag.
        final RowVisibilityController rowVisibility = new RowVisibilityByFlag(this.panelModel, "feesEnabled");
        // Gebuehren
        model.addEntry(new AccountEditorEntry.Builder()
                .setCategory(UIName.DE("Geb\u00fchren"))
                .setModelKey(CreditBEBookingDataContainer.Key.FEE_BANK.getModelKey())
                .setLedgerAccountType(AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BANK)
                .setRowVisibilityController(rowVisibility)
                .getAccountEditorEntry());
        model.addEntry(new AccountEditorEntry.Builder()
                .setModelKey(CreditBEBookingDataContainer.Key.FEE_GUV.getModelKey())
                .setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT)
                .enablePaintDelimiter()
                .setRowVisibilityController(rowVisibility)
                .getAccountEditorEntry());
        // Abgrenzungskonto für zinsen und gebühren
        model.addEntry(new AccountEditorEntry.Builder().setCategory(UIName.DE("Abgrenzungskonto f\u00fcr Zinsen und Geb\u00fchren")).setModelKey(
                CreditBEBookingDataContainer.Key.ACCRUAL_BALANCE.getModelKey()).setLedgerAccountType(
                AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE)
                .enablePaintDelimiter()
                .getAccountEditorEntry());

        // Bereitstellungszinsen
        final RowVisibilityController rowVisibility2 = new RowVisibilityByFlag(this.panelModel, "commitmentInterestEnabled");
        // The commitment interest bank and GUV rows share rowVisibility2 in the same way,
        // following "commitmentInterestEnabled".
        model.addEntry(new AccountEditorEntry.Builder()
                .setCategory(UIName.DE("Bereitstellungszinsen"))
                .setModelKey(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_BANK.getModelKey())
                .setLedgerAccountType(AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BANK)
                .setRowVisibilityController(rowVisibility2)
                .getAccountEditorEntry());
        model.addEntry(new AccountEditorEntry.Builder()
                .setModelKey(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_GUV.getModelKey())
                .setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT)
                .enablePaintDelimiter()
                .setRowVisibilityController(rowVisibility2)
                .getAccountEditorEntry());

        // Only the single unscheduled repayment row depends on this flag.
        final RowVisibilityController rowVisibility3 = new RowVisibilityByFlag(this.panelModel, "unscheduledRepaymentEnabled");
        // Sondertilgung
        model.addEntry(
                new AccountEditorEntry.Builder().setCategory(UIName.DE("Sondertilgungen")).setModelKey(
                        CreditBEBookingDataContainer.Key.UNSCHEDULED_REPAYMENT_BANK.getModelKey()).setLedgerAccountType(
                        AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BANK)
                        .setRowVisibilityController(rowVisibility3)
                        .getAccountEditorEntry());

        // Registers the flag keys with the editor model in addition to the account keys bound by
        // the entries.
        model.addAdditionalPanelModelKeys(
                "commitmentInterestEnabled",
                "feesEnabled",
                "unscheduledRepaymentEnabled",
                "subsequentBorrowingEnabled");

        return model;
    }

    /**
     * Names the counter account row after the credit type.
     */
    private final class CreditTypeRowCategory implements RowCategoryController {
        @Override
        @NotNull
        public NameData getCategory() {
            // The unboxing cast throws a NullPointerException if no credit type is stored and a
            // ClassCastException if it is not a Byte. A value of 0 selects the first label; any
            // other value, such as 1, selects the second.
            final byte creditType = (Byte) BookingTab.this.panelModel.get(creditTypeKey);
            return (creditType == 0) ? UIName
                    .DE("Gegenkonto f\u00fcr Kreditaufnahme") : UIName.DE("Gegenkonto f\u00fcr Kreditgew\u00e4hrung");
        }
    }

    /**
     * Row visibility backed by a named boolean flag in the panel model. The flag is read on every
     * call, so the row follows later changes of the flag.
     */
    private static class RowVisibilityByFlag implements RowVisibilityController {

        private final PanelModel panelModel;
        private final String flagKey;

        public RowVisibilityByFlag(final PanelModel panelModel, final String flagKey) {
            this.panelModel = panelModel;
            this.flagKey = flagKey;
        }

        @Override
        public boolean isRowVisible() {
            // Unboxing means a missing flag throws a NullPointerException rather than hiding the
            // row.
            return (Boolean) this.panelModel.get(this.flagKey);
        }
    }

}
