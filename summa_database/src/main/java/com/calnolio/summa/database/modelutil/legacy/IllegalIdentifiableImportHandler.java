/*
 * Collects identifiables flagged as illegal during an XML import and later reports them together
 * in one fatal log entry and one delayed IllegalStateException. One handler per context key is
 * kept in XMLRestoreContext. addIllegalIdentifiable creates that handler on first use and adds to
 * its set, and getFromContextAndRun later looks it up and runs it only if it holds at least one
 * identifiable. Additions for a key must therefore happen before the run for that key, or they are
 * not reported.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.IllegalIdentifiableImportContextKey;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.num.Int64;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_log.Logger;

public class IllegalIdentifiableImportHandler implements Runnable {

  /**
   * Filled only through addIllegalIdentifiable. As a HashSet it drops repeats by equals and
   * iterates in no fixed order, so the OID lines in the message follow no fixed order.
   */
  private final Set<Identifiable> illegalIdentifiables = new HashSet<>();

  public static void addIllegalIdentifiable(Identifiable identifiable,
      IllegalIdentifiableImportContextKey contextKey) {
    IllegalIdentifiableImportHandler importHandler = getOrCreateHandler(contextKey);
    importHandler.illegalIdentifiables.add(identifiable);
  }

  public static void getFromContextAndRun(IllegalIdentifiableImportContextKey contextKey) {
    IllegalIdentifiableImportHandler importHandler = (IllegalIdentifiableImportHandler)
        XMLRestoreContext.getImportHandlerFor(contextKey);
    // No handler means nothing was ever added under this key, so there is nothing to report.
    if (importHandler == null) {
      return;
    }
    if (importHandler.illegalIdentifiables.isEmpty()) {
      return;
    }
    importHandler.run();
  }

  private final IllegalIdentifiableImportContextKey contextKey;

  public IllegalIdentifiableImportHandler(IllegalIdentifiableImportContextKey contextKey) {
    this.contextKey = contextKey;
  }

  @Override
  public void run() {
    // The key builds the message head from the count, so three identifiables give a head for 3
    // followed by three "OID: n -> name" lines.
    UITextBlockGlobalBuilder logBuilder = contextKey.generateMessage(illegalIdentifiables.size());
    illegalIdentifiables.forEach(identifiable -> {
      logBuilder.append("\nOID: ").append((Data) Int64.valueOf(identifiable.getObjectID())).append(" -> ")
          .append(identifiable.getNameData());
    });
    Logger.fatal((Data) logBuilder.toUITextBlock());
    // The exception is handed to SummaRoot instead of being thrown here, and its message repeats
    // the logged text.
    SummaRoot.throwDelayedDuringImport(new IllegalStateException(logBuilder.toString()));
  }

  private static IllegalIdentifiableImportHandler getOrCreateHandler(
      IllegalIdentifiableImportContextKey key) {
    IllegalIdentifiableImportHandler importHandler = (IllegalIdentifiableImportHandler)
        XMLRestoreContext.getImportHandlerFor(key);
    if (importHandler == null) {
      importHandler = new IllegalIdentifiableImportHandler(key);
      XMLRestoreContext.putImportHandler(key, importHandler);
    }
    // The handler found under a key must have been built with that same key object, compared by
    // reference; this is checked only when assertions are enabled.
    assert key == importHandler.contextKey : "snh: handler key differs from storage key!";
    return importHandler;
  }

}
