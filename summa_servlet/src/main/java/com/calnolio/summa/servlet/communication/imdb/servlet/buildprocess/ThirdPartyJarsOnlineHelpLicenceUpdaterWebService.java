/*
 * Rebuilds the third-party licence section of each help project valid for a given version from a
 * JSON array posted by the build. For each project, updateHelpLicences parses the array and
 * creates one help topic per complete entry, plus a table row linking to that topic. It then
 * rewrites the summary topic with fixed German headings and the sorted table, removes the old
 * child topics other than the summary, and attaches the new topics in name order. The create
 * helpers build the table, the cells and the topic documents, and register paragraph text with the
 * source code string manager as not needing translation. An unreadable JSON payload stops the loop
 * and returns an error response.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.adam.database.model.help.HelpProjectNode;
import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.doc.html.translation.MediaDocumentTranslater;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.soap.WebServiceRealm;
import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.webservice.AbstractModelAccessWebService;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.script.ScriptEngineManager;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ThirdPartyJarsOnlineHelpLicenceUpdaterWebService extends AbstractModelAccessWebService
{
	private static final String UPDATE_ONLINE_HELP_FUNCTION = "updateOnlineHelp";
	/**
	 * Returned by getRealm and used on every response this service builds.
	 */
	private static final WebServiceRealm REALM = () -> "buildprocess.updateOnlineHelpWithExternalJarLicences";

	/**
	 * Always reports the application as running, so this check never rejects a request to this
	 * service.
	 */
	@Override public boolean checkApplicationIsRunning(final WebServiceRequest aRequest)
	{
		return true;
	}

	@Override public WebServiceRealm getRealm()
	{
		return REALM;
	}

	@Override public boolean isUseAllowed()
	{
		// Same gate as the translation service: an isAdam license or a development environment.
		return LicenseController.getInstance().getLicense().isAdam() || DevelopmentServiceUtil.isDevelopmentEnvironment();
	}

	@Override protected WebServiceResponse execute(final WebServiceRequest aRequest)
	{
		// Only updateOnlineHelp is handled; any other function name gets a fault response.
		if (UPDATE_ONLINE_HELP_FUNCTION.equals(aRequest.getFunction()))
		{
			return updateHelpLicences(aRequest, aRequest.getXMLElement().getChild("Parameter"));
		}

		return new WebServiceResponse(REALM, aRequest.getFunction(), new SOAPException("Unknown function: " + aRequest.getFunction()));
	}

	private WebServiceResponse updateHelpLicences(final WebServiceRequest aRequest, final LNElement parameterElement)
	{
		// version selects which help projects are rewritten; json carries the array of licence
		// entries.
		final String json = XMLUtil.getString(parameterElement, "json");
		final String version = XMLUtil.getString(parameterElement, "version");

		new ScriptEngineManager();

		// The JSON is parsed again inside each iteration, and every project gets its own freshly
		// created topics and rows, so no node is shared between projects.
		for (final Iterator<HelpProjectNode> helpProjectNodeIterator = getValidHelpProjectNodes(version); helpProjectNodeIterator.hasNext();)
		{
			final HelpProjectNode helpProjectNode = helpProjectNodeIterator.next();
			final List summaryParagraphs = new ArrayList<>();
			final List<HelpTopicNode> childTopics = new ArrayList<>();
			final HelpTopicRootNode rootTopic = helpProjectNode.getThirdPartyLicencesTopicNode();
			final TableBlock table = createLicenceTable();
			// Rows are keyed by file name and ordered ignoring case. Two entries whose names
			// differ only in case share a key, so the later row replaces the earlier one, although
			// both topics are still collected.
			final Map<String, TableRowBlock> tableRows = new TreeMap<String, TableRowBlock>((s1, s2) -> s1.compareToIgnoreCase(s2));

			try
			{
				final ObjectMapper objectMapper = new ObjectMapper();
				final JsonNode tree = objectMapper.readTree(json);
				// If the payload is not an array, the project is left unchanged and the request
				// still reports success.
				if (tree.isArray())
				{
					tree.forEach(node ->
					{
						if (node.isObject())
						{
							final ObjectNode objectNode = (ObjectNode) node;
							// An entry missing any of the five fields is skipped. The row's
							// provider text is taken from the type field.
							if (objectNode.has("filename") && objectNode.has("provider") && objectNode.has("text") && objectNode.has("type") && objectNode.has("url"))
							{
								final String fileName = objectNode.get("filename").asText();
								final String text = objectNode.get("text").asText();
								final String url = objectNode.get("url").asText();
								final String providerName = objectNode.get("type").asText();
								final HelpTopicNode newTopic = createLicenceTopic(fileName, text, url);
								childTopics.add(newTopic);
								final TableRowBlock row = createLicenceRow(rootTopic, fileName, providerName, url, newTopic);
								tableRows.put(fileName, row);
							}
						}
					});

					// The summary document consists of a headline, an intro paragraph, a second
					// headline and then the table. Rows are added to the table after it is placed
					// in the list; this works because the list holds the same object.
					summaryParagraphs.add(new ParagraphBlock("p_headline_paragraph", new TextContent("Überblick")));
					summaryParagraphs.add(new ParagraphBlock(new TextContent(
							"Die Acmesoft-Software verwendet Software von Drittanbietern, die unter den im Folgenden genannten Lizenzen veröffentlicht und betrieben wird.")));
					summaryParagraphs.add(new ParagraphBlock("p_headline_paragraph", new TextContent("Verwendete Drittanbieterlizenzen")));
					summaryParagraphs.add(table);
					// Rows arrive in TreeMap order. For example, asm.jar, Guava.jar and junit.jar
					// are listed as asm, Guava, junit.
					for (final TableRowBlock record : tableRows.values())
					{
						table.addTableRow(record);
					}

					final MediaDocument mediaDocument = MediaDocument.createMediaDocument(summaryParagraphs);
					final HelpTopicNode summaryTopic = helpProjectNode.getThirdPartyLicencesSummaryNode();
					summaryTopic.setMediaDocument(mediaDocument);
					summaryTopic.setState((byte) 1);
					summaryTopic.scheduleModelEditEvent();
					rootTopic.setI18NEnabled(true);
					rootTopic.setState((byte) 1);
					// The generate flag is held false while the children are replaced, and set
					// true again once the new topics are attached.
					helpProjectNode.setGenerateThirdPartyLicences(false);
					// The stream runs over a copy of the children, so killing nodes cannot disturb
					// the iteration; the summary topic is kept.
					new ArrayList<>(rootTopic.getChildren()).stream().filter(node -> !node.equals(summaryTopic)).forEach(node -> node.kill());
					Collections.sort(childTopics, (t1, t2) -> t1.getNameAsString().compareToIgnoreCase(t2.getNameAsString()));
					new ArrayList<>(rootTopic.getChildren()).stream().filter(node -> !node.equals(summaryTopic)).forEach(node -> node.kill());
					Collections.sort(childTopics, (t1, t2) -> t1.getNameAsString().compareToIgnoreCase(t2.getNameAsString()));
					// Topic names have the form "file (url)", so this order is by file name
					// ignoring case, with the url deciding between equal names.
					childTopics.forEach(rootTopic::addChild);
					rootTopic.scheduleModelEditEvent();
					helpProjectNode.setGenerateThirdPartyLicences(true);
				}
			} catch (final IOException e)
			{
				// A parse failure returns at once. Projects handled earlier stay rewritten, and
				// later ones are left untouched.
				Logger.fatal(e);
				return new WebServiceResponse(REALM, UPDATE_ONLINE_HELP_FUNCTION, e);
			}
		}
		// Reached only after every valid project has been processed without an IOException.
		return new WebServiceResponse(REALM, UPDATE_ONLINE_HELP_FUNCTION, (byte) 1);
	}

	/**
	 * @param rootTopic The third party licences root topic
	 * @param rootTopics Licence topics are added here
	 * @param fileName file name string
	 * @param text License text
	 * @param url Url
	 * @param providerName Provider
	 * @return table entry
	 */
	public TableRowBlock handleLicenceEntry(final HelpTopicRootNode rootTopic, final List<HelpTopicNode> rootTopics, final String fileName, final String text, final String url,
			final String providerName)
	{
		final HelpTopicNode newTopic = createLicenceTopic(fileName, text, url);
		// The topic goes into the caller's list, and the row is returned without being added to
		// any table.
		rootTopics.add(newTopic);
		return createLicenceRow(rootTopic, fileName, url, providerName, newTopic);
	}

	private TableBlock createLicenceTable()
	{
		// The header row is added first, so data rows appended later appear below it.
		final TableBlock table = new TableBlock((byte) 2);
		final TableRowBlock headerRow = new TableRowBlock();
		final TableDataBlock col1 = new TableDataBlock(new ParagraphBlock("p_h_center", new TextContent("Bibliothek", "c_strong")));
		final TableDataBlock col2 = new TableDataBlock(new ParagraphBlock("p_h_center", new TextContent("Lizenz", "c_strong")));
		col1.setHeader(true);
		col2.setHeader(true);
		headerRow.addTableDataBlock(col1);
		headerRow.addTableDataBlock(col2);
		table.addTableRow(headerRow);
		table.setHorizontalFill(true);
		table.setSmallPDFFonts(true);
		return table;
	}

	private ParagraphBlock createTranslatableParagraph(final String text, final HelpTopicNode newTopic)
	{
		final ParagraphBlock paragraphBlock = new ParagraphBlock(new TextContent(text));
		registerTranslationString(newTopic, paragraphBlock);
		return paragraphBlock;
	}

	private void registerTranslationString(final HelpTopicNode newTopic, final ParagraphBlock paragraphBlock)
	{
		// A null result means the paragraph yields nothing to register. A registered string is
		// flagged as not needing translation.
		final String translationString = MediaDocumentTranslater.getEscapedStringForTranslation(paragraphBlock);
		if (translationString != null)
		{
			SummaRoot.current().getSourceCodeStringManager().addHelpTopicString(translationString, newTopic)
					.setTranslationNecessary(false);
		}
	}

	/**
	 * Iterator over all help projects relevant for this version
	 *
	 * @param version of this build
	 * @return valid help project iterator
	 */
	private Iterator<HelpProjectNode> getValidHelpProjectNodes(final String version)
	{
		// The filter is applied lazily while iterating, keeping only nodes whose isValidFor
		// accepts this version.
		return IteratorUtil.createFilterIterator(SummaIndexManager.current().getHelpProjectNodeClassIndex().getAllElements(), n -> n.isValidFor(version));
	}

	/**
	 * @param fileName title
	 * @param text License text
	 * @param url Url to provider
	 * @return New topic
	 */
	private HelpTopicNode createLicenceTopic(final String fileName, final String text, final String url)
	{
		final HelpTopicNode newTopic = new HelpTopicNode();
		// Every ".jar" in the file name is removed. For example, "lib-1.jar" with url U gives the
		// name "lib-1 (U)".
		newTopic.setName((NameData) Name.safeValueOf(fileName.replace(".jar", "") + " (" + url + ")"));
		final List paragraphs = new ArrayList<>();
		// Each line becomes its own translatable paragraph; blank lines in the middle give empty
		// paragraphs. Java's split drops trailing empty strings, so a final newline adds no
		// paragraph.
		final String[] lines = text.split("\r?\n");
		for (final String line : lines)
		{
			paragraphs.add(createTranslatableParagraph(line, newTopic));
		}

		newTopic.setMediaDocument(MediaDocument.createMediaDocument(paragraphs));
		newTopic.setState((byte) 1);
		return newTopic;
	}

	/**
	 * @param rootTopic Thirdparty license infos
	 * @param providerName Name of provider
	 * @param url Url to provider
	 * @return Name cell containing provider name and URL
	 */
	private TableDataBlock createProviderCell(final HelpTopicRootNode rootTopic, final String providerName, final String url)
	{
		// The cell holds two paragraphs: the provider text, then "URL: " followed by a hyperlink
		// whose label and target are both the url. Both paragraphs are registered against the root
		// topic.
		final ParagraphBlock p1 = new ParagraphBlock("p_cell_paragraph", new TextContent(providerName));
		final TableDataBlock providerCell = new TableDataBlock(p1);

		final TextContent url1 = new TextContent("URL: ");
		final HyperlinkContent url2 = new HyperlinkContent(url, url);

		final ParagraphBlock p2 = new ParagraphBlock("p_cell_paragraph", new MediaContent[] { url1, url2 });
		providerCell.addBlock(p2);
		registerTranslationString(rootTopic, p1);
		registerTranslationString(rootTopic, p2);
		return providerCell;
	}

	/**
	 * @param rootTopic Thirdparty license infos root.
	 * @param fileName Name of the library
	 * @param newTopic The new topic
	 * @return the topic link cell
	 */
	private TableDataBlock createTopicLinkCell(final HelpTopicRootNode rootTopic, final String fileName, final HelpTopicNode newTopic)
	{

		// The label is the file name without ".jar", and the target is an internal URL built from
		// the new topic's object id.
		final ParagraphBlock p1 = new ParagraphBlock("p_cell_paragraph", new HyperlinkContent(fileName.replace(".jar", ""), InternalURL.create(newTopic.getObjectID()).toString()));
		registerTranslationString(rootTopic, p1);
		return new TableDataBlock(p1);
	}

	/**
	 * @param rootTopic Root topic for license information
	 * @param fileName Name of the library
	 * @param providerName Name of the provider
	 * @param url URL to provider
	 * @param newTopic The topic
	 * @return the new row
	 */
	private TableRowBlock createLicenceRow(final HelpTopicRootNode rootTopic, final String fileName, final String providerName, final String url, final HelpTopicNode newTopic)
	{
		// The link cell comes first and the provider cell second, matching the two header columns
		// of the licence table.
		final TableRowBlock row = new TableRowBlock();
		row.addTableDataBlock(createTopicLinkCell(rootTopic, fileName, newTopic));
		row.addTableDataBlock(createProviderCell(rootTopic, providerName, url));
		return row;
	}

}
