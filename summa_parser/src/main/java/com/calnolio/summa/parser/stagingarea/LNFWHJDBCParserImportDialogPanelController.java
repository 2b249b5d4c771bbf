/*
 * Builds the import dialog for the JDBC staging-area parser and turns its input into an
 * LNFWHJDBCParserImportContext. The constructor picks one of two panel kinds once, based on the
 * delegate class of the first ETL process node. Readiness checks and the year, period and company
 * settings are delegated to the wrapped default controller. The ETL process context list comes
 * from the chosen panel.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.parser.util.AbstractSuSaParserImportDialogPanelController;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelController;

import java.util.List;

import ln.base_util.Util;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class LNFWHJDBCParserImportDialogPanelController extends AbstractSuSaParserImportDialogPanelController {

    private DefaultImportDialogPanelController defaultPanelController;
    /**
     * Set exactly once in the constructor, either to the program-based panel or to the plain
     * LNFWHDialogPanel.
     */
    private ContextListDialogPanel importDialogPanel;

    public LNFWHJDBCParserImportDialogPanelController(DefaultImportDialogPanelController defaultPanelController,
                                                      LNFWHJDBCParserImportContext importContext,
                                                      List<IdentifiableView> etlProcessNodes,
                                                      SystemVariableType systemVariableType)
            throws ImportValidationException {

        this.defaultPanelController = defaultPanelController;

        // An empty node list skips this check and falls through to the plain panel.
        if (!etlProcessNodes.isEmpty()) {
            try {
                // Only the first node decides which panel kind is used; the rest are just passed
                // on to the panel.
                IdentifiableView node = etlProcessNodes.get(0);
                if (Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.etl.fsa.AppETLProcessNode")) {
                    this.importDialogPanel = new LNFWHProgramBasedDialogPanel(
                            defaultPanelController.getUnwrappedPanel(), importContext, etlProcessNodes);
                    // Returning here keeps the plain panel below from replacing the program-based
                    // one.
                    return;
                }
            } catch (ImportValidationException e) {
                // The helper gives back the same exception, so the caller sees the original
                // validation error.
                throw unwrapValidationException(e);
            }
        }

        // Used when there are no nodes or when the first node's delegate class differs; only this
        // panel receives the system variable type.
        this.importDialogPanel = new LNFWHDialogPanel(
                defaultPanelController.getUnwrappedPanel(), importContext, etlProcessNodes, systemVariableType);
    }

    private static ImportValidationException unwrapValidationException(ImportValidationException e) {
        return e;
    }


    @Override
    public ImportDialogPanel getImportDialogPanel() {
        return importDialogPanel;
    }

    public boolean checkReadyForParsing() {
        return defaultPanelController.checkReadyForParsing();
    }

    public SuSaParserImportContext getSuSaParserImportContext() {

        final DefaultImportContext defaultImportContext =
                (DefaultImportContext) defaultPanelController.getSuSaParserImportContext();

        // Whichever panel was chosen supplies the list, which the new context keeps as the same
        // object.
        final List etlProcessContexts = importDialogPanel.getETLProcessContextList();

        // A new context, and with it a new execution UUID, is created on every call.
        return new LNFWHJDBCParserImportContext(defaultImportContext, etlProcessContexts);
    }

    public void initBySuSaParserImportContext(SuSaParserImportContext importContext) {
        LNFWHJDBCParserImportContext lnfwhImportContext = (LNFWHJDBCParserImportContext) importContext;
        // Only the default part is handed to the default controller; the ETL process context list
        // is not applied by this method.
        defaultPanelController.initBySuSaParserImportContext(lnfwhImportContext.getDefaultImportContext());
    }
}
