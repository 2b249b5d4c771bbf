/*
 * Applies the account-level saldo switch and then hands the chain on to
 * DefaultPositionSaldoSwitchEnhancer. enhance builds one SaldoSwitchProcessor per activation
 * account, financial value holder and time level. The processors come from two sources. When the
 * context is a disclosure account change, they come from the stored values of the old disclosure
 * account. They also always come from the general-ledger updates in the map. Each processor then
 * writes SALDO_SWITCH values into the map. Partner compensation follows the booking information of
 * the processor's debit account. The disclosure pass also raises maxCalculationLength, which
 * getCalculationLength uses as a lower bound.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.DisclosureAccountChangeContext;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ProcessorKey;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

public class DefaultAccountSaldoSwitchEnhancer extends AbstractSaldoSwitchEnhancer {

  private final LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler =
    SummaRoot.current().getLedgerSaldoSwitchHandler();

  /**
   * The largest max length seen among SALDO_SWITCHED_PERIOD_END values in the disclosure pass; it
   * stays 0 when that pass adds nothing.
   */
  private int maxCalculationLength;

  public DefaultAccountSaldoSwitchEnhancer(AVUpdateEnhancer.Context context) {
    super(context);
  }

  @Override
  public void enhance(AVUpdateMap updates) {
    AVUpdateEnhancer.Context context = getContext();
    // An empty map ends the run, unless this is a disclosure change whose master account is a
    // saldo switch account. In that case the stored values still have to be collected.
    if (updates.isEmpty() &&
      !(context instanceof DisclosureAccountChangeContext &&
        ledgerSaldoSwitchHandler.isAccountSaldoSwitchAccount(
          ((DisclosureAccountChangeContext) context).getMasterAccount()))
      ) {
      return;
    }
    // Keyed by ProcessorKey, so every update with the same activation account, holder and time
    // level shares one processor. The disclosure pass runs first, and the ledger pass reuses any
    // processors it created.
    Map<ProcessorKey, SaldoSwitchProcessor> processors = new HashMap<>();
    if(context instanceof DisclosureAccountChangeContext) {
      collectDisclosureAccountUpdates((DisclosureAccountChangeContext) context, updates, processors);
    }
    collectGeneralLedgerUpdates(updates, processors);
    for (SaldoSwitchProcessor processor : processors.values()) {
      boolean compensateWithLegalEntityPartner = ledgerSaldoSwitchHandler
        .getSaldoSwitchBookingInformationForAccount(
          processor.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT)
      ).isSaldoSwitchPerLegalEntityPartner();
      applyToAll(processor, ValueSource.SALDO_SWITCH, updates, compensateWithLegalEntityPartner);
    }
  }

  @Override
  public AVUpdateEnhancer getNextEnhancer() {
    return new DefaultPositionSaldoSwitchEnhancer(getContext());
  }

  @Override
  protected int getCalculationLength(int min) {
    // Example: if the superclass yields 12 and a disclosure value had max length 24, the
    // calculation spans 24.
    return Math.max(super.getCalculationLength(min), maxCalculationLength);
  }

  private void collectDisclosureAccountUpdates(
    DisclosureAccountChangeContext context,
    AVUpdateMap updates,
    Map<ProcessorKey, SaldoSwitchProcessor> processors) {
    if (ledgerSaldoSwitchHandler.isAccountSaldoSwitchAccount(context.getMasterAccount())) {
      Iterator voas = ValueDatabaseFacade.getAllValueHolderValues(
        context.getOldDisclosureAccount()
      );
      AdditionalValueSourceDataMap additionalDataMap = new AdditionalValueSourceDataMap(
        context.getMasterAccount().getObjectID()
      );
      Map<ValueSource, AdditionalValueSourceDataMap> dataMaps = new UnifiedMap<>();
      // The extra data map carries the master account's object ID and is attached only to the
      // SALDO_SWITCHED_PERIOD_END source.
      dataMaps.put(ValueSource.SALDO_SWITCHED_PERIOD_END, additionalDataMap);
      BookableAccount saldoSwitchActivationAccount =
        ledgerSaldoSwitchHandler.getSaldoSwitchActivationAccount(context.getMasterAccount());
      BookableAccount debitAccount = ledgerSaldoSwitchHandler.getDebitSaldoSwitchAccount(context.getMasterAccount());
      BookableAccount creditAccount = ledgerSaldoSwitchHandler.getCreditSaldoSwitchAccount(context.getMasterAccount());
      while (voas.hasNext()) {
        PersistentValue value = (PersistentValue) voas.next();
        FinancialValueHolder financialValueHolder = value.getFinancialValueHolder();
        boolean isProfitCenter = financialValueHolder instanceof ProfitCenter;
        // Only values of profit centers without value children, or of quoted holders, are taken
        // over.
        if ((isProfitCenter && !financialValueHolder.getValueChildren().hasNext()) ||
          QuoteSupport.isQuoted(financialValueHolder)) {
          // Fills the update for the old disclosure account at the value's time level, valuation
          // level and transaction currency, passing -1 as the last argument.
          value.fillAccountValueUpdate(dataMaps, updates.getOrCreateUpdate(
            context.getOldDisclosureAccount(),
            financialValueHolder,
            value.getTimeLevel(),
            value.getValuationLevel(),
            value.getTransactionCurrency()
          ), -1);
          this.maxCalculationLength = Math.max(
            this.maxCalculationLength,
            value.getEnhancedPersistentValue(ValueSource.SALDO_SWITCHED_PERIOD_END).getMaxLength());
          // A processor is registered only for values whose partner is a LegalEntityPartnerItem
          // and whose holder is a profit center or an accounting area reference.
          if (value.getLegalEntityPartner() instanceof LegalEntityPartnerItem &&
            (isProfitCenter || (financialValueHolder instanceof AccountingAreaReference))
            ) {
            // A profit center that is not a consolidation area element is replaced by its
            // financial area, so its processors are per financial area. This matches the ledger
            // pass.
            FinancialValueHolder fieldAccountingArea =
              isProfitCenter && !(financialValueHolder instanceof ConsolidationAreaElement) ?
                ((ProfitCenter) financialValueHolder).getFinancialArea() :
                financialValueHolder;
            // The first value for a key creates the processor. Every value then registers its
            // valuation level, display currency and partner combination on it.
            processors.computeIfAbsent(
              new ProcessorKey(saldoSwitchActivationAccount, fieldAccountingArea, value.getTimeLevel()),
              (key) -> SaldoSwitchProcessor.createAccountProcessor(
                debitAccount,
                creditAccount,
                fieldAccountingArea,
                value.getTimeLevel(),
                getContext())
            ).registerUpdateCombination(
              value.getValuationLevel(),
              value.getDisplayCurrency(),
              (LegalEntityPartnerItem) value.getLegalEntityPartner(),
              getContext().getDimensionsCache()
            );
          }
        }
      }
    }
  }

  private void collectGeneralLedgerUpdates(AVUpdateMap updates, Map<ProcessorKey, SaldoSwitchProcessor> processors) {
    for (AccountValueUpdate avu : updates.getGeneralLedgerAccountUpdates()) {
      Account account = avu.getValueHolder();
      // Accepts updates outside the consolidation accounting area whose account is a saldo switch
      // account. It also accepts currency difference accounts whose master account is one.
      if (!avu.isConsolidationAccountingArea() && (
            ledgerSaldoSwitchHandler.isAccountSaldoSwitchAccount(account) ||
            (account instanceof BookableAccount &&
              ((BookableAccount) account).isCurrencyDifferenceAccount() &&
              ledgerSaldoSwitchHandler.isAccountSaldoSwitchAccount(
                ((BookableAccount) account).getCurrencyDifferenceMasterAccount())
            )
        )
      )
      {
        // For a currency difference account the master replaces the account, so the switch
        // accounts and the key come from the master. Otherwise masterAccount stays null and is
        // passed on as null.
        Account masterAccount = ((BookableAccount) account).getCurrencyDifferenceMasterAccount();
        if(masterAccount != null) {
          account = masterAccount;
        }
        ValuationLevel valuationLevel = avu.getValuationLevel();
        // Consolidation deltas are skipped.
        if (valuationLevel instanceof ValuationLevelDelta &&
            ((ValuationLevelDelta) valuationLevel).getValuationLevelDeltaType() ==
              ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
          continue;
        }
        FinancialValueHolder financialValueHolder = avu.getFinancialValueHolder();
        if(financialValueHolder instanceof ProfitCenter &&
          !(financialValueHolder instanceof ConsolidationAreaElement)) {
          financialValueHolder = avu.getProfitCenter().getFinancialArea();
        }
        BookableAccount debitSSAccount = ledgerSaldoSwitchHandler.getDebitSaldoSwitchAccount(account);
        BookableAccount creditSSAccount = ledgerSaldoSwitchHandler.getCreditSaldoSwitchAccount(account);
        TimeLevel timeLevel = avu.getTimeLevel();
        ProcessorKey processorKey = new ProcessorKey(
          ledgerSaldoSwitchHandler.getSaldoSwitchActivationAccount(account),
          financialValueHolder,
          timeLevel);
        // Same get-or-create as the disclosure pass, so both passes share processors for equal
        // keys.
        SaldoSwitchProcessor ssProcessor = processors.get(processorKey);
        if (ssProcessor == null) {
          ssProcessor = SaldoSwitchProcessor.createAccountProcessor(
            debitSSAccount,
            creditSSAccount,
            financialValueHolder,
            timeLevel,
            getContext());
          processors.put(processorKey, ssProcessor);
        }
        // The update counts as DEBIT only when its (possibly master-replaced) account equals the
        // debit saldo switch account; any other account counts as CREDIT.
        ssProcessor.cacheValueUpdateFor(
          avu,
          account.equals(debitSSAccount) ?
            SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT :
            SaldoSwitchInformationProviderCapable.DebitCreditType.CREDIT,
          masterAccount);
      }
    }
  }
}
