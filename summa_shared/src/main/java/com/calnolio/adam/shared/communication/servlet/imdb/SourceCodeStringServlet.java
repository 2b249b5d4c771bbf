/*
 * Declares the source-code string calls under servlet key 1028, mixing plain reads, updates, and
 * calls marked for reading or writing execution. Most per-string calls identify a string by its
 * original text, so the container read, the occurrence report and the flag updates all share that
 * key. Around them sit lookups of release keys, modules, builds, help project trees and help topic
 * roots, whose String and IdentifiableView result types match the parameters of the two filtering
 * calls. Bulk import, delete and help topic transfer calls complete the set.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.CreateResourceBundleResult;
import com.calnolio.adam.shared.ExcelSourceCodeImportReportBuilder;
import com.calnolio.adam.shared.HelpTopicRootTranslationImportReportBuilder;
import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.SourceCodeStringUpdateResult;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(1028)
public interface SourceCodeStringServlet extends PackagedResponseServlet {

    /**
     * The language is passed as a byte alongside a release key string, and the result is never
     * null.
     */
    @Read
    @MethodKey(1036)
    @NotNull
    CreateResourceBundleResult readResourceBundleResult(String releaseKey, byte supportedLanguage) throws ServerAccessException;

    /**
     * The list is raw, so its element type is not checked. The result maps String keys to lists of
     * string containers, the same shape updateText returns.
     */
    @Update
    @MethodKey(1051)
    Map<String, List<SourceCodeStringContainer>> updateDataItems(@NotNull List dataItems) throws ServerAccessException;

    /**
     * Takes the description both as plain text and as a media document, and neither argument is
     * marked for nullability.
     */
    @Update
    @MethodKey(1052)
    void updateDescription(String descriptionText, MediaDocument descriptionDocument) throws ServerAccessException;

    @Update
    @MethodKey(1053)
    void updateTranslationNecessary(String originalString, boolean translationNecessary) throws ServerAccessException;

    @Update
    @MethodKey(1054)
    void updateHasDeviantGermanText(String originalString, boolean hasDeviantGermanText) throws ServerAccessException;

    @Update
    @MethodKey(1055)
    void updateApplyDeviantTextToSourceCode(String originalString, boolean applyToSourceCode) throws ServerAccessException;

    /**
     * Adds and removes texts for one original string in a single call. Both lists must be
     * non-null, though the signature does not exclude empty ones.
     */
    @Update
    @MethodKey(1056)
    Map<String, List<SourceCodeStringContainer>> updateText(String originalString, @NotNull List<String> newTextsToAdd, @NotNull List<String> newTextsToBeRemoved) throws ServerAccessException;

    @Read
    @MethodKey(1057)
    SourceCodeStringContainer readSourceCodeStringContainer(String originalString) throws ServerAccessException;

    /**
     * Pairs the necessity flag with a help topic id, whereas the earlier necessity update takes
     * only the original string and flag.
     */
    @Update
    @MethodKey(1058)
    void updateTranslationNecessaryAddHelpTopic(String originalString, long helpTopicId, boolean translationNecessary) throws ServerAccessException;

    /**
     * Identified by a resource key instead of an original string, and returns the resulting
     * container.
     */
    @Update
    @MethodKey(1059)
    SourceCodeStringContainer updateHelpTopicOriginalString(String resourceKey, long helpTopicId) throws ServerAccessException;

    /**
     * The build may be null while the name and occurrence set are still passed, and the set itself
     * must not be null.
     */
    @Update
    @MethodKey(1061)
    void updateSourceCodeStrings(String buildName, @Nullable ProjectBuild build, @NotNull Set<SourceCodeOccurrence> occurrences) throws ServerAccessException;

    /**
     * May return null, unlike most reads here, so callers must check before use.
     */
    @Read
    @MethodKey(1062)
    @Nullable
    SimpleTableReport readOccurrencesReport(String originalString) throws ServerAccessException;

    @Read
    @MethodKey(1063)
    @NotNull
    List<IdentifiableView> readHelpProjectTrees() throws ServerAccessException;

    @Update
    @MethodKey(1064)
    void updateReleaseKeys(List<ReleaseAssociation> releases) throws ServerAccessException;

    @Read
    @MethodKey(1065)
    @NotNull
    List<String> readLastBuilds() throws ServerAccessException;

    /**
     * Marked for reading execution instead of as a plain read, and returns tree nodes instead of
     * identifiable views.
     */
    @ExecuteReading
    @MethodKey(1067)
    @NotNull
    List<TreeDataNode> executeReadingFindHelpTopicRootList() throws ServerAccessException;

    @Read
    @MethodKey(1068)
    @NotNull
    List<String> readReleaseKeys() throws ServerAccessException;

    @Read
    @MethodKey(3434)
    @NotNull
    List<String> readModules() throws ServerAccessException;

    @Read
    @MethodKey(2129)
    @NotNull
    List<ReleaseAssociation> readReleaseAssociations() throws ServerAccessException;

    /**
     * This call and the next both return a non-null map from a String key to a set of Strings.
     */
    @Read
    @MethodKey(1069)
    @NotNull
    Map<String, Set<String>> readSupportedReleasesAndModulesMap() throws ServerAccessException;

    @Read
    @MethodKey(2143)
    @NotNull
    Map<String, Set<String>> readSupportedReleasesMapForFeatures() throws ServerAccessException;

    @Read
    @MethodKey(3428)
    @NotNull
    Set<String> readNewTextsOfJiraIssues() throws ServerAccessException;

    @Read
    @MethodKey(1070)
    @NotNull
    Map<String, Set<IdentifiableView>> readHelpTopicRootNodeMap() throws ServerAccessException;

    @ExecuteReading
    @MethodKey(1071)
    @NotNull
    List<String> executeReadingFilterSourceCodeStrings(Set<String> releaseKeys, Set<String> modules, Set<IdentifiableView> helpTopicRoots, boolean develop, boolean translate, List<String> userSearchTerms, TranslationFilterType filterForTodo) throws ServerAccessException;

    @ExecuteReading
    @MethodKey(1072)
    @NotNull
    List<String> executeReadingFilterValidSourceCodeStrings(@Nullable List<String> filterForReleaseKeys, @Nullable List<String> filterForModules, @Nullable List<Long> filterForHelpTopicRootIds, @Nullable String filterTextSearchTerms, TranslationFilterType filterForTodo) throws ServerAccessException;

    /**
     * Takes imported texts as a map of maps, descriptions as media documents by key, and a report
     * builder. All three must be non-null.
     */
    @ExecuteWriting
    @MethodKey(1076)
    @NotNull
    SourceCodeStringUpdateResult executeWritingDumpImportedSourceCode(@NotNull Map<String, Map<String, String>> importedTexts, @NotNull Map<String, MediaDocument> importedDescriptions, @NotNull ExcelSourceCodeImportReportBuilder importReportBuilder) throws ServerAccessException;

    /**
     * Takes a non-null array of original strings, so several strings can be deleted in one call.
     */
    @ExecuteWriting
    @MethodKey(1077)
    void executeWritingDeleteSourceCodeStrings(@NotNull String[] originalStrings) throws ServerAccessException;

    /**
     * Returns a non-null report builder for the transfer instead of nothing.
     */
    @ExecuteWriting
    @MethodKey(1078)
    @NotNull
    HelpTopicRootTranslationImportReportBuilder executeWritingTransferHelpTopicRootStrings(@NotNull List<IdentifiableView> helpTopicRootNodes) throws ServerAccessException;

    /**
     * Looks up a media document by numeric id, and the return carries no nullability mark.
     */
    @Read
    @MethodKey(1829)
    MediaDocument readMediaDocumentForPrint(long mediaDocumentId) throws ServerAccessException;

}
