package com.calnolio.adam.database.model.help;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks and corrects the internal links (lnfc links to an object ID) in the documents of help
 * topics.
 */
public final class BrokenLinkChecker {

	private BrokenLinkChecker() {
	}

	/**
	 * Points the links of the copied topic (and of the topics below it) that lead to a topic copied
	 * in the same run at that topic's copy.
	 */
	public static void correctLinks(@NotNull HelpTopicNode copy, @NotNull CopyContext copyContext) {
		for (HelpTopicNode topic : AdamHelpReportBuilder.collectTopics(copy)) {
			MediaDocument document = topic.getMediaDocument();
			boolean[] changed = {false};
			document.browse(path -> {
				if (path.getLast() instanceof HyperlinkContent link) {
					long target = targetObjectID(link);
					Identifiable targetCopy = target < 0 ? null : copyContext.getCopiedIdentifiable(target);
					if (targetCopy != null) {
						InternalURL url = InternalURL.create(targetCopy.getObjectID());
						((MediaBlock) path.getLastParent()).replaceContent(link,
								new HyperlinkContent(link.getTextData(), url.toString(), link.getTooltip()));
						changed[0] = true;
					}
				}
				return MediaPartBrowser.CONTINUE;
			});
			if (changed[0]) {
				topic.setMediaDocument(document);
			}
		}
	}

	/**
	 * The internal links below the node that lead nowhere: to no object, to an object that is no
	 * help topic, or to a topic of another help project. With importOnly, only the topics that are
	 * still in progress are checked.
	 */
	@NotNull
	public static SimpleTableReport createIllegalLinksReport(@NotNull Node startNode, boolean importOnly) {
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Hilfekapitel"));
		report.addLeftColumn(UIText.DE("Link"));
		report.addLeftColumn(UIText.DE("Fehler"));
		for (HelpTopicNode topic : AdamHelpReportBuilder.collectTopics(startNode)) {
			if (importOnly && !topic.isInProgress()) {
				continue;
			}
			for (HyperlinkContent link : links(topic.getMediaDocument())) {
				long target = targetObjectID(link);
				if (target < 0) {
					continue;
				}
				String problem = problemOf(topic, target);
				if (problem != null) {
					SimpleTableReport.Row row = report.addRow();
					AdamHelpReportBuilder.addTopicCell(row, topic);
					row.addValue(Text.safeValueOf(link.getText() + " (" + link.getURL() + ")"));
					row.addValue(UIText.DE(problem));
					row.setHighlightRed(true);
				}
			}
		}
		return report;
	}

	@Nullable
	private static String problemOf(@NotNull HelpTopicNode source, long target) {
		Optional<Identifiable> identifiable = IdentifiableManager.current().getIdentifiableOptional(target);
		if (identifiable.isEmpty()) {
			return "Das Linkziel existiert nicht.";
		}
		HelpTopicNode targetTopic = HelpTopicNode.getHelpTopicNode(identifiable.get());
		if (targetTopic == null) {
			return "Das Linkziel ist kein Hilfekapitel.";
		}
		if (!targetTopic.getProject().equals(source.getProject())) {
			return "Das Linkziel liegt in einem anderen Hilfeprojekt.";
		}
		return null;
	}

	/** The hyperlinks of the document, in document order. */
	@NotNull
	static List<HyperlinkContent> links(@NotNull MediaDocument document) {
		List<HyperlinkContent> links = new java.util.ArrayList<>();
		document.browse(path -> {
			if (path.getLast() instanceof HyperlinkContent link) {
				links.add(link);
			}
			return MediaPartBrowser.CONTINUE;
		});
		return links;
	}

	/** The object ID an internal link leads to; -1 for any other link. */
	static long targetObjectID(@NotNull HyperlinkContent link) {
		if (!InternalURL.startsWithCalnoLioProtocol(link.getURL())) {
			return -1;
		}
		try {
			InternalURL url = InternalURL.parseInternalReference(link.getURL());
			return url.containsKey("oid") ? url.getObjectID() : -1;
		} catch (MalformedURLException | RuntimeException e) {
			return -1;
		}
	}
}
