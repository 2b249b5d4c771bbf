/*
 * Applies the position-level saldo switch and chooses how the chain continues. enhance builds
 * processors from the update map through SaldoSwitchProcessorManager. Each processor gets partner
 * compensation according to its debit account's parent position. getNextEnhancer stops the chain
 * for a quote change on a consolidation accounting area. During an import, when the model is not
 * initialized, it registers the deferred import handler instead of continuing. Otherwise it
 * continues with ConsolidationSaldoSwitchEnhancer.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.quoteconsolidation.QuoteChangeContext;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;

public class DefaultPositionSaldoSwitchEnhancer extends AbstractSaldoSwitchEnhancer {

  public DefaultPositionSaldoSwitchEnhancer(AVUpdateEnhancer.Context context) {
    super(context);
  }

  @Override
  public void enhance(AVUpdateMap updates) {
    // An empty map has nothing to switch.
    if (updates.isEmpty()) {
      return;
    }
    SaldoSwitchProcessorManager processorManager =
      SaldoSwitchProcessorManager.createProcessorManagerFromAVUpdateMap(updates, getContext());
    for (SaldoSwitchProcessor processor: processorManager.getProcessors()) {
      boolean compensateWithLegalEntityPartner = ledgerSaldoSwitchHandler.isPositionSaldoSwitchPerLegalEntityPartner(
        processor.getAccountByType(SaldoSwitchInformationProviderCapable.DebitCreditType.DEBIT).getParentPosition()
      );
      applyToAll(processor, ValueSource.SALDO_SWITCH, updates, compensateWithLegalEntityPartner);
    }
  }

  @Override
  public AVUpdateEnhancer getNextEnhancer() {
    if(
      getContext() instanceof QuoteChangeContext &&
        (((QuoteChangeContext) getContext()).getQuoteChangeReference() instanceof ConsolidationAccountingAreaReference)
    ) {
      // The chain ends after this enhancer.
      return null;
    } else if (!ModelRoot.isModelInitialized()) {
      // The consolidation switch is registered to run later through the import finalizer, with
      // this context, instead of running now.
      ConsolidationSaldoSwitchImportHandler.createConsolidationSaldoSwitchEnhancer(getContext());
      return null;
    }
    else {
      return new ConsolidationSaldoSwitchEnhancer(getContext());
    }
  }

  /**
   * Declared last but set at construction like any field initializer, so it is ready before
   * enhance.
   */
  private final LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler =
    LedgerSaldoSwitchHandler.getInstance();

}
