/*
 * Builds the translation section's toolbar from three controls: a filter button that shows a
 * summary of the current filter, an options link that opens an action menu, and a link that lists
 * the last imported builds. The filter state lives in the TranslationViewConfig held by the app
 * frame config. FilterAction edits that state through a dialog and writes it back.
 * viewConfigListener is attached only between activate and deactivate, and it refreshes the button
 * text when keyTranslationViewConfig changes. Most menu actions open a dialog, return on cancel,
 * and then call SourceCodeStringServlet or a helper; server errors are shown through
 * ServerAccessUIUtil rather than thrown.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.HelpTopicRootTranslationImportReportBuilder;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.LNListDialogController;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.TranslationViewConfig;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.ui_x.dialog.result.GenericResult;
import ln.ui_x.dialog.result.ResultMap;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

class TranslationDetailSectionToolBar extends ExplorerDetailSectionToolBar {

    static final List<String> excludedPaths = List.of(
        "com\\calnolio\\ui\\",
                "calnolio\\api\\ui\\",
                "com\\lucanet\\mc\\",
                "com\\lucanet\\xbrl\\",
                "com\\lucanet\\dev\\",
                "com\\lucanet\\lab\\",
                "com\\lucanet\\buildutils\\",
                "com\\lucanet\\summa\\client\\developuseractions\\",
                "com\\lucanet\\summa\\parser\\",
            "com\\lucanet\\adam\\client\\sections\\develop\\",
            "ln\\base_regex\\impl\\_jre",
        "lucanet\\api\\grammar\\",
        "ln\\base_util\\StringEncoding.java",
        "ln\\ui_style\\",
        "ln\\ui_node\\",
        "ln\\ui_data\\",
        "ln\\ui_visual\\",
        "jvm\\ui_node\\",
        "jvm\\ui_visual\\",
        "com\\calnolio\\common\\ide\\nodes\\ui\\visuals\\",
            "com\\lucanet\\common\\ide\\nodes\\style\\",
            "com\\lucanet\\lib\\visuals\\knowledgebase\\",
        "VisualsIDENodeMetaInfo.xml",
        "StyleSheetMainClass.java",
        "ListEditorTestFrame.java"
    );

    static final List<String> parserPathPrefixes = List.of(
        "com\\lucanet\\summa\\parser\\axapta\\",
        "com\\lucanet\\summa\\parser\\exact\\",
        "com\\lucanet\\summa\\parser\\externalbooking\\",
        "com\\lucanet\\summa\\parser\\lucanet\\",
        "com\\lucanet\\summa\\parser\\navision\\",
        "com\\lucanet\\summa\\parser\\oraclefinancials\\",
        "com\\lucanet\\summa\\parser\\sap\\",
        "com\\lucanet\\summa\\parser\\summa\\",
        "com\\calnolio\\summa\\parser\\util\\",
        "com\\lucanet\\summa\\parser\\stagingarea\\",
        "com\\lucanet\\summa\\parser\\lnscript\\",
        "com\\lucanet\\summa\\parser\\apps\\"
    );

    /**
     * The generator config's app frame config must be a ClarkAppFrameViewConfig, or the cast
     * throws ClassCastException. The search provider is built for the same section.
     */
    TranslationDetailSectionToolBar(TranslationSection section, SectionGeneratorConfig sectionGeneratorConfig) {
        super(section, new TranslationSearchProvider(section));
        this.appFrameViewConfig = (ClarkAppFrameViewConfig) sectionGeneratorConfig.getAppFrameViewConfig();

        // Field initializers have already run after super(...), so optionsLink, lastBuildsLink and
        // filterButton are non-null here.
        buildToolBar();
    }

    @Override
    public void activate() {
        super.activate();
        updateFilterLabel();
        appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("keyTranslationViewConfig", viewConfigListener);
    }

    @Override
    public void deactivate() {
        // Removes the same viewConfigListener instance that activate added; this works only
        // because the listener is held in a field.
        super.deactivate();
        appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("keyTranslationViewConfig", viewConfigListener);
    }

    /**
     * Places the controls in one "translation" group in this order: filter button, options link,
     * last builds link. The button gets its text in activate, not here.
     */
    private void buildToolBar() {
        ToolBarGroup configGroup = newGroup("translation");
        configGroup.add(filterButton);
        optionsLink.addActionListener((evt) -> {
            showOptionsPopup();
        });
        configGroup.add(optionsLink);
        lastBuildsLink.addActionListener((evt) -> {
            showLastBuilds();
        });
        configGroup.add(lastBuildsLink);
    }

    private void updateFilterLabel() {
        filterButton.setText(describeFilter());
    }

    /**
     * Rebuilt on every popup, so permissions and the presence of help project trees are checked
     * when the menu opens. The two originals imports, export and import are disabled without
     * TRANSLATION_ADMINISTRATION_PERMISSION; the resource bundle and release entries get no
     * permission check here.
     */
    private UserActionList createActionMenu() {
        UserActionList actions = new UserActionList();
        UserActionList importActions = new UserActionList(UIText.DE("Originaltexte einlesen"));
        actions.addChildren(importActions);

        UserAction sourceAction = new SourceCodeImportAction(getUiContext());
        sourceAction.setEnabled(SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION));
        importActions.add(sourceAction);

        // The help topic root import entry is added only when at least one help project tree
        // exists.
        if (!TranslationManager.getInstance().getHelpProjectTrees().isEmpty()) {
            UserAction helpTopicRootAction = new HelpTopicRootImportAction(getUiContext());
            helpTopicRootAction.setEnabled(SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION));
            importActions.add(helpTopicRootAction);
        }

        UserAction resourceBundleAction = new ResourceBundleAction(getUiContext());
        actions.add(resourceBundleAction);

        UserAction releaseAction = new ReleaseManageAction(getUiContext());
        actions.add(releaseAction);

        actions.addSeparator();

        UserAction exportAction = new TranslationExportAction(getUiContext());
        exportAction.setEnabled(SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION));
        actions.add(exportAction);

        UserAction importAction = new TranslationImportAction(getUiContext());
        importAction.setEnabled(SecurityManager.current().hasPermission(TranslationUtil.TRANSLATION_ADMINISTRATION_PERMISSION));
        actions.add(importAction);

        return actions;
    }

    private void showOptionsPopup() {
        // Anchors the popup at x 0 and y equal to the link height, so it opens just below
        // optionsLink.
        PopupManager.showPopup(createActionMenu(), optionsLink, 0, optionsLink.getHeight(), false);
    }

    /**
     * Fills a list dialog with the builds returned by readLastBuilds. On a ServerAccessException
     * the error is shown first and a placeholder entry is added, so the dialog still opens.
     */
    private void showLastBuilds() {
        LNListDialogController dialogController = new LNListDialogController(getUiContext().getUiContainer().getXWindow(), UIText.DE("Zuletzt eingelesene Builds"));
        try {
            SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
            servlet.readLastBuilds().forEach(build -> dialogController.getListModel().addElement(build));
        } catch(ServerAccessException saex) {
            ServerAccessUIUtil.showErrorMessage(getUiContext(), saex);
            dialogController.getListModel().addElement(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Fehler bei Datenübertragung")));
        }
        dialogController.setVisible(true);
    }

    @NotNull
    private UIText describeFilter() {
        TranslationViewConfig viewConfig = appFrameViewConfig.getTranslationViewConfig();
        UIText ret;
        if (viewConfig.getFilterReleaseKeys().isEmpty() && viewConfig.getFilterModules().isEmpty() && !viewConfig.isCharacterStringFilterEnabled() &&
                viewConfig.getFilterHelpTopicRoots().isEmpty()) {
            ret = (UIText) UIText.textGlobal("[%1 | %2]")
                    .param("%1", UIText.DE("alle"))
                    .param("%2", viewConfig.getFilterType().getName())
                    .build();
        } else {
            StringBuilder builder = new StringBuilder("[");
            // length is 1, the length of the opening bracket, so builder.length() > length later
            // tells whether a part was already written and a separator is needed.
            int length = builder.length();
            if(viewConfig.isCharacterStringFilterEnabled()) {
                builder.append("\"").append(viewConfig.getFilterCharacterString()).append("\"");
            }
            // Release keys and modules are merged into one set, so a key present in both is listed
            // once, in HashSet order. Example: text filter abc, releases {R1}, modules {M1} gives
            // ["abc"; R1; M1 | type], with R1 and M1 in either order.
            if(!viewConfig.getFilterReleaseKeys().isEmpty() || !viewConfig.getFilterModules().isEmpty()) {
                if(builder.length() > length) {
                    builder.append("; ");
                }
                Set<String> keys = new HashSet<>(viewConfig.getFilterReleaseKeys());
                keys.addAll(viewConfig.getFilterModules());
                Iterator<String> it = keys.iterator();
                while(it.hasNext()) {
                    builder.append(it.next());
                    if(it.hasNext()) {
                        builder.append("; ");
                    }
                }
            }
                if (!viewConfig.getFilterHelpTopicRoots().isEmpty()) {
                    if(builder.length() > length) {
                        builder.append("; ");
                    }
                    // Maps object ids to the currently available help topic roots. The
                    // FilterIterator below skips filter ids with no such root, and each kept root
                    // is appended through its string form.
                    Map<Long, IdentifiableView> availableHelpTopicRoot = new HashMap<>();
                    for(IdentifiableView helpTopicRoot : TranslationManager.getInstance().getAvailableHelpTopicRoots()) {
                        availableHelpTopicRoot.put(helpTopicRoot.getObjectID(), helpTopicRoot);
                    }
                    Iterator<Long> it = new IteratorUtil.FilterIterator<>(viewConfig.getFilterHelpTopicRoots().iterator()) {
                        @Override
                        public boolean accept(Long helpTopicRootId) {
                            return availableHelpTopicRoot.containsKey(helpTopicRootId);
                        }
                    };
                    while(it.hasNext()) {
                        builder.append(availableHelpTopicRoot.get(it.next()));
                        if(it.hasNext()) {
                            builder.append("; ");
                        }
                    }
                }
            // Closes with " | ", the filter type name and "]", matching the format of the
            // unfiltered case.
            builder.append(" | ").append(viewConfig.getFilterType().getName()).append(']');
            ret = UIText.GLOBAL(builder.toString());
        }
        return ret;
    }

    /**
     * Opens the filter dialog seeded from the current view config and, unless it is canceled,
     * copies the dialog's result back into that config.
     */
    private class FilterAction extends LNAction {

        public FilterAction() {
            super(Symbol.FILTER_24);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TranslationFilterDialog.TranslationFilterResult filterArgs = currentFilterArgs();
            ResultMap resultMap = TranslationFilterDialog.showFilterDialog(getUiContext(), filterArgs);
            if (!resultMap.wasDialogCanceled()) {
                // The dialog stores its TranslationFilterResult in the result map under the key
                // "results".
                applyFilterResult((TranslationFilterDialog.TranslationFilterResult) resultMap.get("results"));
            }
        }

        private TranslationFilterDialog.TranslationFilterResult currentFilterArgs() {
            TranslationViewConfig viewConfig = appFrameViewConfig.getTranslationViewConfig();
            return new TranslationFilterDialog.TranslationFilterResult(
                viewConfig.isCharacterStringFilterEnabled(),
                viewConfig.getFilterCharacterString(),
                viewConfig.getFilterReleaseKeys(),
                viewConfig.getFilterModules(),
                viewConfig.getFilterHelpTopicRoots(),
                viewConfig.getFilterType()
            );
        }

        /**
         * Mutates the current TranslationViewConfig in place, then passes it to
         * setTranslationViewConfig. The button label is not refreshed here; viewConfigListener
         * refreshes it when a keyTranslationViewConfig change is reported.
         */
        private void applyFilterResult(TranslationFilterDialog.TranslationFilterResult args) {
            TranslationViewConfig viewConfig = appFrameViewConfig.getTranslationViewConfig();
            viewConfig.setCharaterStringFilterEnabled(args.isContainsText());
            viewConfig.setFilterReleaseKeys(args.getReleaseKeys());
            viewConfig.setFilterModules(args.getModuleKeys());
            viewConfig.setFilterCharacterString(args.getSearchText());
            viewConfig.setFilterHelpTopicRoots(args.getObjectIds());
            viewConfig.setFilterType(args.getFilterType());
            appFrameViewConfig.setTranslationViewConfig(viewConfig);
        }

    }

    private static class SourceCodeImportAction extends ClientUserAction {

        private SourceCodeImportAction(UIContext uiContext) {

            super(uiContext, UIText.DE("Quellcode"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // Asks for branch, version and source directory. The directory is converted to a Path,
            // so a result that was not canceled must carry a directory.
            SourceDirectoryDialog.SourceDirectoryDialogResult result = SourceDirectoryDialog.showDialog(getUIContext(), UIText.DE("Quellcode-Strings einlesen"));
            if(result.wasDialogCanceled()) {
                return;
            }
            StringImportDialog.show(getUIContext(), result.getBranchName(), result.getVersion(), result.getDirectory().toPath());
        }

    }

    private static class HelpTopicRootImportAction extends ClientUserAction {

        private HelpTopicRootImportAction(UIContext uiContext) {

            super(uiContext, UIText.DE("Hilfebereiche"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // The selected help topic trees come back as a raw list in the dialog result and go to
            // the servlet unchanged.
            GenericResult selectedTree = HelpTopicSelectionDialog.showDialog(getUIContext());
            if(selectedTree.wasDialogCanceled()) {
                return;
            }
            try {
                // The server call is wrapped in a lambda so it can run behind a please-wait
                // dialog. A ServerAccessException from it reaches the catch below, and then no
                // report is shown.
                ServerAccessCall<HelpTopicRootTranslationImportReportBuilder> serverAccessCall = () -> {

                    SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
                    return servlet.executeWritingTransferHelpTopicRootStrings((List) selectedTree.getResult());
                };
                HelpTopicRootTranslationImportReportBuilder reportBuilder = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
                        UIText.DE("Hilfebereiche einlesen..."), serverAccessCall);
                // Shows the generated import report at 600 by 200.
                MediaDocumentDialogCreator.showDialog(getUIContext().getXWindow(), getUIContext(), UIText.DE("Originaltexte einlesen"),
                        reportBuilder.generateReport(), 600, 200, false);
            } catch(ServerAccessException saex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), saex);
            }
        }

    }

    private static class ResourceBundleAction extends ClientUserAction {

        private ResourceBundleAction(UIContext uiContext) {

            super(uiContext, UIText.DE("Resource-Bundle erzeugen"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // The create dialog returns the chosen filter under "translationFilter" and the target
            // file under "localFile"; both are cast before ResourceBundleDialog uses them.
            ResultMap result = ConfigureResourceBundlesDialogCreator.showCreateDialog(getUIContext());
            if(result.wasDialogCanceled()) {
                return;
            }
            ResourceBundleDialog.showDialog(getUIContext(), (TranslationFilter) result.get("translationFilter"), (File) result.get("localFile"));
        }

    }

    private static class TranslationExportAction extends ClientUserAction {

        private TranslationExportAction(UIContext uiContext) {

            super(uiContext, UIText.DE("Übersetzungen exportieren"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            TranslationExportDialog.TranslationExportResult result = TranslationExportDialog.show(getUIContext());
            if(result.isCanceled()) {
                return;
            }
            // Checks the chosen file for writing against the extension of the selected Excel
            // version; a null return ends the action without an export.
            File file = LisaFileSupport.checkFileForWriting(result.getFile(), result.getExcelVersion().getFileExtension(), getUIContext().getUiContainer().getXWindow());
            if(file == null) {
                return;
            }
            // Filters the strings held by TranslationManager with the dialog's filter panel. An
            // empty result shows an error instead of exporting; otherwise only the filter panel's
            // languages are exported.
            List<SourceCodeStringContainer> filteredStrings = TranslationManager.getInstance().filterContainers(result.getFilterPanel());
            if(filteredStrings.isEmpty()) {
                LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Übersetzungen exportieren"), UIText.DE("Es sind keine Übersetzungen zum Exportieren vorhanden!"));
            } else {
                ExcelExportSourceCodeHelper.exportData(file, result.getExcelVersion(), filteredStrings, getUIContext(), result.getFilterPanel().getLanguages());
            }
        }

    }

    private static class TranslationImportAction extends ClientUserAction {

        private TranslationImportAction(UIContext uiContext) {

            super(uiContext, UIText.DE("Übersetzungen importieren"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // Only files matching the Excel filter are offered; a null file ends the action.
            File importFile = LisaFileSupport.displayOpenFileChooser(LisaFileSupport.EXCEL_FILE_FILTER, UIText.DE("Übersetzungen importieren"), getUIContext().getUiContainer().getXWindow());
            if(importFile == null) {
                return;
            }
            // parseImportFile returns null after it has already shown an error, so the report
            // dialog, sized 700 by 500, appears only after a successful parse.
            MediaDocument dialogDocument = parseImportFile(importFile);
            if(dialogDocument != null) {
                MediaDocumentDialogCreator.showDialog(getUIContext().getXWindow(), getUIContext(), UIText.DE("Übersetzungen importieren"), dialogDocument, 700, 500, false);
            }
        }

        /**
         * Only ExcelException is caught here and shown with its message data and throwable; other
         * exceptions propagate to doExecute.
         */
        private MediaDocument parseImportFile(File file) {
            try {
                TranslationImporter importer = new TranslationImporter(file, getUIContext());
                importer.parse();
                return importer.getReport();
            } catch(ExcelException ex) {
                LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(UIText.DE("Übersetzungen importieren"))
                .withMessage(LNException.getMessageDataFrom(ex)).withThrowable(ex).show();
                return null;
            }
        }
    }

    /**
     * Supplies the TranslationViewConfig that describeFilter and FilterAction read, and the
     * property change facade that viewConfigListener is registered on.
     */
    private final ClarkAppFrameViewConfig appFrameViewConfig;

    private static class ReleaseManageAction extends ClientUserAction {

        private ReleaseManageAction(UIContext uiContext) {

            super(uiContext, UIText.DE("Releases verwalten"));
        }

        @Override
        protected void doExecute(ActionEvent e) {
            // The dialog result is a raw list sent as-is to updateReleaseKeys. A server error is
            // shown to the user and the action ends without rethrowing.
            GenericResult result = ReleaseAssociationDialog.showDialog(getUIContext());
            if(result.wasDialogCanceled()) {
                return;
            }

            List resultList = (List) result.getResult();
            try {
                SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
                servlet.updateReleaseKeys(resultList);
            } catch (ServerAccessException saex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), saex);
            }
        }
    }

    /**
     * Also serves as the anchor component for the options popup.
     */
    private final LNHyperlink optionsLink = new LNHyperlink(UIText.DE("Optionen"));
    private final LNHyperlink lastBuildsLink = new LNHyperlink(UIText.DE("Zuletzt eingelesene Builds"));
    /**
     * Its text is the filter summary from describeFilter, set in activate and on each view config
     * change.
     */
    private final LNButton filterButton = LNButton.createToolbarButton(new FilterAction());
    /**
     * Held in a field so activate and deactivate work on the same instance. It checks the property
     * name again and refreshes only the filter label.
     */
    private PropertyChangeListener viewConfigListener = (event) -> {
        if(Util.equals("keyTranslationViewConfig", event.getPropertyName())) {
            updateFilterLabel();
        }
    };

}
