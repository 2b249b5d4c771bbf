/*
 * Exposes operations on translatable source code strings to clients, mostly by delegating to the
 * SourceCodeStringManager of the current SummaRoot. The single-flag setters look a string up by
 * its text and throw IllegalArgumentException when it is absent. Bulk translation writes read
 * getJiraIssuesWithCompleteUsTranslations before and after the changes and return only the keys
 * that appeared in between. The import path counts findings, updates and errors in a report
 * builder. Help topics are resolved through IdentifiableManager and the help topic root index, and
 * checked lookup failures are wrapped in ServerAccessException.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.adam.database.model.numberedelement.Printable;
import com.calnolio.adam.database.model.translation.FeatureNotFoundException;
import com.calnolio.adam.database.model.translation.ReleaseNotFoundException;
import com.calnolio.adam.database.model.translation.SourceCodeString;
import com.calnolio.adam.database.model.translation.SourceCodeStringManager;
import com.calnolio.adam.shared.CreateResourceBundleResult;
import com.calnolio.adam.shared.ExcelSourceCodeImportReportBuilder;
import com.calnolio.adam.shared.HelpTopicRootTranslationImportReportBuilder;
import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.SourceCodeStringDataItemContainer;
import com.calnolio.adam.shared.SourceCodeStringUpdateResult;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslationException;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SourceCodeStringServletImpl extends AbstractIMDBServlet implements SourceCodeStringServlet {

    @NotNull
    @Override
    public CreateResourceBundleResult readResourceBundleResult(String newerBuildKey, byte i18nLocationType) {
        // Only the given build key is passed, as a one-element set; the other four filter
        // arguments are empty lists, and i18nLocationType is not used.
        return SummaRoot.current().getSourceCodeStringManager().readResourceBundleResult(
              Collections.singleton(newerBuildKey), Collections.emptyList(), Collections.emptyList(),
              Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public Map<String, List<SourceCodeStringContainer>> updateDataItems(@NotNull List dataItems) {
        SourceCodeStringManager manager = SummaRoot.current().getSourceCodeStringManager();
        // Taken before any change so it can be compared with the map read after the updates.
        Map btList = manager.getJiraIssuesWithCompleteUsTranslations();

        for (Object o : dataItems) {
            // The list is raw, so any element that is not a SourceCodeStringDataItemContainer
            // raises ClassCastException here. The loop stops at the first item that fails, and the
            // comparison below is then never reached.
            SourceCodeStringDataItemContainer item = (SourceCodeStringDataItemContainer)o;
            updateTranslatedText(item.getText(), item.getLanguageKey(), item.getNewValue());
        }

        Map deletedBtList = manager.getJiraIssuesWithCompleteUsTranslations();
        // Removing every key that existed before leaves only the entries added by these updates.
        // For example, keys {A} before and {A, B} after return a map holding only B.
        for (String key : (Set<String>)btList.keySet()) {
            deletedBtList.remove(key);
        }
        return deletedBtList;
    }

    @Override
    public void updateDescription(String text, MediaDocument newDescription) {
        // The text is the lookup key. An unknown text is reported as IllegalArgumentException
        // rather than ignored, and the three setters below follow the same pattern.
        SourceCodeString string = SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(text);
        if (string == null) {
            throw new IllegalArgumentException("SourceCodeString " + text + " not available");
        }

        string.setDescription(newDescription);
    }

    @Override
    public void updateTranslationNecessary(String text, boolean value) {
        SourceCodeString string = SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(text);
        if (string == null) {
            throw new IllegalArgumentException("SourceCodeString " + text + " not available");
        }

        string.setTranslationNecessary(value);
    }

    @Override
    public void updateHasDeviantGermanText(String text, boolean value) {
        SourceCodeString string = SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(text);
        if (string == null) {
            throw new IllegalArgumentException("SourceCodeString " + text + " not available");
        }

        string.setHasDeviantGermanText(value);
    }

    @Override
    public void updateApplyDeviantTextToSourceCode(String text, boolean value) {
        SourceCodeString string = SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(text);
        if (string == null) {
            throw new IllegalArgumentException("SourceCodeString " + text + " not available");
        }

        string.setApplyDeviantTextToSourceCode(value);
    }

    @Override
    public Map<String, List<SourceCodeStringContainer>> updateText(String text, @NotNull List<String> keys,
          @NotNull List<String> values) {
        SourceCodeStringManager manager = SummaRoot.current().getSourceCodeStringManager();
        Map btList = manager.getJiraIssuesWithCompleteUsTranslations();

        // keys and values are parallel lists. values must hold at least keys.size() entries or get
        // throws IndexOutOfBoundsException, and any extra values are ignored.
        for (int i = 0; i < keys.size(); i++) {
            updateTranslatedText(text, keys.get(i), values.get(i));
        }

        // Compared with the earlier snapshot exactly as in updateDataItems, so only newly listed
        // keys are returned.
        Map deletedBtList = manager.getJiraIssuesWithCompleteUsTranslations();

        for (String key : (Set<String>)btList.keySet()) {
            deletedBtList.remove(key);
        }

        return deletedBtList;
    }

    @Override
    public SourceCodeStringContainer readSourceCodeStringContainer(String text) {
        // Unlike the setters above, there is no null check here, so an unknown text fails with
        // NullPointerException.
        return SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(text)
              .createSourceCodeStringContainer();
    }

    @Override
    public void updateTranslationNecessaryAddHelpTopic(String text, long hpc, boolean translationNecessary)
          throws ServerAccessException {
        // Runs first so the string is linked to the help topic before its flag is set. The lookup
        // below is not null-checked and relies on this call having left a string under that text.
        updateHelpTopicOriginalString(text, hpc);
        SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(text)
              .setTranslationNecessary(translationNecessary);
    }

    @Override
    public SourceCodeStringContainer updateHelpTopicOriginalString(String text, long topicNodeID)
          throws ServerAccessException {
        try {
            IdentifiableManager identifiableManager = IdentifiableManager.current();
            // Only IdentifiableNotFoundException is wrapped. An identifiable of another type fails
            // the cast with an unwrapped ClassCastException.
            HelpTopicNode node = (HelpTopicNode)identifiableManager.getIdentifiable(topicNodeID);
            return SummaRoot.current().getSourceCodeStringManager().addHelpTopicString(text, node)
                  .createSourceCodeStringContainer();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void updateSourceCodeStrings(String text, @Nullable ProjectBuild projectBuild,
          @NotNull Set<SourceCodeOccurrence> occurrences) throws ServerAccessException {
        try {
            // Both checked lookup failures of the manager are converted into the servlet's
            // ServerAccessException.
            SummaRoot.current().getSourceCodeStringManager()
                  .updateSourceCodeStrings(text, null, projectBuild, occurrences, true);
        } catch (ReleaseNotFoundException | FeatureNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    @Nullable
    public SimpleTableReport readOccurrencesReport(String text) {
        return SummaRoot.current().getSourceCodeStringManager().createOccurrencesReport(text);
    }

    @NotNull
    @Override
    public List<IdentifiableView> readHelpProjectTrees() {
        List<IdentifiableView> identifiableViewList = new ArrayList<>();
        // The TreeSet sorts the views by their natural ordering and drops any that compare equal.
        // Copying it into the list afterwards gives a sorted result.
        SortedSet<IdentifiableView> treeSet = new TreeSet<>();
        SummaIndexManager.current().getHelpTopicRootNodeClassIndex().getAllElements().forEachRemaining(projectTree -> {
            final Tree tree = projectTree.getTree();
            // The assertion is only checked when assertions are enabled. Otherwise a null tree
            // would fail later, at getPermission.
            assert tree != null : "snh: tree must not be null.";

            // A tree is included only when its root is i18n-enabled and the current user holds
            // read permission on it.
            if (projectTree.isI18NEnabled()) {
                // Check read permission
                if (SecurityManager.current().hasPermission(tree.getPermission(false))) {
                    treeSet.add(tree.createIdentifiableView());
                }
            }
        });
        identifiableViewList.addAll(treeSet);

        return identifiableViewList;
    }

    @Override
    public void updateReleaseKeys(List<ReleaseAssociation> keys) {
        SummaRoot.current().getSourceCodeStringManager().updateReleaseKeys(keys);
    }

    @NotNull
    @Override
    public List<String> readLastBuilds() {
        return SummaRoot.current().getSourceCodeStringManager().getLastBuilds();
    }

    @NotNull
    @Override
    public List<TreeDataNode> executeReadingFindHelpTopicRootList() {
        List<TreeDataNode> treeDataNodes = new ArrayList<>();
        // Unlike readHelpProjectTrees, there is no permission check or sorting here, so nodes keep
        // the index's iteration order.
        Iterator<?> index = SummaIndexManager.current().getHelpTopicRootNodeClassIndex().getAllElements();
        while (index.hasNext()) {
            HelpTopicRootNode node = (HelpTopicRootNode)index.next();
            // Roots that are not i18n-enabled are skipped, just as in readHelpProjectTrees.
            if (node.isI18NEnabled()) {
                treeDataNodes.add(node.createTreeDataNode());
            }
        }
        return treeDataNodes;
    }

    @NotNull
    @Override
    public List<String> readReleaseKeys() {
        return SummaRoot.current().getSourceCodeStringManager().getReleaseKeyNames();
    }

    @NotNull
    @Override
    public List<String> readModules() {
        return SummaRoot.current().getSourceCodeStringManager().getModuleNames();
    }

    @NotNull
    @Override
    public List<ReleaseAssociation> readReleaseAssociations() {
        return SummaRoot.current().getSourceCodeStringManager().getReleaseAssociations();
    }

    @NotNull
    @Override
    public Map<String, Set<String>> readSupportedReleasesAndModulesMap() {
        return SummaRoot.current().getSourceCodeStringManager().getSupportedReleasesAndModulesMap();
    }

    @NotNull
    @Override
    public Map<String, Set<String>> readSupportedReleasesMapForFeatures() {
        return SummaRoot.current().getSourceCodeStringManager().getSupportedReleasesMapForFeatures();
    }

    @NotNull
    @Override
    public Set<String> readNewTextsOfJiraIssues() {
        return SummaRoot.current().getSourceCodeStringManager().getNewTextsOfJiraIssues();
    }

    @NotNull
    @Override
    public Map<String, Set<IdentifiableView>> readHelpTopicRootNodeMap() {
        return SummaRoot.current().getSourceCodeStringManager().getHelpTopicRootNodeMap();
    }

    @NotNull
    @Override
    public List<String> executeReadingFilterSourceCodeStrings(Set<String> releaseKeys, Set<String> modules,
          Set<IdentifiableView> helpTopicRootNodes, boolean isBt, boolean isHp, List<String> jiras,
          TranslationFilterType bittJira) throws ServerAccessException {
        try {
            // Only ReleaseNotFoundException is declared by this filter, and it is wrapped for the
            // client.
            return SummaRoot.current().getSourceCodeStringManager().filterSourceCodeStrings(releaseKeys, modules,
                  helpTopicRootNodes, isBt, isHp, jiras, bittJira);
        } catch (ReleaseNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @NotNull
    @Override
    public List<String> executeReadingFilterValidSourceCodeStrings(@Nullable List<String> releaseKeys,
          @Nullable List<String> modules, @Nullable List<Long> hpids, @Nullable String searchString, TranslationFilterType bittJira)
          throws ServerAccessException {
        try {
            // Every filter argument may be null, and null values are passed to the manager
            // unchanged.
            return SummaRoot.current().getSourceCodeStringManager().filterValidSourceCodeStrings(releaseKeys, modules,
                  hpids, searchString, bittJira);
        } catch (ReleaseNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @NotNull
    @Override
    public SourceCodeStringUpdateResult executeWritingDumpImportedSourceCode(
          @NotNull Map<String, Map<String, String>> translationData, @NotNull Map<String, MediaDocument> descriptionData,
          @NotNull ExcelSourceCodeImportReportBuilder reportBuilder) {

        SourceCodeStringManager sourceCodeStringManager = SummaRoot.current().getSourceCodeStringManager();
        // Snapshot used to find which keys the import adds, the same way the update methods do.
        Map btList = sourceCodeStringManager.getJiraIssuesWithCompleteUsTranslations();
        for (Map.Entry<String, Map<String, String>> tEntry : translationData.entrySet()) {
            // All translations are imported before any descriptions. Each row updates its own
            // counters in the shared reportBuilder.
            importTranslations(tEntry.getKey(), tEntry.getValue(), sourceCodeStringManager, reportBuilder);
        }

        for (Map.Entry<String, MediaDocument> dEntry : descriptionData.entrySet()) {
            importDescription(dEntry.getKey(), dEntry.getValue(), sourceCodeStringManager, reportBuilder);
        }
        Map deletedBtList = sourceCodeStringManager.getJiraIssuesWithCompleteUsTranslations();
        for (String key : (Set<String>)btList.keySet()) {
            deletedBtList.remove(key);
        }
        // The report is generated only after both passes, so it includes every count and error
        // from this import.
        return new SourceCodeStringUpdateResult(reportBuilder.generateReport(), deletedBtList);
    }

    @Override
    public void executeWritingDeleteSourceCodeStrings(@NotNull String[] selectedHPOriginalStringActualTexts) {
        SummaRoot.current().getSourceCodeStringManager().removeSourceCodeStrings(selectedHPOriginalStringActualTexts);
    }

    @NotNull
    @Override
    public HelpTopicRootTranslationImportReportBuilder executeWritingTransferHelpTopicRootStrings(
          @NotNull List<IdentifiableView> newHelpTopicRootNodeViews) {
        HelpTopicRootTranslationImportReportBuilder reportBuilder = new HelpTopicRootTranslationImportReportBuilder();

        for (IdentifiableView view : newHelpTopicRootNodeViews) {
            // A missing object throws a runtime exception that ends the loop, and roots handled
            // earlier in the loop have already been transferred.
            HelpTopicRootNode newHelpTopicRootNode = (HelpTopicRootNode)IdentifiableManager.current()
                  .getIdentifiableThrowRuntimeException(view.getObjectID());
            // addNewHelpTopicRoot(view) is evaluated before the transfer, and its result is what
            // the transfer receives for that root.
            SummaRoot.current().getSourceCodeStringManager().transferHelpTopicRootStrings(newHelpTopicRootNode,
                  reportBuilder.addNewHelpTopicRoot(view));
        }
        return reportBuilder;
    }

    @Override
    public MediaDocument readMediaDocumentForPrint(long helpTopicNodeID) throws ServerAccessException {
        try {
            IdentifiableManager identifiableManager = IdentifiableManager.current();
            // Every failure is wrapped, including a ClassCastException when the node is not
            // Printable.
            Printable node = (Printable)identifiableManager.getIdentifiable(helpTopicNodeID);
            return node.getMediaDocumentForPrint();
        } catch (Exception e) {
            throw new ServerAccessException(e);
        }
    }

    private void importDescription(String text, MediaDocument description, SourceCodeStringManager sourceCodeStringManager,
          ExcelSourceCodeImportReportBuilder reportBuilder) {
        // Unknown texts are skipped silently here, whereas importTranslations records them in the
        // report.
        SourceCodeString sourceCodeString = sourceCodeStringManager.getSourceCodeString(text);
        if (sourceCodeString == null) {
            return;
        }
        MediaDocument originalDesc = sourceCodeString.getDescription();
        // An imported description equal to the stored one changes nothing and is not counted.
        if (Util.equals(description, originalDesc)) {
            return;
        }
        // The stored description is replaced only when exactly one side is empty. If the stored
        // one is empty and the imported one is not, it is set and counted. Two different non-empty
        // documents leave the stored one unchanged and uncounted.
        if (description.isEmpty() != originalDesc.isEmpty()) {
            sourceCodeString.setDescription(description);
            reportBuilder.incrementDescriptionUpdated();
        }
    }

    private void importTranslations(String text, Map<String, String> textList,
          SourceCodeStringManager sourceCodeStringManager, ExcelSourceCodeImportReportBuilder reportBuilder) {
        SourceCodeString sourceCodeString = sourceCodeStringManager.getSourceCodeString(text);
        if (sourceCodeString == null) {
            // The text is recorded as missing and none of its languages are processed.
            reportBuilder.addOriginalNotFoundInDatabase(text);
        } else {
            for (Map.Entry<String, String> entry : textList.entrySet()) {
                String text1 = entry.getValue();
                // Every language entry counts as found, even when its value matches the stored
                // one.
                reportBuilder.incrementTranslationFound(entry.getKey());
                // Only values that differ from the stored translation are written, so the updated
                // count can be lower than the found count.
                if (!Util.equals(sourceCodeString.getTranslatedText(entry.getKey()), text1)) {
                    try {
                        sourceCodeString.setTranslatedText(text, entry.getKey(), text1);
                        reportBuilder.incrementTranslationUpdated(entry.getKey());
                    } catch (WrongCharacterException | MediaDocumentTranslationException e) {
                        // Newlines in the original and the translation are escaped as a literal
                        // backslash-n, keeping each error entry on one line.
                        reportBuilder.addLanguageTranslationErrorMessage(entry.getKey(), text.replace("\n", "\\n"),
                              text1.replace("\n", "\\n"), e.getMessage());
                    }
                }
            }
        }
    }

    private void updateTranslatedText(String key, String languageKey, String value) {
        // key is the source text that identifies the string, and it is also passed on to
        // setTranslatedText.
        SourceCodeString sString = SummaRoot.current().getSourceCodeStringManager().getSourceCodeString(key);
        if (sString == null) {
            throw new IllegalArgumentException("SourceCodeString " + key + " not available");
        }
        // Values are trimmed before storing, while null is passed through unchanged.
        if (value != null) {
            value = value.trim();
        }

        try {
            sString.setTranslatedText(key, languageKey, value);
        } catch (WrongCharacterException | MediaDocumentTranslationException e) {
            // The language key is resolved to a locale name so the message can name the language
            // in question.
            String languageName = UILocale.getUILocale(languageKey).getName();
            // Character and translation errors are turned into an IllegalUserActionException with
            // a German user message. It names the language and includes the original error text.
            throw new IllegalUserActionException(
                  UITextBlock.textDE("Es wurde ein Fehler in der Übersetzung der Sprache '%1' gefunden. Bitte korrigieren Sie diesen und speichern Sie erneut.\nDer Fehler war: %2")
                        .param("%1", Text.safeValueOf(languageName))
                        .param("%2", LNException.getMessageDataFrom(e))
                        .build());
        }
    }
}
