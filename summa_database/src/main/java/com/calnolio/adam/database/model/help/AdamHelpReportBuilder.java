package com.calnolio.adam.database.model.help;

import com.calnolio.adam.shared.idcheck.HelpIDTopicObject;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.editor.actions.RemoveToDosBrowser;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.doc.html.MediaPartModifierBrowser;
import com.calnolio.lisa.doc.html.MediaPartPath;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslater;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.tree.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reports on the help topics below a node: help IDs, topics in progress or changed since a
 * date, to-dos (the to-do boxes of the documents) and missing translations.
 */
public final class AdamHelpReportBuilder {

	/** The prefix of the links in the to-do report that delete to-dos (read by the client's report). */
	private static final String DELETE_TODO_PREFIX = "deleteToDo://";

	private AdamHelpReportBuilder() {
	}

	/** The help topics at and below the node, depth first; links to topics are not followed. */
	@NotNull
	static List<HelpTopicNode> collectTopics(@NotNull Node node) {
		List<HelpTopicNode> topics = new ArrayList<>();
		collectTopics(node, topics);
		return topics;
	}

	private static void collectTopics(Node node, List<HelpTopicNode> topics) {
		if (node instanceof HelpTopicNode) {
			topics.add((HelpTopicNode) node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			collectTopics(node.getChild(i), topics);
		}
	}

	/** A cell with the topic's name that links to the topic. */
	static void addTopicCell(@NotNull SimpleTableReport.Row row, @NotNull HelpTopicNode topic) {
		row.addValue(Text.safeValueOf(topic.getNameAsString()), topic.getSymbol(), InternalURL.create(topic.getObjectID()).toString(), true);
	}

	/**
	 * Compares the help IDs used in the sources (given with the sources using them) with the help
	 * IDs of the project's topics: one row per ID with its topics and its sources (up to
	 * maxFileReferences columns). IDs without a topic or with several topics are marked red, IDs no
	 * source uses are faded. The topics are linked by their navigation points.
	 *
	 * @throws NavigationException if a topic belongs to no tree
	 */
	@NotNull
	public static SimpleTableReport createHelpIDReport(@NotNull HelpProjectNode project,
			@NotNull Map<String, HelpIDTopicObject> sourceHelpIDs, int maxFileReferences) throws NavigationException {
		Map<String, HelpIDTopicObject> helpIDs = new TreeMap<>(sourceHelpIDs);
		for (HelpTopicNode topic : collectTopics(project)) {
			String helpID = (String) topic.getPanelData().get("helpID");
			if (StringUtil.isEmpty(helpID)) {
				continue;
			}
			InternalURL url = topic.createNavigationPoint().getInternalURL();
			HelpIDTopicObject entry = helpIDs.get(helpID);
			if (entry == null) {
				helpIDs.put(helpID, new HelpIDTopicObject(helpID, topic.getNameAsString(), url));
			} else {
				entry.insertTopic(topic.getNameAsString(), url);
			}
		}
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Hilfe-ID"));
		report.addLeftColumn(UIText.DE("Hilfekapitel"));
		for (int i = 1; i <= maxFileReferences; i++) {
			report.addLeftColumn(UIText.textDE("Quelle %1").param("%1", Integer.toString(i)).build());
		}
		for (HelpIDTopicObject entry : helpIDs.values()) {
			SimpleTableReport.Row row = report.addRow();
			row.addValue(Text.safeValueOf(entry.getHelpId()));
			if (entry.getTopicSize() == 0) {
				row.addValue(UIText.DE("(kein Hilfekapitel)"));
			} else {
				StringBuilder names = new StringBuilder(entry.getTopic(0));
				for (int i = 1; i < entry.getTopicSize(); i++) {
					names.append(", ").append(entry.getTopic(i));
				}
				row.addValue(Text.safeValueOf(names.toString()), null, entry.getTopicURL(0), true);
			}
			Iterator<String> sources = new TreeSet<>(entry.getSources().keySet()).iterator();
			for (int i = 0; i < maxFileReferences; i++) {
				row.addValue(sources.hasNext() ? Text.safeValueOf(sources.next()) : Text.NIL);
			}
			row.setHighlightRed(entry.getTopicSize() != 1);
			row.setFaded(entry.getSourceSize() == 0);
		}
		return report;
	}

	/** A document that lists the topics below the node that are still in progress, as links. */
	@NotNull
	public static MediaDocument getAllHelpTopicNodesInProgressBelowNodeMediaDocument(@NotNull Node node) {
		MediaDocument document = new MediaDocument();
		for (HelpTopicNode topic : collectTopics(node)) {
			if (topic.isInProgress()) {
				addTopicParagraph(document, topic, null);
			}
		}
		return document;
	}

	/** A document that lists the topics below the node changed on or after the date, as links with the time of the change. */
	@NotNull
	public static MediaDocument getAllHelpTopicNodesChangedFromDateBelowNodeMediaDocument(@NotNull Node node, @NotNull Date date) {
		MediaDocument document = new MediaDocument();
		for (HelpTopicNode topic : collectTopics(node)) {
			if (!topic.getLastChangeDateTime().getDate().isBefore(date)) {
				addTopicParagraph(document, topic, topic.getLastChangeDateTime().toString());
			}
		}
		return document;
	}

	/**
	 * A document with the to-dos (the to-do boxes) of the topics below the node: per topic a link to
	 * it, then each to-do with its text and a link that deletes it. The to-dos kept in the documents
	 * are the open ones (a finished to-do is deleted), so closed ones never show; only open to-dos
	 * are listed when openToDos is set. A non-empty search text keeps the to-dos containing it.
	 */
	@NotNull
	public static MediaDocument getAllToDosBelowNodeMediaDocument(@NotNull Node node, boolean openToDos, boolean closedToDos,
			@Nullable String searchText) {
		MediaDocument document = new MediaDocument();
		if (!openToDos) {
			return document;
		}
		String search = StringUtil.isEmpty(searchText) ? null : searchText.toLowerCase();
		for (HelpTopicNode topic : collectTopics(node)) {
			List<String> toDos = toDoTexts(topic.getMediaDocument());
			boolean topicShown = false;
			for (int i = 0; i < toDos.size(); i++) {
				String text = toDos.get(i);
				if (search != null && !text.toLowerCase().contains(search)) {
					continue;
				}
				if (!topicShown) {
					addTopicParagraph(document, topic, null);
					topicShown = true;
				}
				ParagraphBlock paragraph = document.newParagraph();
				paragraph.addContent(new TextContent(text + " "));
				paragraph.addContent(new HyperlinkContent(UIText.DE("(löschen)"),
						DELETE_TODO_PREFIX + "oid=" + topic.getObjectID() + ";mediaPartPath=" + i));
			}
		}
		return document;
	}

	/**
	 * Deletes to-dos: with a media part path (the number of a to-do box in the document of the
	 * topic with the object ID, as the to-do report gives it) that one; with an empty path all
	 * to-dos of the topics at and below the object.
	 */
	public static void removeToDosBelowNode(long objectID, @NotNull String mediaPartPath) {
		Node node = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
		if (mediaPartPath.isEmpty()) {
			for (HelpTopicNode topic : collectTopics(node)) {
				MediaDocument document = topic.getMediaDocument();
				int before = toDoTexts(document).size();
				document.browse(new RemoveToDosBrowser());
				if (before > 0) {
					topic.setMediaDocument(document);
				}
			}
			return;
		}
		HelpTopicNode topic = (HelpTopicNode) node;
		int number = Integer.parseInt(mediaPartPath.trim());
		MediaDocument document = topic.getMediaDocument();
		int[] seen = {0};
		document.browse(new MediaPartModifierBrowser() {
			@Override
			public byte check(MediaPartPath path) {
				if (isToDo(path)) {
					if (seen[0]++ == number) {
						removeChild(path.getLastParent(), path.getLast());
						return STOP;
					}
					return SKIP_CHILDREN;
				}
				return CONTINUE;
			}
		});
		if (seen[0] <= number) {
			throw new IllegalArgumentException("no to-do " + number + " in " + topic.getNameAsString());
		}
		topic.setMediaDocument(document);
	}

	/**
	 * The missing translations into the language of the topics below the node, one row per item:
	 * the paragraph strings without translation, and the graphics, files and symbols without a
	 * replacement for the language, as far as their kind is asked for.
	 */
	@NotNull
	public static SimpleTableReport createMissingTranslationsReport(@NotNull Node node, @NotNull String language,
			boolean paragraphs, boolean graphics, boolean files, boolean symbols) {
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Hilfekapitel"));
		report.addLeftColumn(UIText.DE("Objekttyp"));
		report.addLeftColumn(UIText.DE("Objekt"));
		for (HelpTopicNode topic : collectTopics(node)) {
			MediaDocument document = topic.getMediaDocument();
			if (paragraphs) {
				for (String string : paragraphStrings(document)) {
					if (!topic.getTranslation(string, language).isTranslatedSuccessfully()) {
						addMissingRow(report, topic, "Paragraph", string);
					}
				}
			}
			Iterator<MediaDocumentObject> objects = document.objectIterator();
			while (objects.hasNext()) {
				MediaDocumentObject object = objects.next();
				String kind = object instanceof AbstractMediaDocumentImage ? (graphics ? "Grafik" : null)
						: object instanceof MediaDocumentFile ? (files ? "Datei" : null)
						: object instanceof MediaDocumentSymbol ? (symbols ? "Symbol" : null) : null;
				if (kind != null && !topic.getTranslatedMediaDocumentObject(object.getObjectID(), language).isTranslatedSuccessfully()) {
					addMissingRow(report, topic, kind, object.toString());
				}
			}
		}
		return report;
	}

	private static void addMissingRow(SimpleTableReport report, HelpTopicNode topic, String kind, String object) {
		SimpleTableReport.Row row = report.addRow();
		addTopicCell(row, topic);
		row.addValue(UIText.DE(kind));
		row.addValue(Text.safeValueOf(object));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static List<String> paragraphStrings(MediaDocument document) {
		List<String> strings = new ArrayList<>();
		document.browse(path -> {
			if (path.getLast() instanceof ParagraphBlock) {
				for (String string : (java.util.Set<String>) (java.util.Set) MediaDocumentTranslater.readStrings((ParagraphBlock) path.getLast())) {
					if (!StringUtil.isEmpty(string) && !strings.contains(string)) {
						strings.add(string);
					}
				}
				return MediaPartBrowser.SKIP_CHILDREN;
			}
			// the to-do and special boxes are not translated
			return isSpecialBox(path) ? MediaPartBrowser.SKIP_CHILDREN : MediaPartBrowser.CONTINUE;
		});
		return strings;
	}

	private static boolean isSpecialBox(MediaPartPath path) {
		return path.getLast() instanceof InfoBlock && (((InfoBlock) path.getLast()).getType() == 4 || isToDo(path));
	}

	private static boolean isToDo(MediaPartPath path) {
		return path.getLast() instanceof InfoBlock && ((InfoBlock) path.getLast()).getType() == RemoveToDosBrowser.TODO_TYPE;
	}

	/** The texts of the to-do boxes of the document, in document order. */
	private static List<String> toDoTexts(MediaDocument document) {
		List<String> texts = new ArrayList<>();
		document.browse(path -> {
			if (isToDo(path)) {
				MediaDocument box = new MediaDocument();
				((InfoBlock) path.getLast()).getBlockChildren().forEach(box::addBlock);
				texts.add(box.getText().trim());
				return MediaPartBrowser.SKIP_CHILDREN;
			}
			return MediaPartBrowser.CONTINUE;
		});
		return texts;
	}

	private static void addTopicParagraph(MediaDocument document, HelpTopicNode topic, @Nullable String note) {
		ParagraphBlock paragraph = document.newParagraph();
		paragraph.addContent(new HyperlinkContent(Text.safeValueOf(topic.getNameAsString()), InternalURL.create(topic.getObjectID()).toString()));
		if (note != null) {
			paragraph.addContent(new TextContent(" (" + note + ")"));
		}
	}
}
