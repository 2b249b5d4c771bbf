/*
 * Holds the automatic payment booking rules of a time-level node as a series of time-dependent
 * parts, each covering a month range, and renders them as a report. The outer container fixes the
 * booking type to TYPE_PAYMENT_BOOKING, creates default parts through createEmptyPart and gives
 * callers a report generator. Each part carries a base period mode, an optional sales tax, a
 * payment mode, a list of partial payment items and three optional accounts. Editing goes through
 * a value map: fillPanelDataMap writes a part's values under string keys, and updateBy reads them
 * back under the same keys. The generator turns each part into a report row, with one cell per
 * column key.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportColumn;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public final class PaymentBookingRulesDataContainer extends AbstractSalesTaxHolderCounterBookingRulesDataContainer<PaymentBookingRulesDataContainer.PaymentBookingTimeDependentPartContainer> {

    /**
     * Keys of the report columns; getCellContent dispatches on them, so a new constant needs its
     * own branch there, or rendering that column ends in the IllegalStateException.
     */
    private enum PaymentBookingColumn {
        TYPE,
        MONTHRANGE,
        BASE,
        SALESTAX,
        PAYMENT_MODE_TYPE,
        PAYMENT_MODE_DETAIL,
        CASH_ACCOUNT,
        LIABILITY_ACCOUNT,
        DEPOSIT_ACCOUNT
    }

    /**
     * One report column per key, in display order, each with a German header; the generator
     * returns this same array instance rather than a copy.
     */
    private final DynamicMediaDocumentReportColumn<PaymentBookingColumn>[] reportColumns = new DynamicMediaDocumentReportColumn[]{
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.TYPE, UIText.DE("Typ"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.MONTHRANGE, UIText.DE("Zeitraum"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.BASE, UIText.DE("Basis"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.SALESTAX, UIText.DE("Umsatz-/Vorsteuerkonfiguration"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.PAYMENT_MODE_TYPE, UIText.DE("Zahlungswirksamkeit-Typ"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.PAYMENT_MODE_DETAIL, UIText.DE("Zahlungswirksamkeit-Detail"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.CASH_ACCOUNT, UIText.DE("Bankkonto"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.LIABILITY_ACCOUNT, UIText.DE("Forderungs- bzw. Verbindlichkeitskonto"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<PaymentBookingColumn>(PaymentBookingColumn.DEPOSIT_ACCOUNT, UIText.DE("Konto für erhaltene bzw. geleistete Anzahlungen"), (byte) 2, (byte) 1)
    };

    /**
     * Fixes the container type to payment booking; the node and value type are handed to the base
     * class unchanged.
     */
    public PaymentBookingRulesDataContainer(final TimeLevelTreeDataNode node, final CounterBookingContainerValueType valueType) {
        super(CounterBookingContainerType.TYPE_PAYMENT_BOOKING, node, valueType);
    }

    /**
     * Used only by cloneContainer; what is copied from the other container is decided by the base
     * class.
     */
    private PaymentBookingRulesDataContainer(final PaymentBookingRulesDataContainer otherContainer) {
        super(otherContainer);
    }

    @Override
    public CounterBookingRulesDataContainer cloneContainer() {
        return new PaymentBookingRulesDataContainer(this);
    }

    @Override
    public PaymentBookingTimeDependentPartContainer createEmptyPart(final MonthRange monthRange) {
        return PaymentBookingTimeDependentPartContainer.createEmptyPartContainer(monthRange);
    }

    @Override
    public CounterBookingRulesDataContainer.ReportGenerator getReportGenerator(final TimeLevelTreeDataNode node) {
        return new PaymentBookingReportGenerator(node);
    }

    /**
     * Settings of one time slice; the base class keeps the month range and the sales tax, and this
     * class adds the payment-specific fields.
     */
    public static final class PaymentBookingTimeDependentPartContainer extends AbstractSalesTaxHolderCounterBookingRulesDataContainer.SalesTaxHolderTimeDependentPartContainer<PaymentBookingTimeDependentPartContainer> {

        private BasePeriodMode basePeriodMode;
        private PaymentMode paymentMode;
        private final List<PartialPaymentItemContainer> partialPaymentList = new ArrayList<>();
        private AccountTreeDataNode cashAccount;
        private AccountTreeDataNode liabilityAccount;
        private AccountTreeDataNode depositAccount;

        /**
         * Defaults are base mode CURRENTMONTH, instant payment, no sales tax, no accounts and one
         * partial item built for CURRENTMONTH. The immutable singleton list is fine here because
         * the constructor copies its items into its own list.
         */
        public static PaymentBookingTimeDependentPartContainer createEmptyPartContainer(final MonthRange monthRange) {
            final BasePeriodMode basePeriodMode = BasePeriodMode.CURRENTMONTH;
            final PaymentMode paymentMode = PaymentMode.INSTANT_PAYMENT;
            return new PaymentBookingTimeDependentPartContainer(monthRange, basePeriodMode, null, paymentMode, Collections.singletonList(new PartialPaymentItemContainer(BasePeriodMode.CURRENTMONTH)),
                    null, null, null);
        }

        /**
         * Each partial item is cloned into this part's own list, so later changes to the caller's
         * list or items do not reach this part. A null list fails in the loop with a
         * NullPointerException. Account nodes are kept as references.
         */
        public PaymentBookingTimeDependentPartContainer(final MonthRange monthRange, final BasePeriodMode basePeriodMode, final SalesTaxTreeDataNode salesTax, final PaymentMode paymentMode,
                                                        final List<PartialPaymentItemContainer> partialPaymentList, final AccountTreeDataNode cashAccount, final AccountTreeDataNode liabilityAccount,
                                                        final AccountTreeDataNode depositAccount) {
            super(monthRange, salesTax);
            this.basePeriodMode = basePeriodMode;
            this.paymentMode = paymentMode;
            for (final PartialPaymentItemContainer currentItem : partialPaymentList) {
                this.partialPaymentList.add(currentItem.clone());
            }
            this.cashAccount = cashAccount;
            this.liabilityAccount = liabilityAccount;
            this.depositAccount = depositAccount;
        }

        /**
         * Goes through the main constructor, so partial items are cloned while accounts and sales
         * tax are shared with the source part.
         */
        public PaymentBookingTimeDependentPartContainer(final PaymentBookingTimeDependentPartContainer otherContainer) {
            this(otherContainer.getMonthRange(),
                    otherContainer.basePeriodMode,
                    otherContainer.getSalesTax(),
                    otherContainer.paymentMode,
                    otherContainer.partialPaymentList,
                    otherContainer.cashAccount,
                    otherContainer.liabilityAccount,
                    otherContainer.depositAccount);
        }

        public BasePeriodMode getBasePeriodMode() {
            return basePeriodMode;
        }

        public PaymentMode getPaymentMode() {
            return paymentMode;
        }

        public AccountTreeDataNode getCashAccount() {
            return cashAccount;
        }

        public AccountTreeDataNode getLiabilityAccount() {
            return liabilityAccount;
        }

        public AccountTreeDataNode getDepositAccount() {
            return depositAccount;
        }

        /**
         * Returns a new list of cloned items, so callers can edit it without changing this part.
         */
        public List<PartialPaymentItemContainer> getPartitialPaymentList() {
            return copyPartialPaymentList();
        }

        @Override
        @NotNull
        public UITextBlock getDetailString() {
            // Builds text such as "Basis: <mode title>, <sales tax or 'keine USt'>, <payment mode>
            // <detail>, " followed by the three account views. It requires basePeriodMode and
            // paymentMode to be non-null. Only the deposit account, which comes last, is appended
            // with the flag set to true.
            final UITextBlockGlobalBuilder uiTextBlockGlobalBuilder = UITextBlockGlobalBuilder.create();
            uiTextBlockGlobalBuilder.append((Data) UIName.DE("Basis:")).appendSpace().append((Data) this.basePeriodMode.getTitle()).append(", ");
            uiTextBlockGlobalBuilder.append((getSalesTax() == null) ? (Data) UIText.DE("keine USt") : getSalesTax().getNameData()).append(", ");
            uiTextBlockGlobalBuilder.append(this.paymentMode.toString()).appendSpace();
            uiTextBlockGlobalBuilder.append(this.getPaymentModeDetail());
            uiTextBlockGlobalBuilder.append(", ");
            appendIdentifiableView(uiTextBlockGlobalBuilder, cashAccount, false);
            appendIdentifiableView(uiTextBlockGlobalBuilder, liabilityAccount, false);
            appendIdentifiableView(uiTextBlockGlobalBuilder, depositAccount, true);
            return uiTextBlockGlobalBuilder.toUITextBlock();
        }

        /**
         * Reads the keys that fillPanelDataMap writes, and the strings must match exactly,
         * including their differing prefixes. A missing key sets the field to null. A missing list
         * key makes addAll fail with a NullPointerException.
         */
        @Override
        public void updateBy(final Map<String, Object> valueMap) {
            this.basePeriodMode = (BasePeriodMode) valueMap.get("DELTA_KEY_basePeriodMode");
            setSalesTax((SalesTaxTreeDataNode) valueMap.get("DELTA_KEY_salesTax"));
            this.paymentMode = (PaymentMode) valueMap.get("DELTA_KEY_paymentMode");
            // Clearing first makes the map's list replace the current items instead of being
            // appended to them.
            this.partialPaymentList.clear();
            this.partialPaymentList.addAll((List<PartialPaymentItemContainer>) valueMap.get("DELTA_KEY_partialPaymentList"));
            this.cashAccount = (AccountTreeDataNode) valueMap.get("DELTA_cashAccount");
            this.liabilityAccount = (AccountTreeDataNode) valueMap.get("DELTA_liabilityAccount");
            this.depositAccount = (AccountTreeDataNode) valueMap.get("KEY_despositAccount");
        }

        @Override
        public void fillPanelDataMap(final Map<String, Object> valueMap) {
            // The list is put as a copy, so edits in the panel do not touch this part until
            // updateBy runs. The available payment modes are added only for the panel; updateBy
            // does not read them back.
            valueMap.put("DELTA_KEY_basePeriodMode", this.basePeriodMode);
            valueMap.put("DELTA_KEY_salesTax", getSalesTax());
            valueMap.put("DELTA_KEY_paymentMode", this.paymentMode);
            valueMap.put("DELTA_KEY_partialPaymentList", this.copyPartialPaymentList());
            valueMap.put("DELTA_KEY_paymentModeList", CounterBookingContainerType.TYPE_PAYMENT_BOOKING.getPaymentModes());
            valueMap.put("DELTA_cashAccount", this.cashAccount);
            valueMap.put("DELTA_liabilityAccount", this.liabilityAccount);
            valueMap.put("KEY_despositAccount", this.depositAccount);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final PaymentBookingTimeDependentPartContainer that = (PaymentBookingTimeDependentPartContainer) o;

            if (this.basePeriodMode != that.basePeriodMode) {
                return false;
            }
            if ((this.cashAccount != null) ? !this.cashAccount.equals(that.cashAccount) : (that.cashAccount != null)) {
                return false;
            }
            if ((this.depositAccount != null) ? !this.depositAccount.equals(that.depositAccount) : (that.depositAccount != null)) {
                return false;
            }
            if ((this.liabilityAccount != null) ? !this.liabilityAccount.equals(that.liabilityAccount) : (that.liabilityAccount != null)) {
                return false;
            }
            if (!this.partialPaymentList.equals(that.partialPaymentList)) {
                return false;
            }
            if (this.paymentMode != that.paymentMode) {
                return false;
            }
            if ((this.getSalesTax() != null) ? !this.getSalesTax().equals(that.getSalesTax()) : (that.getSalesTax() != null)) {
                return false;
            }
            if (AbstractTimeDependentCounterBookingRulesDataContainer.compareMonthRanges(this.getMonthRange(), that.getMonthRange()) != 0) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = this.basePeriodMode.hashCode();
            result = 31 * result + ((this.getSalesTax() != null) ? this.getSalesTax().hashCode() : 0);
            result = 31 * result + this.paymentMode.hashCode();
            result = 31 * result + this.partialPaymentList.hashCode();
            result = 31 * result + ((this.cashAccount != null) ? this.cashAccount.hashCode() : 0);
            result = 31 * result + ((this.liabilityAccount != null) ? this.liabilityAccount.hashCode() : 0);
            result = 31 * result + ((this.depositAccount != null) ? this.depositAccount.hashCode() : 0);
            return result;
        }

        @Override
        protected PaymentBookingTimeDependentPartContainer doCreateCopy() {
            return new PaymentBookingTimeDependentPartContainer(this);
        }

        /**
         * Deep-copies the list by calling clone on each item; both the getter and fillPanelDataMap
         * go through it.
         */
        private List<PartialPaymentItemContainer> copyPartialPaymentList() {
            final List<PartialPaymentItemContainer> result = new ArrayList<>();
            for (final PartialPaymentItemContainer currentItem : this.partialPaymentList) {
                result.add(currentItem.clone());
            }
            return result;
        }

        @NotNull
        private Data getPaymentModeDetail() {
            if (this.paymentMode == PaymentMode.INSTANT_PAYMENT) {
                return (Data) UIText.DE("Sofort Zahlungswirksam");
            }
            final StringBuilder result = new StringBuilder();
            for (int i = 0; i < this.partialPaymentList.size(); i++) {
                result.append(this.partialPaymentList.get(i).toString());
                if (i < (this.partialPaymentList.size() - 1)) {
                    result.append(", ");
                }
            }
            return (Data) Text.safeValueOf(result.toString());
        }
    }

    /**
     * This is an inner class, so it reads the enclosing container's reportColumns. Each report row
     * belongs to one part, looked up by its row key.
     */
    private final class PaymentBookingReportGenerator extends AbstractTimeDependentCounterBookingRulesDataContainer<PaymentBookingTimeDependentPartContainer>.TimeDependentCounterBookingRulesReportGenerator {

        protected PaymentBookingReportGenerator(final TimeLevelTreeDataNode node) {
            super(node);
        }

        @Override
        public DynamicMediaDocumentReportColumn[] getReportColumns() {
            return PaymentBookingRulesDataContainer.this.reportColumns;
        }

        @Override
        public MediaPart[] getCellContent(final DynamicMediaDocumentReportColumn column, final String rowKey, final int rowIndex) {
            // The part is looked up before the column check, even for TYPE and MONTHRANGE. Those
            // two cells come from base-class helpers that work from the row key.
            final PaymentBookingTimeDependentPartContainer partContainer = getPartContainerByRowKey(rowKey);
            if (column.getColumnKey() == PaymentBookingColumn.TYPE) {
                return getType(rowKey);
            }
            if (column.getColumnKey() == PaymentBookingColumn.MONTHRANGE) {
                return getMonthRange(rowKey);
            }
            if (column.getColumnKey() == PaymentBookingColumn.BASE) {
                return new MediaPart[]{new TextContent((Data) partContainer.getBasePeriodMode().getTitle())};
            }
            if (column.getColumnKey() == PaymentBookingColumn.SALESTAX) {
                return createHyperlink(partContainer.getSalesTax());
            }
            if (column.getColumnKey() == PaymentBookingColumn.PAYMENT_MODE_TYPE) {
                return new MediaPart[]{new TextContent(partContainer.getPaymentMode().toString())};
            }
            // getPaymentModeDetail is private to the part class, but it is reachable here because
            // both classes are nested in the same top-level class.
            if (column.getColumnKey() == PaymentBookingColumn.PAYMENT_MODE_DETAIL) {
                return new MediaPart[]{new TextContent(partContainer.getPaymentModeDetail())};
            }
            // Account and sales tax cells are rendered as hyperlinks to the referenced node.
            if (column.getColumnKey() == PaymentBookingColumn.CASH_ACCOUNT) {
                return createHyperlink(partContainer.getCashAccount());
            }
            if (column.getColumnKey() == PaymentBookingColumn.LIABILITY_ACCOUNT) {
                return createHyperlink(partContainer.getLiabilityAccount());
            }
            if (column.getColumnKey() == PaymentBookingColumn.DEPOSIT_ACCOUNT) {
                return createHyperlink(partContainer.getDepositAccount());
            }
            throw new IllegalStateException("snh: unknown columnKey: " + column.getColumnKey());
        }
    }
}
