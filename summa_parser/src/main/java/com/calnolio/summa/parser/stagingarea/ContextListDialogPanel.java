/*
 * Extends the import dialog panel contract with one accessor that returns the panel's list of
 * LNFWHJDBCParserETLProcessContext objects.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;

import java.util.List;

/**
 * Import dialog panel that supplies {@link LNFWHJDBCParserETLProcessContext} instances.
 */
interface ContextListDialogPanel extends ImportDialogPanel
{

  List<LNFWHJDBCParserETLProcessContext> getETLProcessContextList();

}
