package com.calnolio.adam.database.model.translation;

import com.calnolio.adam.database.model.feature.FeatureNode;
import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.adam.shared.CreateResourceBundleResult;
import com.calnolio.adam.shared.HelpTopicRootTranslationImportReportBuilder.HelpTopicRootReportBuilder;
import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationFilterType;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslater;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the source code strings (keyed by their normalized original text) and the release keys
 * they can occur in.
 */
public class SourceCodeStringManager extends DefaultIdentifiable implements DefaultObjectGraphMember {
	private static final String FORMAT_VERSION = "1.0";

	/**
	 * A branch that is not integrated yet: "feature/" and the number of a feature or the key of a
	 * Jira issue (e.g. "feature/4711", "feature/ABC-12").
	 */
	public static final Pattern FEATURE_PATTERN = Pattern.compile("feature/(.+)");
	private static final Pattern FEATURE_NUMBER_PATTERN = Pattern.compile("\\d+");
	private static final Pattern JIRA_ISSUE_PATTERN = Pattern.compile("([A-Z][A-Z0-9]*)-(\\d+)");

	public SourceCodeStringManager(long objectID) {
		super(objectID, (NameData) Name.valueOf("SourceCodeStringManager"));
		Transaction txn = Transaction.current();
		writeField(new PersistentHashMap<String, SourceCodeString>(), stringMapIndex, txn);
		writeField(new PersistentArrayList<ReleaseKey>(), releaseKeyListIndex, txn);
		writeField(new PersistentArrayList<String>(), buildListIndex, txn);
		writeField(new PersistentHashMap<String, String>(), featureReleaseMapIndex, txn);
	}

	/** Unifies the line breaks to "\n"; null stays null. */
	@Nullable
	public static String normalizeText(@Nullable String text) {
		return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** The form an original text is stored and looked up in: line breaks unified. */
	@Nullable
	public static String normalizeOriginalText(@Nullable String text) {
		return normalizeText(text);
	}

	/** Read-only view of the strings by original text. */
	@NotNull
	public Map<String, SourceCodeString> getSourceCodeStringMap() {
		return Collections.unmodifiableMap(stringMap());
	}

	/** The string with this original text, or null. */
	@Nullable
	public SourceCodeString getSourceCodeString(@Nullable String originalText) {
		return originalText == null ? null : stringMap().get(normalizeOriginalText(originalText));
	}

	/** The string with this original text; it is created when there is none yet. */
	@NotNull
	public SourceCodeString getOrCreateSourceCodeString(@NotNull String originalText) {
		String key = normalizeOriginalText(originalText);
		SourceCodeString string = stringMap().get(key);
		if (string == null) {
			string = new SourceCodeString(key);
			stringMap().put(key, string);
			string.schedulePutEvent();
		}
		return string;
	}

	/** Adds the string to the help topic's strings (creating it where needed) and returns it. */
	@NotNull
	public SourceCodeString addHelpTopicString(@NotNull String originalText, @NotNull HelpTopicNode topic) {
		SourceCodeString string = getOrCreateSourceCodeString(originalText);
		string.addHelpTopic(topic);
		return string;
	}

	/** Removes the string with this original text and kills it; returns whether there was one. */
	public boolean removeSourceCodeStrings(@Nullable String originalText) {
		SourceCodeString string = originalText == null ? null : stringMap().remove(normalizeOriginalText(originalText));
		if (string == null) {
			return false;
		}
		string.scheduleRemoveEvent();
		string.kill();
		return true;
	}

	/** A killed help topic no longer counts as an occurrence of any string. */
	public void helpTopicKilled(@NotNull HelpTopicNode topic) {
		for (SourceCodeString string : new ArrayList<>(stringMap().values())) {
			string.removeHelpTopic(topic);
		}
	}

	/** Read-only view of the release keys in the order they were added. */
	@NotNull
	public List<ReleaseKey> getReleaseKeys() {
		return CollectionUtil.unmodifiableList(releaseKeyList());
	}

	/** Adds the key unless one with the same name is there already. */
	public void addReleaseKey(@NotNull ReleaseKey releaseKey) {
		for (ReleaseKey key : releaseKeyList()) {
			if (key.getReleaseKeyName().equals(releaseKey.getReleaseKeyName())) {
				throw new IllegalArgumentException("release key exists already: " + releaseKey);
			}
		}
		releaseKeyList().add(releaseKey);
	}

	/** Removes the key from the manager and from every string, then kills it. */
	public void removeReleaseKey(@NotNull ReleaseKey releaseKey) {
		if (!releaseKeyList().remove(releaseKey)) {
			return;
		}
		for (SourceCodeString string : stringMap().values()) {
			string.removeReleaseKey(releaseKey);
		}
		releaseKey.kill();
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	/** Writes the release keys first, then the strings (which refer to the keys by name). */
	public void exportXML(XMLFileWriter xml) {
		xml.setVersionID(FORMAT_VERSION);
		LNElement root = xml.getRootElement();
		for (ReleaseKey key : releaseKeyList()) {
			LNElement element = new LNElement("ReleaseKey");
			element.setAttribute("name", XMLUtil.toString(key.getReleaseKeyName().stringValue()));
			root.addChild(element);
		}
		for (SourceCodeString string : stringMap().values()) {
			root.addChild(string.toLNElement());
		}
	}

	/** Reads what exportXML wrote; entries already present with the same key are replaced. */
	public void importXML(XMLFileReader xml) {
		if (!FORMAT_VERSION.equals(xml.getVersionID())) {
			throw new IllegalArgumentException("unsupported versionID = " + xml.getVersionID());
		}
		LNElement root = xml.getRootElement();
		for (Object o : root.getChildren("ReleaseKey")) {
			String name = XMLUtil.getString((LNElement) o, "name");
			boolean known = releaseKeyList().stream().anyMatch(k -> k.getReleaseKeyName().stringValue().equals(name));
			if (!known) {
				releaseKeyList().add(new ReleaseKey(name));
			}
		}
		for (Object o : root.getChildren("SourceCodeString")) {
			SourceCodeString string = new SourceCodeString((LNElement) o);
			stringMap().put(string.getOriginalText(), string);
		}
	}

	/** Removes the strings with these original texts (see {@link #removeSourceCodeStrings(String)}). */
	public void removeSourceCodeStrings(@NotNull String[] originalTexts) {
		for (String originalText : originalTexts) {
			removeSourceCodeStrings(originalText);
		}
	}

	/**
	 * Records that the strings occur in the branch (a release key; or, per {@link #FEATURE_PATTERN},
	 * a feature or a Jira issue) and, where given, in the module; strings not known yet are created.
	 * The build is kept as the last build of its release. With removeMissing the strings not among
	 * the occurrences lose the branch (and the module) as occurrence.
	 */
	public void updateSourceCodeStrings(@NotNull String branchIdentifier, @Nullable PersistentModule module,
			@Nullable ProjectBuild build, @NotNull Set<SourceCodeOccurrence> occurrences, boolean removeMissing)
			throws ReleaseNotFoundException, FeatureNotFoundException {
		Object branch = resolveBranch(branchIdentifier);
		Set<String> texts = new HashSet<>();
		for (SourceCodeOccurrence occurrence : occurrences) {
			String text = normalizeOriginalText(occurrence.getString());
			if (text == null || text.isEmpty()) {
				continue;
			}
			texts.add(text);
			SourceCodeString string = getOrCreateSourceCodeString(text);
			addOccurrence(string, branch);
			if (module != null) {
				string.addModule(module);
			}
		}
		if (removeMissing) {
			for (SourceCodeString string : new ArrayList<>(stringMap().values())) {
				if (!texts.contains(string.getOriginalText())) {
					removeOccurrence(string, branch);
					if (module != null) {
						string.removeModule(module);
					}
				}
			}
		}
		if (build != null) {
			// one build per release, the newest first
			buildList().removeIf(persistent -> ProjectBuild.fromPersistent(persistent).getRelease().equals(build.getRelease()));
			buildList().add(0, build.toPersistent());
		}
	}

	/** The last builds the strings were updated from (one per release, the newest first), in persistent form. */
	@NotNull
	public List<String> getLastBuilds() {
		return new ArrayList<>(buildList());
	}

	@NotNull
	public List<String> getReleaseKeyNames() {
		List<String> names = new ArrayList<>();
		for (ReleaseKey key : releaseKeyList()) {
			names.add(key.getReleaseKeyName().stringValue());
		}
		return names;
	}

	/** The modules the strings occur in, sorted. */
	@NotNull
	public List<String> getModuleNames() {
		Set<String> names = new TreeSet<>();
		for (SourceCodeString string : stringMap().values()) {
			string.getModules().forEach(module -> names.add(module.toString()));
		}
		return new ArrayList<>(names);
	}

	/** Per release key the feature release it is associated with (null where none is). */
	@NotNull
	public List<ReleaseAssociation> getReleaseAssociations() {
		List<ReleaseAssociation> associations = new ArrayList<>();
		for (ReleaseKey key : releaseKeyList()) {
			String name = key.getReleaseKeyName().stringValue();
			associations.add(new ReleaseAssociation(name, featureReleaseMap().get(name)));
		}
		return associations;
	}

	/**
	 * Makes the release keys those of the associations (keys not listed are removed, missing ones
	 * added) and keeps their feature releases.
	 */
	public void updateReleaseKeys(@NotNull List<ReleaseAssociation> associations) {
		Set<String> names = new LinkedHashSet<>();
		associations.forEach(association -> names.add(association.getInternationalisationRelease()));
		for (ReleaseKey key : new ArrayList<>(releaseKeyList())) {
			if (!names.contains(key.getReleaseKeyName().stringValue())) {
				removeReleaseKey(key);
			}
		}
		for (String name : names) {
			if (findReleaseKey(name) == null) {
				addReleaseKey(new ReleaseKey(name));
			}
		}
		featureReleaseMap().clear();
		for (ReleaseAssociation association : associations) {
			if (association.getFeatureRelease() != null) {
				featureReleaseMap().put(association.getInternationalisationRelease(), association.getFeatureRelease());
			}
		}
	}

	/** Per original text the release keys and modules it occurs in. */
	@NotNull
	public Map<String, Set<String>> getSupportedReleasesAndModulesMap() {
		Map<String, Set<String>> map = new HashMap<>();
		for (SourceCodeString string : stringMap().values()) {
			Set<String> names = new HashSet<>(string.getReleaseKeyNames());
			string.getModules().forEach(module -> names.add(module.toString()));
			map.put(string.getOriginalText(), names);
		}
		return map;
	}

	/**
	 * Per original text the release keys its features are planned for: the key of the feature's
	 * release or a key associated with that feature release.
	 */
	@NotNull
	public Map<String, Set<String>> getSupportedReleasesMapForFeatures() {
		Map<String, Set<String>> map = new HashMap<>();
		for (SourceCodeString string : stringMap().values()) {
			Set<String> names = new HashSet<>();
			for (FeatureNode feature : string.getFeatureNodes()) {
				String release = feature.getReleaseName();
				for (ReleaseKey key : releaseKeyList()) {
					String name = key.getReleaseKeyName().stringValue();
					if (name.equals(release) || (release != null && release.equals(featureReleaseMap().get(name)))) {
						names.add(name);
					}
				}
			}
			map.put(string.getOriginalText(), names);
		}
		return map;
	}

	/** The original texts that occur in Jira issues (not integrated in a release yet). */
	@NotNull
	public Set<String> getNewTextsOfJiraIssues() {
		Set<String> texts = new HashSet<>();
		for (SourceCodeString string : stringMap().values()) {
			if (!string.getJiraIssues().isEmpty()) {
				texts.add(string.getOriginalText());
			}
		}
		return texts;
	}

	/** Per original text the help topic roots that show it. */
	@NotNull
	public Map<String, Set<IdentifiableView>> getHelpTopicRootNodeMap() {
		Map<String, Set<IdentifiableView>> map = new HashMap<>();
		for (SourceCodeString string : stringMap().values()) {
			map.put(string.getOriginalText(), string.getHelpTopicRootViews());
		}
		return map;
	}

	/** The Jira issues all of whose strings are translated into English (US), with those strings. */
	@NotNull
	public Map<String, List<SourceCodeStringContainer>> getJiraIssuesWithCompleteUsTranslations() {
		Map<String, List<SourceCodeStringContainer>> issues = new HashMap<>();
		Set<String> incomplete = new HashSet<>();
		Set<String> us = Collections.singleton(UILocale.English_US.getKey());
		for (SourceCodeString string : stringMap().values()) {
			boolean translated = string.isFullyTranslated(us);
			for (JiraIssue issue : string.getJiraIssues()) {
				String key = issue.getIssueKey();
				if (!translated) {
					incomplete.add(key);
				}
				issues.computeIfAbsent(key, k -> new ArrayList<>()).add(string.createSourceCodeStringContainer());
			}
		}
		issues.keySet().removeAll(incomplete);
		return issues;
	}

	/** Where the string occurs (help topics, releases, features, Jira issues, modules); null for an unknown text. */
	@Nullable
	public SimpleTableReport createOccurrencesReport(@Nullable String originalText) {
		SourceCodeString string = getSourceCodeString(originalText);
		if (string == null) {
			return null;
		}
		ColumnValueHandler handler = new ColumnValueHandler();
		for (TranslationColumnValue value : string.getColumnValues(getReleaseKeys())) {
			handler.addColumnValues(value.toColumnValues());
		}
		SimpleTableReport report = new SimpleTableReport();
		handler.fill(report, true);
		return report;
	}

	/**
	 * The original texts that pass the filters: occurring in the release keys or modules, or shown
	 * in the help topic roots (no such filter: all of the filter type); with onlyApprovedHelpTopics
	 * only those of an approved help topic, with onlyEmptyTranslations only those to be translated
	 * and not translated into all the languages.
	 */
	@NotNull
	public List<String> filterSourceCodeStrings(@Nullable Set<String> releaseKeys, @Nullable Set<String> modules,
			@Nullable Set<IdentifiableView> helpTopicRoots, boolean onlyApprovedHelpTopics, boolean onlyEmptyTranslations,
			@NotNull List<String> languages, @NotNull TranslationFilterType filterType) throws ReleaseNotFoundException {
		List<ReleaseKey> keys = toReleaseKeys(releaseKeys);
		boolean rootFilter = helpTopicRoots != null && !helpTopicRoots.isEmpty();
		List<String> result = new ArrayList<>();
		for (SourceCodeString string : stringMap().values()) {
			if (!string.hasContentFor(filterType)) {
				continue;
			}
			boolean matches;
			if (keys == null && modules == null && !rootFilter) {
				matches = string.matchesFilter(null, null, filterType);
			} else {
				matches = ((keys != null || modules != null) && string.matchesFilter(keys, modules, filterType))
						|| (rootFilter && !Collections.disjoint(helpTopicRoots, string.getHelpTopicRootViews()));
			}
			if (matches && (!onlyApprovedHelpTopics || string.hasOpenHelpTopic())
					&& (!onlyEmptyTranslations || string.isTranslationNecessary() && !string.isFullyTranslated(languages))) {
				result.add(string.getOriginalText());
			}
		}
		return result;
	}

	/**
	 * The original texts occurring in the release keys or modules (no such filter: all of the
	 * filter type), shown in one of the help topic roots with the IDs (null: any) and containing the
	 * search text (null: any).
	 */
	@NotNull
	public List<String> filterValidSourceCodeStrings(@Nullable List<String> releaseKeys, @Nullable List<String> modules,
			@Nullable List<Long> helpTopicRootIDs, @Nullable String searchText, @NotNull TranslationFilterType filterType)
			throws ReleaseNotFoundException {
		List<ReleaseKey> keys = toReleaseKeys(releaseKeys);
		List<String> result = new ArrayList<>();
		for (SourceCodeString string : stringMap().values()) {
			if (string.hasContentFor(filterType) && string.matchesFilter(keys, modules, filterType)
					&& string.matchesHelpTopicIds(helpTopicRootIDs) && string.matchesSearchText(searchText)) {
				result.add(string.getOriginalText());
			}
		}
		return result;
	}

	/**
	 * Reads the strings of the help topics below the root (their names and the texts of their
	 * paragraphs) into the manager and links them to their topics; the report builder counts the
	 * strings read and the links made.
	 */
	public void transferHelpTopicRootStrings(@NotNull HelpTopicRootNode root, @NotNull HelpTopicRootReportBuilder reportBuilder) {
		List<HelpTopicNode> topics = new ArrayList<>();
		collectTopics(root, topics);
		Set<String> read = new HashSet<>();
		for (HelpTopicNode topic : topics) {
			for (String text : topicStrings(topic)) {
				read.add(text);
				SourceCodeString string = getSourceCodeString(text);
				if (string == null || !string.getHelpTopics().contains(topic)) {
					addHelpTopicString(text, topic);
					reportBuilder.incUpdateCounter();
				}
			}
		}
		reportBuilder.setReadCounter(read.size());
	}

	/**
	 * Writes the translations of the selected strings into a zip file with one properties file per
	 * language ("&lt;language&gt;.properties", original text to translation). Selected are the
	 * strings occurring in the branches (release keys), the features (branches per
	 * {@link #FEATURE_PATTERN}), the releases (release keys) or the module versions; the languages
	 * are the given ones (none: all foreign translatable ones). Branches, features or releases that
	 * are unknown give an error report instead of a file.
	 */
	@NotNull
	public CreateResourceBundleResult readResourceBundleResult(@NotNull Collection<String> branchIds, @NotNull Collection<String> featureIds,
			@NotNull List<String> releaseIds, @NotNull List<String> versionIds, @NotNull Collection<String> languageKeys) {
		SimpleTableReport errors = new SimpleTableReport();
		errors.addLeftColumn(UIText.DE("Fehler"));
		List<Object> branches = new ArrayList<>();
		List<String> ids = new ArrayList<>(branchIds);
		ids.addAll(featureIds);
		ids.addAll(releaseIds);
		for (String id : ids) {
			try {
				branches.add(resolveBranch(id));
			} catch (ReleaseNotFoundException | FeatureNotFoundException e) {
				errors.addRow().addValue(Text.safeValueOf(e.getMessage()));
			}
		}
		if (errors.getRowCount() > 0) {
			return new CreateResourceBundleResult(errors);
		}
		List<String> languages = new ArrayList<>(languageKeys);
		if (languages.isEmpty()) {
			for (UILocale locale : TranslationUtil.getForeignTranslatableUILocales()) {
				languages.add(locale.getKey());
			}
		}
		Map<String, Properties> bundles = new TreeMap<>();
		for (SourceCodeString string : stringMap().values()) {
			if (!occursIn(string, branches, versionIds)) {
				continue;
			}
			for (String language : languages) {
				String text = string.getDisplayText(language);
				if (text != null) {
					bundles.computeIfAbsent(language, l -> new Properties()).setProperty(string.getOriginalText(), text);
				}
			}
		}
		try {
			File file = File.createTempFile("resourcebundle", ".zip");
			try (OutputStream out = new FileOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
				for (Map.Entry<String, Properties> bundle : bundles.entrySet()) {
					zip.putNextEntry(new ZipEntry(bundle.getKey() + ".properties"));
					bundle.getValue().store(zip, null);
					zip.closeEntry();
				}
			}
			// offered for download to the client session that asks, under the key the result hands it
			String fileKey = SessionManager.currentSessionOrNull() instanceof LNFCSession session
					? session.getDownloadManager().createDownload(file, file.getName(), true) : file.getName();
			return new CreateResourceBundleResult(fileKey, file);
		} catch (IOException e) {
			errors.addRow().addValue(Text.safeValueOf("the resource bundle can't be written: " + e.getMessage()));
			return new CreateResourceBundleResult(errors);
		}
	}

	private static boolean occursIn(SourceCodeString string, List<Object> branches, List<String> versionIds) {
		for (Object branch : branches) {
			if (branch instanceof ReleaseKey ? string.getReleases().contains(branch)
					: branch instanceof FeatureNode ? string.containsFeature((FeatureNode) branch)
					: string.getJiraIssues().contains(branch)) {
				return true;
			}
		}
		for (PersistentModule module : string.getModules()) {
			if (versionIds.contains(module.toString())) {
				return true;
			}
		}
		return false;
	}

	/** A release key by name; a feature or Jira issue for a branch per {@link #FEATURE_PATTERN}. */
	@NotNull
	private Object resolveBranch(@NotNull String branchIdentifier) throws ReleaseNotFoundException, FeatureNotFoundException {
		Matcher feature = FEATURE_PATTERN.matcher(branchIdentifier);
		if (feature.matches()) {
			String id = feature.group(1);
			if (FEATURE_NUMBER_PATTERN.matcher(id).matches()) {
				long number = Long.parseLong(id);
				Iterator<FeatureNode> features = SummaIndexManager.current().getFeatureIndex().getAllElements();
				while (features.hasNext()) {
					FeatureNode node = features.next();
					if (node.getFeatureNumber() == number) {
						return node;
					}
				}
				throw new FeatureNotFoundException(number);
			}
			Matcher issue = JIRA_ISSUE_PATTERN.matcher(id);
			if (issue.matches()) {
				return new JiraIssue(issue.group(1), issue.group(2));
			}
			throw new FeatureNotFoundException(id);
		}
		ReleaseKey key = findReleaseKey(branchIdentifier);
		if (key == null) {
			throw new ReleaseNotFoundException("The release key " + branchIdentifier + " could not be found.");
		}
		return key;
	}

	private static void addOccurrence(SourceCodeString string, Object branch) {
		if (branch instanceof ReleaseKey) {
			string.addReleaseKey((ReleaseKey) branch);
		} else if (branch instanceof FeatureNode) {
			string.addFeatureNode((FeatureNode) branch);
		} else {
			string.addJiraIssue((JiraIssue) branch);
		}
	}

	private static void removeOccurrence(SourceCodeString string, Object branch) {
		if (branch instanceof ReleaseKey) {
			string.removeReleaseKey((ReleaseKey) branch);
		} else if (branch instanceof FeatureNode) {
			string.removeOccurrence((FeatureNode) branch);
		} else {
			string.removeJiraIssue((JiraIssue) branch);
		}
	}

	@Nullable
	private ReleaseKey findReleaseKey(@NotNull String name) {
		for (ReleaseKey key : releaseKeyList()) {
			if (key.getReleaseKeyName().stringValue().equals(name)) {
				return key;
			}
		}
		return null;
	}

	/** The release keys with the names; null for null. */
	@Nullable
	private List<ReleaseKey> toReleaseKeys(@Nullable Collection<String> names) throws ReleaseNotFoundException {
		if (names == null) {
			return null;
		}
		List<ReleaseKey> keys = new ArrayList<>();
		for (String name : names) {
			ReleaseKey key = findReleaseKey(name);
			if (key == null) {
				throw new ReleaseNotFoundException("The release key " + name + " could not be found.");
			}
			keys.add(key);
		}
		return keys;
	}

	private static void collectTopics(Node node, List<HelpTopicNode> topics) {
		if (node instanceof HelpTopicNode) {
			topics.add((HelpTopicNode) node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			collectTopics(node.getChild(i), topics);
		}
	}

	/** The topic's name and the texts of its paragraphs (not those in the to-do and special boxes). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Set<String> topicStrings(HelpTopicNode topic) {
		Set<String> strings = new LinkedHashSet<>();
		if (!StringUtil.isEmpty(topic.getNameAsString())) {
			strings.add(topic.getNameAsString());
		}
		topic.getMediaDocument().browse(path -> {
			if (path.getLast() instanceof ParagraphBlock) {
				for (String string : (Set<String>) (Set) MediaDocumentTranslater.readStrings((ParagraphBlock) path.getLast())) {
					if (!StringUtil.isEmpty(string)) {
						strings.add(string);
					}
				}
				return MediaPartBrowser.SKIP_CHILDREN;
			}
			if (path.getLast() instanceof InfoBlock && (((InfoBlock) path.getLast()).getType() == 4 || ((InfoBlock) path.getLast()).getType() == 5)) {
				return MediaPartBrowser.SKIP_CHILDREN;
			}
			return MediaPartBrowser.CONTINUE;
		});
		return strings;
	}

	@SuppressWarnings("unchecked")
	private PersistentList<String> buildList() {
		return (PersistentList<String>) readField(buildListIndex, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<String, String> featureReleaseMap() {
		return (PersistentMap<String, String>) readField(featureReleaseMapIndex, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<String, SourceCodeString> stringMap() {
		return (PersistentMap<String, SourceCodeString>) readField(stringMapIndex, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentList<ReleaseKey> releaseKeyList() {
		return (PersistentList<ReleaseKey>) readField(releaseKeyListIndex, Transaction.current());
	}

	public SourceCodeStringManager(LogConstructorElement element) {
		super(element);
	}

	public SourceCodeStringManager(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: fields after the 3 of DefaultIdentifiable
	private PersistentMap<String, SourceCodeString> stringMap;
	private PersistentList<ReleaseKey> releaseKeyList;
	private PersistentList<String> buildList;
	private PersistentMap<String, String> featureReleaseMap;
	private static final int stringMapIndex = 0;
	private static final int releaseKeyListIndex = 1;
	private static final int buildListIndex = 2;
	private static final int featureReleaseMapIndex = 3;

	@Override
	public Object _ln_getFieldValue(int field) {
		if (field < 3) {
			return super._ln_getFieldValue(field);
		}
		switch (field - 3) {
			case 0:
				return stringMap;
			case 1:
				return releaseKeyList;
			case 2:
				return buildList;
			case 3:
				return featureReleaseMap;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int field, Object value) {
		if (field < 3) {
			super._ln_setFieldValue(field, value);
			return;
		}
		switch (field - 3) {
			case 0:
				stringMap = (PersistentMap<String, SourceCodeString>) value;
				break;
			case 1:
				releaseKeyList = (PersistentList<ReleaseKey>) value;
				break;
			case 2:
				buildList = (PersistentList<String>) value;
				break;
			case 3:
				featureReleaseMap = (PersistentMap<String, String>) value;
				break;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 7;
	}

	@Override
	public String _ln_getFieldName(int field) {
		if (field < 3) {
			return super._ln_getFieldName(field);
		}
		switch (field - 3) {
			case 0:
				return "stringMap";
			case 1:
				return "releaseKeyList";
			case 2:
				return "buildList";
			case 3:
				return "featureReleaseMap";
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int field) {
		if (field < 3) {
			return super._ln_isSwappedField(field);
		}
		if (field - 3 < 4) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + field);
	}

	private Object readField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
	}

	private void writeField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
	}
}
