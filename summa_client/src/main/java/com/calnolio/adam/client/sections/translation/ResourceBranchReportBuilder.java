/*
 * Builds a report document of untranslated strings for the branches a translation filter selects.
 * buildReport puts one chapter into a new MediaDocument, adds one paragraph per release, module
 * and help topic root, and ends with a total. addBranch counts each branch once per filter
 * language through TranslationStatistics, using a BranchFilter that narrows the filter to that
 * branch and language. The builder holds no state, so one shared instance serves all callers.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocale;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the missing translations of the branches (releases, modules and help topic roots) a
 * filter selects: for each branch and each language of the filter the number of strings still to
 * translate, and the total.
 */
final class ResourceBranchReportBuilder {

	private static final ResourceBranchReportBuilder INSTANCE = new ResourceBranchReportBuilder();

	private ResourceBranchReportBuilder() {
	}

	@NotNull
	static ResourceBranchReportBuilder getInstance() {
		return INSTANCE;
	}

	/** The report for the filter panel's selection. */
	@NotNull
	MediaDocument createReport(@NotNull TranslationFilterSpec filter, @NotNull TranslationStatistics statistics,
			@NotNull TranslationFilterType filterType) {
		return buildReport(filter, statistics, filterType);
	}

	@NotNull
	MediaDocument buildReport(@NotNull TranslationFilter filter, @NotNull TranslationStatistics statistics,
			@NotNull TranslationFilterType filterType) {
		MediaDocument report = new MediaDocument();
		// The chapter title names the filter type after it passes through the display formatter.
		ChapterBlock chapter = new ChapterBlock("Fehlende Übersetzungen (" + ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(filterType.getName()) + ")");
		report.addBlock(chapter);
		// The empty sets let each branch filter below narrow to one release, module or root while
		// leaving the other two dimensions empty.
		Set<String> emptySet = Collections.emptySet();
		Set<IdentifiableView> noRoots = Collections.emptySet();
		// while the release radio switches, no release is chosen: the filter holds a single null
		for (String release : filter.getReleaseKeys().stream().filter(Objects::nonNull).sorted().toList()) {
			addBranch(chapter, "Release " + release, statistics, filterType, filter,
					languages -> new TranslationFilter.DefaultTranslationFilter(Collections.singleton(release), emptySet, noRoots, languages));
		}
		// The TreeSet orders the modules by name and drops duplicates before one line is added for
		// each.
		for (String module : new TreeSet<>(filter.getModules())) {
			addBranch(chapter, "Modul " + module, statistics, filterType, filter,
					languages -> new TranslationFilter.DefaultTranslationFilter(emptySet, Collections.singleton(module), noRoots, languages));
		}
		for (IdentifiableView root : filter.getHelpTopicRoots()) {
			addBranch(chapter, "Hilfe " + root, statistics, filterType, filter,
					languages -> new TranslationFilter.DefaultTranslationFilter(emptySet, emptySet, Collections.singleton(root), languages));
		}
		// The total counts with the whole filter and all its languages at once, not by adding up
		// the branch lines.
		chapter.addBlock(new ParagraphBlock(new TextContent("Gesamt: " + statistics.countUntranslated(filter, filterType))));
		return report;
	}

	/**
	 * Builds the filter for one branch; addBranch calls it with a single language at a time.
	 */
	private interface BranchFilter {
		TranslationFilter create(UILocale... languages);
	}

	/**
	 * Adds one paragraph per branch with a count for each language of the filter, e.g. "Modul M:
	 * de 3 en 5" for languages named de and en; a filter with no languages yields just "Modul M:".
	 */
	private static void addBranch(ChapterBlock chapter, String branchName, TranslationStatistics statistics,
			TranslationFilterType filterType, TranslationFilter filter, BranchFilter branchFilter) {
		StringBuilder line = new StringBuilder(branchName).append(':');
		for (UILocale language : filter.getLanguages()) {
			line.append(' ').append(language.getName()).append(' ')
					.append(statistics.countUntranslated(branchFilter.create(language), filterType));
		}
		chapter.addBlock(new ParagraphBlock(new TextContent(line.toString())));
	}
}
