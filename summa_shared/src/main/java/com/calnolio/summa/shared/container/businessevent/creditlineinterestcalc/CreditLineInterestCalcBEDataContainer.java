/*
 * Holds the settings of a credit line interest calculation business event and moves them between
 * this container and an editing panel through a string-keyed map. fillPanelDataMap writes the
 * fields into the map, together with a copy of the interest rate configuration, copied account
 * holders, and the externally supplied expired months and booked values. doUpdateBy reads the
 * edited values back, first letting the rate configuration update itself from the same map.
 * Validation builds a bulleted list of missing settings under a singular or plural heading, and
 * validate shows that list in an error dialog when it is not NIL.
 */
package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions.BankBookingPeriodicity;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions.DeltaBookingPeriodicity;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions.SaldoType;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * getName and getTimeLevel, used by the validators, and the doUpdateBy and fillPanelDataMap hooks
 * come from BusinessEventDataContainer.
 */
public class CreditLineInterestCalcBEDataContainer extends BusinessEventDataContainer
{
    /**
     * Convenience method for creating a new CreditLineInterestCalcBEDataContainer. It puts an interest rate
     * configuration with a percentage of 0.0 for the last month of the given {@code initialMonthRange} into the
     * interest rate configuration container, open-ended ({@code Long.MAX_VALUE}).
     * 
     * @param initialMonthRange
     *            the initial month range
     * @param transactionCurrency
     *            the transaction currency
     * @return a new CreditLineInterestCalcBEDataContainer
     */
    public static CreditLineInterestCalcBEDataContainer createNewContainer(final MonthRange initialMonthRange,
            final TransactionCurrencyTreeDataNode transactionCurrency)
    {
        final CreditLineInterestCalcBEDataContainer container = new CreditLineInterestCalcBEDataContainer(transactionCurrency);

        // Only the last month of the range is used, so the zero-rate entry starts at that month
        // and this call adds nothing for the earlier months of the range.
        container.interestRateConfigurationContainer.putInterestRateConfiguration(initialMonthRange.getLastMonth(),
                Long.MAX_VALUE, 0.0);

        return container;
    }

    /**
     * Boxed and unset on a new container; it is filled through setObjectID and handed to the panel
     * under "BusinessEventOID", but doUpdateBy never reads it back.
     */
    private Long objectID;

    private SaldoType saldoType = SaldoType.MONTH_BEGIN;

    /**
     * With both periodicities at their MONTHLY defaults, the accrual-account check in the
     * validators does not fire, so a fresh container needs no accrual account.
     */
    private BankBookingPeriodicity bankBookingPeriodicity = BankBookingPeriodicity.MONTHLY;
    private DeltaBookingPeriodicity deltaBookingPeriodicity = DeltaBookingPeriodicity.MONTHLY;

    /**
     * Read through calculateGraduatedInterests() and exchanged with the panel under the key of the
     * same name in both directions.
     */
    private boolean calculateGraduatedInterests;

    /**
     * The panel keys are "baseValuationLevel" for the base level, "valuationLevel" for the target
     * level and "profitCenter" for the profit center.
     */
    private IdentifiableView baseValuationLevel;
    private IdentifiableView targetValuationLevel;
    private IdentifiableView profitCenter;

    /**
     * The list instance never changes: doUpdateBy and addCalculationBaseValueHolder change it in
     * place, and the getter hands out this same list. Validation reports it as missing when it is
     * empty or holds only nulls.
     */
    private final List<IdentifiableView> calculationBaseValueHolders;

    /**
     * fillPanelDataMap reads its decimal digits, so it must be set before the panel map is filled.
     */
    private TransactionCurrencyTreeDataNode transactionCurrency;

    /**
     * The validators call getAccount() on these containers without null checks. They do so on the
     * positive and negative pairs every time, and on accrualBank only when the periodicity
     * condition holds.
     */
    private BookingDataDetailContainer interestRatePositiveBank;
    private BookingDataDetailContainer interestRatePositiveGuV;
    private BookingDataDetailContainer interestRateNegativeBank;
    private BookingDataDetailContainer interestRateNegativeGuV;
    private BookingDataDetailContainer accrualBank;

    /**
     * Range problems are delegated to its validate(monthRange). The panel receives the result of
     * createCopy(), while doUpdateBy lets the configuration update itself from the map.
     */
    private InterestRateConfigurationContainer interestRateConfigurationContainer;

    /**
     * Both collections are final and only refilled through their setters, so the instances put
     * into the panel map under "invalidMonths" and "bookedValues" stay the same objects across
     * setter calls; doUpdateBy does not read them back.
     */
    private final Set<Month> expiredMonths = new HashSet<Month>();
    private final Map<Long, Map<Month, Long>> bookedValues = new HashMap<Long, Map<Month, Long>>();

    /**
     * The valuation levels and profit center stay null and the holder list stays empty, so
     * validation lists those until they are filled.
     */
    public CreditLineInterestCalcBEDataContainer(final TransactionCurrencyTreeDataNode transactionCurrency)
    {
        // All five booking containers start non-null, which the account checks in the validators
        // depend on.
        this.interestRatePositiveBank = new BookingDataDetailContainer();
        this.interestRatePositiveGuV = new BookingDataDetailContainer();
        this.interestRateNegativeBank = new BookingDataDetailContainer();
        this.interestRateNegativeGuV = new BookingDataDetailContainer();
        this.accrualBank = new BookingDataDetailContainer();

        this.calculationBaseValueHolders = new ArrayList<IdentifiableView>();

        // Starts uninitialized; createNewContainer adds the first rate entry on top of this.
        this.interestRateConfigurationContainer = InterestRateConfigurationContainer
                .createUninitializedInterestRateConfigurationContainer();

        this.transactionCurrency = transactionCurrency;
    }

    /**
     * Replaces the contents rather than the map, so a map instance already given to a panel sees
     * the new values; an empty argument just clears it.
     */
    public void setBookedValues(final Map<Long, Map<Month, Long>> bookedValuesMap)
    {
        bookedValues.clear();
        bookedValues.putAll(bookedValuesMap);
    }

    /**
     * Duplicate months collapse because the target is a set; for example, [m, m, n] leaves two
     * months.
     */
    public void setExpiredMonths(final List<Month> expiredMonthList)
    {
        expiredMonths.clear();
        expiredMonths.addAll(expiredMonthList);
    }

    /**
     * No duplicate or null check is made here; a null holder is kept, and only an all-null list is
     * reported as missing.
     */
    public void addCalculationBaseValueHolder(final IdentifiableView calculationBaseValueHolder)
    {
        calculationBaseValueHolders.add(calculationBaseValueHolder);
    }

    @Override
    @NotNull
    public BusinessEventType getBusinessEventType()
    {
        return BusinessEventType.CREDIT_LINE_INTEREST_CALC_BE;
    }

    @Override
    public boolean validate(final UIContext context)
    {
        // Uses the no-argument variant, so the rate configuration is checked with a null month
        // range and the result is Text.NIL when nothing is missing.
        final Data errorMessage = validateAndReturnErrorMessage();
        boolean state = errorMessage.isNIL();

        // The dialog is raised only on failure; on success nothing is shown and true is returned.
        if (!state)
        {
            LNExceptionDialogCreator.newDialog(context)
                    .withTitle(UIText.DE("Fehler"))
                    .withMessage(errorMessage)
                    .show();
        }

        return state;
    }

    /**
     * Validates this objects' data. The data is consistent if everything is set up correct so that a calculation is
     * possible. If not, a gui message is created which shows the user what is missing to set up a calculation.
     * 
     * @param monthRange
     *            the month range passed to the interest rate configuration check (may be null)
     * @return the gui message, empty if nothing is missing
     */
    @NotNull
    public Data validateAndReturnErrorMessage(@Nullable final MonthRange monthRange)
    {
        final UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        // Counts missing items to choose the singular or plural heading. Each account pair adds
        // one to the count whether one or both of its accounts are missing.
        int missingInformationCount = 0;

        // Each missing item is appended as its own line break followed by a dash bullet.
        if (getName().isNIL())
        {
            builder.append("\n- ").append(UIText.DE("Name"));
            ++missingInformationCount;
        }
        if (getTimeLevel() == null)
        {
            builder.append("\n- ").append(UIText.DE("Datenebene"));
            ++missingInformationCount;
        }
        if (transactionCurrency == null)
        {
            builder.append("\n- ").append(UIText.DE("Transaktionswährung"));
        }
        if (targetValuationLevel == null)
        {
            builder.append("\n- ").append(UIText.DE("Bewertungsebene"));
            ++missingInformationCount;
        }
        if (baseValuationLevel == null)
        {
            builder.append("\n- ").append(UIText.DE("Basisbewertungsebene"));
        }
        // An empty list and a list of only nulls both count as having no calculation base.
        if (calculationBaseValueHolders.isEmpty() || CollectionUtil.hasOnlyNullValues(calculationBaseValueHolders))
        {
            builder.append("\n- ").append(UIText.DE("Berechnungsgrundlage"));
            ++missingInformationCount;
        }

        // The accrual account is required only when the bank books quarterly or yearly while the
        // delta is booked monthly. For example, QUARTERLY with MONTHLY and no account adds the
        // entry, but YEARLY with EACH_BANK_BOOKING_MONTH does not.
        if (bankBookingPeriodicity != BankBookingPeriodicity.MONTHLY &&
                deltaBookingPeriodicity == DeltaBookingPeriodicity.MONTHLY && accrualBank.getAccount() == null)
        {
            builder.append("\n- ").append(UIText.DE("Abgrenzungskonto"));
            ++missingInformationCount;
        }

        // monthRange may be null and is passed through unchanged; a non-NIL block is appended as
        // is and counts as one item however many lines it holds.
        final UITextBlock textBlock = interestRateConfigurationContainer.validate(monthRange);
        if (!textBlock.isNIL())
        {
            builder.append(textBlock);
            ++missingInformationCount;
        }

        // One builder per saldo sign; for example, missing positive bank and GuV accounts give two
        // lines but raise the count by only one.
        final UITextBlockGlobalBuilder missingBookingInformationBuilder =
                buildMissingAccountMessage(interestRatePositiveBank, interestRatePositiveGuV, true);
        if (!missingBookingInformationBuilder.isEmpty())
        {
            builder.append(missingBookingInformationBuilder);
            ++missingInformationCount;
        }

        final UITextBlockGlobalBuilder negativeGuVBuilder =
                buildMissingAccountMessage(interestRateNegativeBank, interestRateNegativeGuV, false);
        if (!negativeGuVBuilder.isEmpty())
        {
            builder.append(negativeGuVBuilder);
            ++missingInformationCount;
        }

        // With nothing missing this returns the empty builder's block, not Text.NIL as
        // validateAndReturnErrorMessageData does.
        if (builder.isEmpty())
        {
            return builder.toUITextBlock();
        }

        UITextBlockGlobalBuilder errorMessageBuilder = UITextBlockGlobalBuilder.create();
        // For example, a missing name alone gives a count of 1 and the singular heading, while a
        // missing name plus time level give 2 and the plural one.
        errorMessageBuilder.append(missingInformationCount > 1
                ? UIText.DE("Geben Sie noch folgende Informationen an:")
                : UIText.DE("Geben Sie noch folgende Information an:")).append("\n");
        errorMessageBuilder.append(builder);

        return errorMessageBuilder.toUITextBlock();
    }

    /**
     * Runs the same checks in the same order as validateAndReturnErrorMessage(MonthRange), but
     * uses different heading wording and returns Text.NIL when nothing is missing; validate
     * depends on that through isNIL().
     */
    public Data validateAndReturnErrorMessageData(@Nullable final MonthRange monthRange)
    {
        final UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        int missingInformationCount = 0;

        if (getName().isNIL())
        {
            builder.append("\n- ").append(UIText.DE("Name"));
            ++missingInformationCount;
        }
        if (getTimeLevel() == null)
        {
            builder.append("\n- ").append(UIText.DE("Datenebene"));
            ++missingInformationCount;
        }
        if (transactionCurrency == null)
        {
            builder.append("\n- ").append(UIText.DE("Transaktionswährung"));
        }
        if (targetValuationLevel == null)
        {
            builder.append("\n- ").append(UIText.DE("Bewertungsebene"));
            ++missingInformationCount;
        }
        if (baseValuationLevel == null)
        {
            builder.append("\n- ").append(UIText.DE("Basisbewertungsebene"));
        }
        if (calculationBaseValueHolders.isEmpty() || CollectionUtil.hasOnlyNullValues(calculationBaseValueHolders))
        {
            builder.append("\n- ").append(UIText.DE("Berechnungsgrundlage"));
            ++missingInformationCount;
        }
        if (bankBookingPeriodicity != BankBookingPeriodicity.MONTHLY &&
                deltaBookingPeriodicity == DeltaBookingPeriodicity.MONTHLY && accrualBank.getAccount() == null)
        {
            builder.append("\n- ").append(UIText.DE("Abgrenzungskonto"));
            ++missingInformationCount;
        }

        final UITextBlock textBlock = interestRateConfigurationContainer.validate(monthRange);
        if (!textBlock.isNIL())
        {
            builder.append(textBlock);
            ++missingInformationCount;
        }

        final UITextBlockGlobalBuilder missingBookingInformationBuilder =
                buildMissingAccountMessage(interestRatePositiveBank, interestRatePositiveGuV, true);
        if (!missingBookingInformationBuilder.isEmpty())
        {
            builder.append(missingBookingInformationBuilder);
            ++missingInformationCount;
        }
        final UITextBlockGlobalBuilder negativeGuVBuilder =
                buildMissingAccountMessage(interestRateNegativeBank, interestRateNegativeGuV, false);
        if (!negativeGuVBuilder.isEmpty())
        {
            builder.append(negativeGuVBuilder);
            ++missingInformationCount;
        }

        // The builder is converted only to test it for emptiness; returning Text.NIL here is what
        // lets validate treat the result as success.
        if (builder.toUITextBlock().isNIL())
        {
            return Text.NIL;
        }

        UITextBlockGlobalBuilder errorMessageBuilder = UITextBlockGlobalBuilder.create();
        errorMessageBuilder.append(missingInformationCount > 1
                ? UIText.DE("Folgende Informationen müssen noch nachgetragen werden")
                : UIText.DE("Folgende Information muss noch nachgetragen werden"));
        // The colon and line break are appended after either heading form, so both forms end the
        // same way.
        errorMessageBuilder.append(":\n");
        errorMessageBuilder.append(builder);

        return errorMessageBuilder.toUITextBlock();
    }

    /**
     * Passes a null month range to the Data variant, not to
     * validateAndReturnErrorMessage(MonthRange).
     */
    public Data validateAndReturnErrorMessage()
    {
        return validateAndReturnErrorMessageData(null);
    }

    public TransactionCurrencyTreeDataNode getTransactionCurrency()
    {
        return transactionCurrency;
    }

    public void setTransactionCurrency(final TransactionCurrencyTreeDataNode transactionCurrency)
    {
        this.transactionCurrency = transactionCurrency;
    }

    public BookingDataDetailContainer getAccrualBank()
    {
        return accrualBank;
    }

    public void setAccrualBank(final BookingDataDetailContainer accrualBank)
    {
        this.accrualBank = accrualBank;
    }

    public List<IdentifiableView> getCalculationBaseValueHolders()
    {
        // Returns the live list, so changes made by callers affect validation and the next
        // fillPanelDataMap.
        return calculationBaseValueHolders;
    }

    public BookingDataDetailContainer getInterestRatePositiveBank()
    {
        return interestRatePositiveBank;
    }

    public void setInterestRatePositiveBank(final BookingDataDetailContainer interestRatePositiveBank)
    {
        this.interestRatePositiveBank = interestRatePositiveBank;
    }

    public BookingDataDetailContainer getInterestRatePositiveGuV()
    {
        return interestRatePositiveGuV;
    }

    public void setInterestRatePositiveGuV(final BookingDataDetailContainer interestRatePositiveGuv)
    {
        this.interestRatePositiveGuV = interestRatePositiveGuv;
    }

    public BookingDataDetailContainer getInterestRateNegativeBank()
    {
        return interestRateNegativeBank;
    }

    public void setInterestRateNegativeBank(final BookingDataDetailContainer interestRateNegativeBank)
    {
        this.interestRateNegativeBank = interestRateNegativeBank;
    }

    public BookingDataDetailContainer getInterestRateNegativeGuV()
    {
        return interestRateNegativeGuV;
    }

    public void setInterestRateNegativeGuV(final BookingDataDetailContainer interestRateNegativeGuv)
    {
        this.interestRateNegativeGuV = interestRateNegativeGuv;
    }

    public InterestRateConfigurationContainer getInterestRateConfigurationContainer()
    {
        return interestRateConfigurationContainer;
    }

    public void setInterestRateConfigurationContainer(
            final InterestRateConfigurationContainer interestRateConfigurationContainer)
    {
        this.interestRateConfigurationContainer = interestRateConfigurationContainer;
    }

    public void setSaldoType(final SaldoType saldoType)
    {
        this.saldoType = saldoType;
    }

    public void setDeltaBookingPeriodicity(final DeltaBookingPeriodicity deltaBookingPeriodicity)
    {
        this.deltaBookingPeriodicity = deltaBookingPeriodicity;
    }

    public void setBankBookingPeriodicity(final BankBookingPeriodicity bankBookingPeriodicity)
    {
        this.bankBookingPeriodicity = bankBookingPeriodicity;
    }

    public void setTargetValuationLevel(final IdentifiableView valuationLevel)
    {
        this.targetValuationLevel = valuationLevel;
    }

    public void setBaseValuationLevel(final IdentifiableView baseValuationLevel)
    {
        this.baseValuationLevel = baseValuationLevel;
    }

    public void setProfitCenter(@Nullable final IdentifiableView profitCenter)
    {
        this.profitCenter = profitCenter;
    }

    public IdentifiableView getBaseValuationLevel()
    {
        return baseValuationLevel;
    }

    public IdentifiableView getTargetValuationLevel()
    {
        return targetValuationLevel;
    }

    public IdentifiableView getProfitCenter()
    {
        return profitCenter;
    }

    public SaldoType getSaldoType()
    {
        return saldoType;
    }

    public BankBookingPeriodicity getBankBookingPeriodicity()
    {
        return bankBookingPeriodicity;
    }

    public DeltaBookingPeriodicity getDeltaBookingPeriodicity()
    {
        return deltaBookingPeriodicity;
    }

    public long getObjectID()
    {
        return objectID;
    }

    public void setObjectID(final long objectID)
    {
        this.objectID = objectID;
    }

    public void setCalculateGraduatedInterests(final boolean calculateGraduatedInterests)
    {
        this.calculateGraduatedInterests = calculateGraduatedInterests;
    }

    /**
     * Getter for the graduated-interest flag, named without a get prefix.
     */
    public boolean calculateGraduatedInterests()
    {
        return calculateGraduatedInterests;
    }

    @Override
    protected void doUpdateBy(final Map<String, Object> panelDataMap)
    {
        // The rate configuration reads its own entries from the same map before the other fields
        // are overwritten.
        interestRateConfigurationContainer.doUpdateBy(panelDataMap);

        @SuppressWarnings("unchecked")
        final List<IdentifiableView> holders = (List<IdentifiableView>) panelDataMap.get("baseValueHolders");
        // The holders read from "baseValueHolders" are copied into the existing list, so the field
        // instance and any reference to it stay valid.
        calculationBaseValueHolders.clear();
        calculationBaseValueHolders.addAll(holders);

        // Each reference field below is overwritten straight from the map, so a key missing from
        // the map leaves that field null. The keys mirror those written by fillPanelDataMap.
        saldoType = (SaldoType) panelDataMap.get("saldoType");
        bankBookingPeriodicity = (BankBookingPeriodicity) panelDataMap.get("bankInterestBookingPeriod");
        deltaBookingPeriodicity = (DeltaBookingPeriodicity) panelDataMap.get("deltaInterestBookingPeriod");
        targetValuationLevel = (IdentifiableView) panelDataMap.get("valuationLevel");
        baseValuationLevel = (IdentifiableView) panelDataMap.get("baseValuationLevel");
        profitCenter = (IdentifiableView) panelDataMap.get("profitCenter");
        transactionCurrency = (TransactionCurrencyTreeDataNode) panelDataMap.get("transactionCurrency");
        calculateGraduatedInterests = (Boolean) panelDataMap.get("calculateGraduatedInterests");

        // The booking containers are taken by reference from the map and replace the ones created
        // in the constructor.
        interestRatePositiveBank = ((BookingDataDetailContainer) panelDataMap.get("interestRatePositiveBank"));
        interestRatePositiveGuV = ((BookingDataDetailContainer) panelDataMap.get("interestRatePositiveGuV"));
        interestRateNegativeBank = ((BookingDataDetailContainer) panelDataMap.get("interestRateNegativeBank"));
        interestRateNegativeGuV = ((BookingDataDetailContainer) panelDataMap.get("interestRateNegativeGuV"));
        accrualBank = ((BookingDataDetailContainer) panelDataMap.get("accrualBank"));
    }

    @Override
    protected void fillPanelDataMap(final Map<String, Object> panelDataMap)
    {
        // These keys form the contract with the panel. doUpdateBy reads back the same names except
        // "BusinessEventOID", "decimalDigit", "monthRangeConfiguration", "invalidMonths" and
        // "bookedValues", none of which this class reads itself.
        panelDataMap.put("saldoType", saldoType);
        panelDataMap.put("bankInterestBookingPeriod", bankBookingPeriodicity);
        panelDataMap.put("deltaInterestBookingPeriod", deltaBookingPeriodicity);
        panelDataMap.put("BusinessEventOID", objectID);
        // Dereferences transactionCurrency, so a null currency must not reach this point.
        panelDataMap.put("decimalDigit", transactionCurrency.getDecimalDigits());

        panelDataMap.put("profitCenter", profitCenter);
        panelDataMap.put("transactionCurrency", transactionCurrency);
        panelDataMap.put("valuationLevel", targetValuationLevel);
        panelDataMap.put("baseValuationLevel", baseValuationLevel);

        // The panel gets a new list of copied account nodes rather than the live holder list.
        panelDataMap.put("baseValueHolders", copyBaseValueHolders());

        panelDataMap.put("monthRangeConfiguration", interestRateConfigurationContainer.createCopy());
        // Unlike the rate configuration, the expired months and booked values go out as the
        // container's own collections.
        panelDataMap.put("invalidMonths", expiredMonths);
        panelDataMap.put("bookedValues", bookedValues);
        panelDataMap.put("calculateGraduatedInterests", calculateGraduatedInterests);

        panelDataMap.put("interestRatePositiveBank", interestRatePositiveBank);
        panelDataMap.put("interestRatePositiveGuV", interestRatePositiveGuV);
        panelDataMap.put("interestRateNegativeBank", interestRateNegativeBank);
        panelDataMap.put("interestRateNegativeGuV", interestRateNegativeGuV);
        panelDataMap.put("accrualBank", accrualBank);
    }

    /**
     * Copies all base value holders that are AccountTreeDataNodes and returns a list with those copies; other holders
     * are taken over as they are.
     * <p>
     * The copies compare their symbols in addition to {@code super.equals(other)}.
     * </p>
     * 
     * @return a list of all base value holders in their cloned form.
     */
    private ArrayList<Object> copyBaseValueHolders()
    {
        // Presized to the holder count because each holder produces exactly one entry.
        final ArrayList<Object> baseValHoldersCopy = new ArrayList<Object>(calculationBaseValueHolders.size());

        for (final IdentifiableView view : calculationBaseValueHolders)
        {
            // Only account nodes are copied; other views, including null entries (for which
            // instanceof is false), go into the result unchanged.
            if (view instanceof AccountTreeDataNode)
            {
                final AccountTreeDataNode node = (AccountTreeDataNode) view;

                final AccountTreeDataNode nodeCopy = new AccountTreeDataNode(node.getObjectID(),
                        node.getNameData(), node.getDelegateClass(), node.getType(),
                        node.getTransactionCategory(), node.isDebitValueHolder(), node.getUriPath())
                {
                    @Override
                    public boolean equals(@Nullable final Object obj)
                    {
                        return super.equals(obj) && getSymbol().equals(((AccountTreeDataNode) obj).getSymbol());
                    }
                };

                nodeCopy.updateBy(node);
                baseValHoldersCopy.add(nodeCopy);
            }
            else
            {
                baseValHoldersCopy.add(view);
            }
        }

        return baseValHoldersCopy;
    }

    /**
     * Builds one bullet per missing account of a bank/GuV pair, with positiveSaldi choosing the
     * positive or negative wording; an empty result means both accounts are set.
     */
    private UITextBlockGlobalBuilder buildMissingAccountMessage(
            final BookingDataDetailContainer bank, final BookingDataDetailContainer guv, final boolean positiveSaldi)
    {
        final UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();

        if (bank.getAccount() == null)
        {
            builder.append("\n- ");
            if (positiveSaldi)
            {
                builder.append(UIText.DE("Bankkonto für positive Salden"));
            }
            else
            {
                builder.append(UIText.DE("Bankkonto für negative Salden"));
            }
        }
        // Checked independently of the bank account, so both lines can appear for the same pair.
        if (guv.getAccount() == null)
        {
            builder.append("\n- ");
            if (positiveSaldi)
            {
                builder.append(UIText.DE("GuV-Konto für positive Salden"));
            }
            else
            {
                builder.append(UIText.DE("GuV-Konto für negative Salden"));
            }
        }

        return builder;
    }
}
