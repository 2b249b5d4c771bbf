/*
 * Extends the default import dialog controller with app execution. Its dialog panel wraps the
 * default panel and adds app-dashboard tabs. Parsing is ready only when the default check passes
 * and the edit toolbar allows starting. The import context pairs the default context with the
 * execution-instance UUID, and restoring a context splits it back into those two parts.
 */
package com.calnolio.summa.parser.apps;

import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.parser.util.AbstractSuSaParserImportDialogPanelController;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelController;

import java.util.List;

public class LNProgramImportDialogPanelController extends AbstractSuSaParserImportDialogPanelController {

    private final DefaultImportDialogPanelController defaultController;
    private final LNProgramImportDialogPanel dialogPanel;

    public LNProgramImportDialogPanelController(DefaultImportDialogPanelController defaultController, List<AppContainer> appContainers) {
        this.defaultController = defaultController;
        this.dialogPanel = new LNProgramImportDialogPanel(defaultController.getUnwrappedPanel(), appContainers);
    }

    @Override
    public ImportDialogPanel getImportDialogPanel() {
        return dialogPanel;
    }

    @Override
    public boolean checkReadyForParsing() {
        return defaultController.checkReadyForParsing() && dialogPanel.canStart();
    }

    @Override
    public SuSaParserImportContext getSuSaParserImportContext() {
        SuSaParserImportContext importContext = defaultController.getSuSaParserImportContext();
        // Asking for the context fixes the UUID: if none exists yet, one is created here, and the
        // dialog keeps using that same value.
        return new LNProgramParserImportContext((DefaultImportContext) importContext, dialogPanel.getOrCreateExecutionInstanceUUID());
    }

    @Override
    public void initBySuSaParserImportContext(SuSaParserImportContext context) {
        // The context must be an LNProgramParserImportContext, as produced by
        // getSuSaParserImportContext; any other type fails this cast with a ClassCastException.
        LNProgramParserImportContext acParserImportContext = (LNProgramParserImportContext) context;

        defaultController.initBySuSaParserImportContext(acParserImportContext.getImportContext());
        dialogPanel.setExecutionInstanceUUID(acParserImportContext.getExecutionInstanceUUID());
    }

}
