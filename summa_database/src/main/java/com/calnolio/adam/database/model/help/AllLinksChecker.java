/*
 * Builds a report with one row per hyperlink in the documents of the help topics at and below a
 * node, listing the topic, the link text and where the link goes.
 */
package com.calnolio.adam.database.model.help;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.tree.Node;

import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Lists every link in the documents of the help topics below a node, with the object an internal
 * link leads to.
 */
public final class AllLinksChecker {

	private AllLinksChecker() {
	}

	/**
	 * Topics come depth first from collectTopics and links in document order, so rows follow that
	 * order. Each internal link is looked up by its object ID: a found object shows its name and
	 * links to it, and a missing one gives a red row.
	 */
	@NotNull
	public static SimpleTableReport createAllLinksReport(@NotNull Node startNode) {
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Hilfekapitel"));
		report.addLeftColumn(UIText.DE("Linktext"));
		report.addLeftColumn(UIText.DE("Linkziel"));
		for (HelpTopicNode topic : AdamHelpReportBuilder.collectTopics(startNode)) {
			for (HyperlinkContent link : BrokenLinkChecker.links(topic.getMediaDocument())) {
				SimpleTableReport.Row row = report.addRow();
				AdamHelpReportBuilder.addTopicCell(row, topic);
				row.addValue(Text.safeValueOf(link.getText()));
				long target = BrokenLinkChecker.targetObjectID(link);
				// A result of -1 also covers lnfc links that cannot be parsed or carry no oid, so
				// those links take the external branch too.
				if (target < 0) {
					// an external link: shown as it is
					row.addValue(Text.safeValueOf(link.getURL()), null, link.getURL());
					continue;
				}
				// An object ID that resolves to no object is reported instead of throwing, so one
				// broken link does not stop the report.
				Optional<Identifiable> identifiable = IdentifiableManager.current().getIdentifiableOptional(target);
				if (identifiable.isPresent()) {
					row.addValue(Text.safeValueOf(identifiable.get().getNameAsString()), null,
							InternalURL.create(target).toString(), true);
				} else {
					row.addValue(UIText.DE("(Linkziel existiert nicht)"));
					row.setHighlightRed(true);
				}
			}
		}
		return report;
	}
}
