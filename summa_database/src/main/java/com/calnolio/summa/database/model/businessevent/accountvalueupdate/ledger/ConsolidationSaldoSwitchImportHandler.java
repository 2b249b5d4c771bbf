/*
 * Defers the consolidation saldo switch during an XML import. A single handler, holding one
 * ConsolidationSaldoSwitchEnhancer, is registered as the only finalizer under a fixed name.
 * Updates are collected into that enhancer until it runs. It can be started either as a
 * post-database-access runner or through calculateForXMLImport. The executed flag makes sure it
 * runs at most once, even if both triggers fire.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;

import ln.imdb.PostDatabaseAccessRunner;

public class ConsolidationSaldoSwitchImportHandler implements PostDatabaseAccessRunner, XMLImportFinalizer.Finalizer {

  private static final String FINALIZER_NAME = "ConsolidationSaldoSwitchHandler";

  private final ConsolidationSaldoSwitchEnhancer enhancer;
  private boolean executed = false;

  /**
   * Registers a handler only if none exists under the name, so repeated calls within one import
   * keep the first handler and its context.
   */
  public static synchronized void createConsolidationSaldoSwitchEnhancer(AVUpdateEnhancer.Context context) {
    if (!XMLImportFinalizer.existsFinalizer(FINALIZER_NAME)) {
      new XMLImportFinalizer(FINALIZER_NAME)
        .addFinalizer(new ConsolidationSaldoSwitchImportHandler(context));
    }
  }

  public static synchronized void addUpdates(AVUpdateMap updates) {
    // Expects createConsolidationSaldoSwitchEnhancer to have registered this handler first, as
    // finalizer index 0.
    ConsolidationSaldoSwitchImportHandler importHandler =
      (ConsolidationSaldoSwitchImportHandler) XMLImportFinalizer.current(FINALIZER_NAME).getFinalizers().get(0);
    // Once the enhancer has run, further updates are ignored.
    if(!importHandler.executed) {
      importHandler.enhancer.addUpdates(updates);
    }
  }

  private ConsolidationSaldoSwitchImportHandler(AVUpdateEnhancer.Context context) {
    enhancer = new ConsolidationSaldoSwitchEnhancer(context);
  }

  @Override
  public void run() {
    executeOnce();
  }

  @Override
  public void execute() {
    executeOnce();
  }

  public static void calculateForXMLImport() {
    if (XMLImportFinalizer.existsFinalizer(FINALIZER_NAME)) {
      XMLImportFinalizer.current(FINALIZER_NAME).executeAllFinalizer();
    }
  }

  private void executeOnce() {
    if (!executed) {
      // The flag is set before the run, so a nested trigger during execution does nothing.
      executed = true;
      AccountValueStoringEngine.executeEnhancer(enhancer);
    }
  }

}
