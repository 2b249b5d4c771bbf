/*
 * Defines the accrual kind of counter-booking rule container. The outer class creates, copies and
 * reports on time-dependent parts, and the nested part class holds the settings for one month
 * range. Each part carries a sales tax, a period, an auto-repeat flag with a list of percentages,
 * a payment mode with partial-payment items, and cash, liability and delta accounts. Settings move
 * between a part and an editing panel through a string-keyed map: fillPanelDataMap writes the
 * values and updateBy reads them back under the same keys. The report generator looks up a part by
 * row key and renders one cell for each column key.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.dynamicreport.DynamicMediaDocumentReportColumn;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public final class AccrualBookingRulesDataContainer extends
        AbstractSalesTaxHolderCounterBookingRulesDataContainer<AccrualBookingRulesDataContainer.AccrualBookingTimeDependentPartContainer> {
    /**
     * The container type is always TYPE_ACCRUAL_BOOKING here; only the tree node and the value
     * type vary.
     */
    public AccrualBookingRulesDataContainer(TimeLevelTreeDataNode node, CounterBookingContainerValueType type) {
        super(CounterBookingContainerType.TYPE_ACCRUAL_BOOKING, node, type);
    }

    /**
     * Reached only through cloneContainer, so a clone keeps the concrete accrual type and whatever
     * the superclass copy constructor carries over.
     */
    private AccrualBookingRulesDataContainer(AccrualBookingRulesDataContainer source) {
        super(source);
    }

    @Override
    public CounterBookingRulesDataContainer cloneContainer() {
        return new AccrualBookingRulesDataContainer(this);
    }

    @Override
    public AccrualBookingTimeDependentPartContainer createEmptyPart(MonthRange monthRange) {
        return AccrualBookingTimeDependentPartContainer.createEmptyPartContainer(monthRange);
    }

    @Override
    public ReportGenerator getReportGenerator(TimeLevelTreeDataNode periodContext) {
        return new AccrualReportGenerator(periodContext);
    }

    /**
     * The month range and sales tax are held by the superclass; the fields below hold the rest of
     * one range's accrual settings.
     */
    public static final class AccrualBookingTimeDependentPartContainer extends SalesTaxHolderTimeDependentPartContainer<AccrualBookingTimeDependentPartContainer> {
        private int period;
        private boolean autoRepeat;
        /**
         * The field is final, so updateBy replaces the contents of this list in place rather than
         * assigning a new list.
         */
        private final List<Long> percentageRepeatList = new ArrayList<>();
        private PaymentMode paymentMode;
        private final List<PartialPaymentItemContainer> partialPaymentList = new ArrayList<>();
        private AccountTreeDataNode cashAccount;
        private AccountTreeDataNode liabilityAccount;
        private AccountTreeDataNode deltaAccount;

        /**
         * Defaults are no sales tax, period 12, no auto-repeat, an empty percentage list, delayed
         * payment, a single partial-payment item based on CURRENTMONTH, and all three accounts
         * null.
         */
        public static AccrualBookingTimeDependentPartContainer createEmptyPartContainer(MonthRange monthRange) {
            return new AccrualBookingTimeDependentPartContainer(monthRange, null, 12, false,
                    Collections.<Long>emptyList(), PaymentMode.DELAYED_PAYMENT,
                    Collections.singletonList(new PartialPaymentItemContainer(BasePeriodMode.CURRENTMONTH)), null, null, null);
        }

        public AccrualBookingTimeDependentPartContainer(MonthRange monthRange, SalesTaxTreeDataNode salesTax, int period, boolean autoRepeat, List<Long> percentageRepeatList, PaymentMode paymentMode, List<PartialPaymentItemContainer> partialPaymentList, AccountTreeDataNode cashAccount, AccountTreeDataNode liabilityAccount, AccountTreeDataNode deltaAccount) {
            super(monthRange, salesTax);
            this.period = period;
            this.autoRepeat = autoRepeat;
            // The values are copied into this part's own list, so later changes to the caller's
            // list do not reach this part.
            this.percentageRepeatList.addAll(percentageRepeatList);
            this.paymentMode = paymentMode;
            // What is stored is the object returned by each item's clone(), not the caller's item.
            for (PartialPaymentItemContainer partialPaymentItemContainer : partialPaymentList) {
                this.partialPaymentList.add(partialPaymentItemContainer.clone());
            }
            this.cashAccount = cashAccount;
            this.liabilityAccount = liabilityAccount;
            this.deltaAccount = deltaAccount;
        }

        /**
         * Routes through the main constructor, so the copy gets its own lists and cloned
         * partial-payment items; doCreateCopy uses this constructor.
         */
        public AccrualBookingTimeDependentPartContainer(AccrualBookingTimeDependentPartContainer source) {
            this(source.getMonthRange(), source.getSalesTax(), source.period, source.autoRepeat,
                    source.percentageRepeatList, source.paymentMode,
                    source.partialPaymentList, source.cashAccount, source.liabilityAccount, source.deltaAccount);
        }

        public int getPeriod() {
            return period;
        }

        public boolean isAutoRepeat() {
            return autoRepeat;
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

        public AccountTreeDataNode getDeltaAccount() {
            return deltaAccount;
        }

        /**
         * Each call returns a new list, so adding to it or removing from it leaves this part
         * unchanged; the items inside are the objects this part holds.
         */
        public List<PartialPaymentItemContainer> getPartitialPaymentList() {
            return new ArrayList<>(partialPaymentList);
        }

        public List<Long> getPercentageRepeatList() {
            return percentageRepeatList;
        }

        /**
         * Builds a one-line summary: the sales tax name, or "keine USt" when none is set, then ",
         * ", the payment mode title, a space, the payment detail and ", ", followed by the cash,
         * liability and delta accounts. Only the last of these three calls passes true.
         */
        @Override
        @NotNull
        public UITextBlock getDetailString() {
            final UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
            builder.append(getSalesTax() == null ? UIText.DE("keine USt") : getSalesTax().getNameData()).append(", ");
            builder.append(paymentMode.getTitle()).appendSpace();
            builder.append(getPaymentDetail());
            builder.append(", ");
            appendIdentifiableView(builder, cashAccount, false);
            appendIdentifiableView(builder, liabilityAccount, false);
            appendIdentifiableView(builder, deltaAccount, true);
            return builder.toUITextBlock();
        }

        /**
         * Reverses fillPanelDataMap using the same keys. The period and auto-repeat keys must hold
         * non-null values, because intValue and Boolean unboxing throw NullPointerException on
         * null; the two list keys must hold lists for addAll.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void updateBy(Map<String, Object> panelDataMap) {
            setSalesTax((SalesTaxTreeDataNode) panelDataMap.get("SALDO_KEY_salesTax"));
            period = ((FormattedNumber) panelDataMap.get("SALDO_KEY_period")).intValue();
            autoRepeat = (Boolean) panelDataMap.get("SALDO_KEY_isAutoRepeat");
            // Clearing and then refilling keeps the final list instances and replaces their
            // contents.
            percentageRepeatList.clear();
            percentageRepeatList.addAll((List<Long>) panelDataMap.get("SALDO_KEY_percentageRepeatList"));
            paymentMode = (PaymentMode) panelDataMap.get("SALDO_KEY_paymentMode");
            partialPaymentList.clear();
            // Items are taken from the map as given; the items that fillPanelDataMap put there
            // were already clones.
            partialPaymentList.addAll((List<PartialPaymentItemContainer>) panelDataMap.get("SALDO_KEY_partialPaymentList"));
            cashAccount = (AccountTreeDataNode) panelDataMap.get("SALDO_cashAccount");
            liabilityAccount = (AccountTreeDataNode) panelDataMap.get("SALDO_liabilityAccount");
            deltaAccount = (AccountTreeDataNode) panelDataMap.get("deltaAccountforsaldowithperiodicupdate");
        }

        @Override
        public void fillPanelDataMap(Map<String, Object> panelDataMap) {
            panelDataMap.put("SALDO_KEY_salesTax", getSalesTax());
            panelDataMap.put("SALDO_KEY_period", new FormattedNumber(period, 0, false));
            panelDataMap.put("SALDO_KEY_isAutoRepeat", autoRepeat);
            panelDataMap.put("SALDO_KEY_percentageRepeatList", new ArrayList<>(percentageRepeatList));
            panelDataMap.put("SALDO_KEY_paymentMode", paymentMode);
            panelDataMap.put("SALDO_KEY_partialPaymentList", copyPartialPaymentList());
            // Offers the payment modes selectable for accrual booking; updateBy does not read this
            // key back.
            panelDataMap.put("SALDO_KEY_paymentModeList", CounterBookingContainerType.TYPE_ACCRUAL_BOOKING.getPaymentModes());
            panelDataMap.put("SALDO_cashAccount", cashAccount);
            panelDataMap.put("SALDO_liabilityAccount", liabilityAccount);
            panelDataMap.put("deltaAccountforsaldowithperiodicupdate", deltaAccount);
        }

        /**
         * Checks the superclass state first and then every field. Month ranges are compared with
         * compareMonthRanges rather than equals, so two ranges it rates as 0 count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            AccrualBookingTimeDependentPartContainer that = (AccrualBookingTimeDependentPartContainer) o;

            if (autoRepeat != that.autoRepeat) return false;
            if (period != that.period) return false;
            if (cashAccount != null ? !cashAccount.equals(that.cashAccount) : that.cashAccount != null) return false;
            if (deltaAccount != null ? !deltaAccount.equals(that.deltaAccount) : that.deltaAccount != null) return false;
            if (liabilityAccount != null ? !liabilityAccount.equals(that.liabilityAccount) : that.liabilityAccount != null)
                return false;
            // Equal lists need the same items in the same order, as judged by the items' own
            // equals.
            if (!partialPaymentList.equals(that.partialPaymentList)) return false;
            if (paymentMode != that.paymentMode) return false;
            if (!percentageRepeatList.equals(that.percentageRepeatList)) return false;
            if (getSalesTax() != null ? !getSalesTax().equals(that.getSalesTax()) : that.getSalesTax() != null)
                return false;
            if (compareMonthRanges(getMonthRange(), that.getMonthRange()) != 0) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Starts from the superclass hash and folds in the same fields that equals checks,
            // using the 31 * result pattern. paymentMode is dereferenced without a null check, so
            // a part must have a payment mode before it is hashed.
            int result = super.hashCode();
            result = 31 * result + (getSalesTax() != null ? getSalesTax().hashCode() : 0);
            result = 31 * result + period;
            result = 31 * result + (autoRepeat ? 1 : 0);
            result = 31 * result + percentageRepeatList.hashCode();
            result = 31 * result + paymentMode.hashCode();
            result = 31 * result + partialPaymentList.hashCode();
            result = 31 * result + (cashAccount != null ? cashAccount.hashCode() : 0);
            result = 31 * result + (liabilityAccount != null ? liabilityAccount.hashCode() : 0);
            result = 31 * result + (deltaAccount != null ? deltaAccount.hashCode() : 0);
            return result;
        }

        @Override
        protected AccrualBookingTimeDependentPartContainer doCreateCopy() {
            return new AccrualBookingTimeDependentPartContainer(this);
        }

        /**
         * Gives the panel map a fresh list of cloned items, so the panel cannot alter the items
         * this part holds.
         */
        private Object copyPartialPaymentList() {
            final List<PartialPaymentItemContainer> result = new ArrayList<>();
            for (PartialPaymentItemContainer partialPaymentItemContainer : partialPaymentList) {
                result.add(partialPaymentItemContainer.clone());
            }
            return result;
        }

        @NotNull
        private Data getPaymentDetail() {
            if (paymentMode == PaymentMode.INSTANT_PAYMENT) {
                return UIText.DE("Sofort Zahlungswirksam");
            } else {
                final StringBuilder builder = new StringBuilder();
                for (int i = 0; i < partialPaymentList.size(); i++) {
                    builder.append(partialPaymentList.get(i).toString());
                    if (i < partialPaymentList.size() - 1) {
                        builder.append(", ");
                    }
                }
                return Text.safeValueOf(builder.toString());
            }
        }

    }

    /**
     * As a non-static inner class, the generator reads the columns array of the container that
     * created it.
     */
    private class AccrualReportGenerator extends TimeDependentCounterBookingRulesReportGenerator {

        protected AccrualReportGenerator(TimeLevelTreeDataNode periodContext) {
            super(periodContext);
        }

        @Override
        public DynamicMediaDocumentReportColumn[] getReportColumns() {
            return columns;
        }

        @SuppressWarnings("deprecation")
        @Override
        public MediaPart[] getCellContent(DynamicMediaDocumentReportColumn column, String rowKey, int monthsRelativeToReference) {
            // The part is looked up before the column check, even for TYPE and MONTHRANGE, which
            // pass only the row key on.
            final AccrualBookingTimeDependentPartContainer partContainer = getPartContainerByRowKey(rowKey);

            // Each ColumnKey has one branch. TYPE and MONTHRANGE use helpers from the base
            // generator, and the other branches render one field of the part.
            if (column.getColumnKey() == ColumnKey.TYPE) {
                return getType(rowKey);
            } else if (column.getColumnKey() == ColumnKey.MONTHRANGE) {
                return getMonthRange(rowKey);
            } else if (column.getColumnKey() == ColumnKey.SALESTAX) {
                return createHyperlink(partContainer.getSalesTax());
            } else if (column.getColumnKey() == ColumnKey.PAYMENT_MODE_TYPE) {
                return new MediaPart[]{new TextContent(partContainer.getPaymentMode().toString())};
            } else if (column.getColumnKey() == ColumnKey.PAYMENT_MODE_DETAIL) {
                return new MediaPart[]{new TextContent(partContainer.getPaymentDetail())};
            } else if (column.getColumnKey() == ColumnKey.CASH_ACCOUNT) {
                return createHyperlink(partContainer.getCashAccount());
            } else if (column.getColumnKey() == ColumnKey.LIABILITY_ACCOUNT) {
                return createHyperlink(partContainer.getLiabilityAccount());
            } else if (column.getColumnKey() == ColumnKey.DELTA_ACCOUNT) {
                return createHyperlink(partContainer.getDeltaAccount());
            }
            // Reached only for a key that has no branch, so a new ColumnKey needs a branch here as
            // well as an entry in columns.
            throw new IllegalStateException("snh: unknown columnKey: " + column.getColumnKey());
        }
    }

    /**
     * Every constant appears once in the columns array and once in getCellContent.
     */
    private enum ColumnKey {
        TYPE,
        MONTHRANGE,
        SALESTAX,
        PAYMENT_MODE_TYPE,
        PAYMENT_MODE_DETAIL,
        CASH_ACCOUNT,
        LIABILITY_ACCOUNT,
        DELTA_ACCOUNT;
    }

    /**
     * This is an instance field, built once per container and returned as-is by getReportColumns,
     * in this order. A generic array cannot be created directly, so a raw array is assigned to the
     * typed field.
     */
    private final DynamicMediaDocumentReportColumn<ColumnKey>[] columns = new DynamicMediaDocumentReportColumn[]{
            new DynamicMediaDocumentReportColumn<>(ColumnKey.TYPE, UIText.DE("Typ"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<>(ColumnKey.MONTHRANGE, UIText.DE("Zeitraum"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<>(ColumnKey.SALESTAX, UIText.DE("Umsatz-/Vorsteuerkonfiguration"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<>(ColumnKey.PAYMENT_MODE_TYPE, UIText.DE("Zahlungswirksamkeit-Typ"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<>(ColumnKey.PAYMENT_MODE_DETAIL, UIText.DE("Zahlungswirksamkeit-Detail"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<>(ColumnKey.CASH_ACCOUNT, UIText.DE("Bankkonto"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<>(ColumnKey.LIABILITY_ACCOUNT, UIText.DE("Forderungs- bzw. Verbindlichkeitskonto"), (byte) 2, (byte) 1),
            new DynamicMediaDocumentReportColumn<>(ColumnKey.DELTA_ACCOUNT, UIText.DE("GuV-Konto"), (byte) 2, (byte) 1),
    };

}
