package com.calnolio.summa.servlet.communication.imdb.servlet.buildprocess;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnolio.adam.database.model.help.HelpProjectNode;
import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.identifiable.database.model.Identifiable;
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
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.webservice.AbstractModelAccessWebService;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import ln.base_data.text.Name;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.xml.LNElement;
import ln.xml.LNText;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives license information of the third-party dependencies.
 */
public class UpdateLicenseInformationWebService extends AbstractModelAccessWebService {
    /**
     * The function name for the upload of the license information.
     */
    private static final String uploadFunctionName = "uploadLicenseInformation";
    /**
     * The realm for processing data of the license information upload.
     */
    private static final WebServiceRealm licenseRealm = () -> "buildprocess.licenseInformation";

    @Override
    public boolean checkApplicationIsRunning(WebServiceRequest webServiceRequest) {
        // Uploads are accepted whatever the application's running state.
        return true;
    }

    @Override
    public WebServiceRealm getRealm() {
        return licenseRealm;
    }

    @Override
    public boolean isUseAllowed() {
        // The service is open only under an Adam license or in a development environment.
        if (LicenseController.getInstance().getLicense().isAdam() || DevelopmentServiceUtil.isDevelopmentEnvironment()) {
            return true;
        }

        return false;
    }

    @Override
    protected WebServiceResponse execute(@NotNull WebServiceRequest request) {
        // Only the upload function is supported. Any other name gets an error response rather than
        // an exception.
        if (!uploadFunctionName.equals(request.getFunction())) {
            return new WebServiceResponse(licenseRealm, request.getFunction(), new SOAPException("Unknown function: " + request.getFunction()));
        }

        // A missing upload element throws NullPointerException with this message instead of
        // returning an error response.
        return handleUpload(Objects.requireNonNull(request.getXMLElement().getChild("UploadLicenseInformation"), "Element 'UploadLicenseInformation' missing"));
    }

    /**
     * @param element The upload root element.
     * @return The web service response.
     */
    @NotNull
    private WebServiceResponse handleUpload(@NotNull LNElement element) {
        // Selects which help projects are rebuilt, through isValidFor in findValidHelpProjects.
        final String featureReleaseId = XMLUtil.getString(element, "featureReleaseId");

        final List<LicenseInformation> licenseInformation;
        // All entries are parsed before any node is touched, so a JSON parse failure returns an
        // error response and leaves every help project unchanged.
        try {
            licenseInformation = parseLicenseInformation(element);
        } catch (IOException e) {
            Logger.fatal(e);
            return new WebServiceResponse(licenseRealm, uploadFunctionName, e);
        }

        // Each valid project below gets a freshly built overview with one headline and one table
        // per uploaded entry.
        final Map<String, HelpTopicNode> dependencyToHelpTopic = new HashMap<>();
        final Iterator<HelpProjectNode> helpProjectIterator = findValidHelpProjects(featureReleaseId);
        while (helpProjectIterator.hasNext()) {
            final HelpProjectNode helpProjectNode = helpProjectIterator.next();
            final HelpTopicRootNode thirdPartyLicenceTopicNode = helpProjectNode.getThirdPartyLicencesTopicNode();
            final List<HelpTopicNode> helpTopicNodes = new ArrayList<>();
            final List<MediaContent> contentList = new ArrayList<>();
            contentList.add(new ParagraphBlock("p_headline_paragraph", new TextContent("Überblick")));
            contentList.add(new ParagraphBlock(new TextContent("Die Nordwind-Software und der Nordwind.Software Manager verwenden Software von Drittanbietern, die unter den im Folgenden genannten Lizenzen veröffentlicht und betrieben wird.")));
            for (LicenseInformation information : licenseInformation) {
                TableBlock table = createLicenseTable();
                // Rows are keyed by file name ignoring case, so they come out sorted
                // case-insensitively. Two file names that differ only in case keep just the last
                // row.
                final Map<String, TableRowBlock> tableRows = new TreeMap<>(String::compareToIgnoreCase);
                Arrays.stream(information.dependencies).forEach(dependencyLicense -> {
                    // The map spans every project and every entry of this upload, so one topic is
                    // created per file name. Later rows, even in another project, link to that
                    // same topic, and only its first creation adds it to helpTopicNodes.
                    final HelpTopicNode helpTopicNode = dependencyToHelpTopic.computeIfAbsent(dependencyLicense.fileName, key -> {
                        final HelpTopicNode newHelpTopic = createLicenseTopic(dependencyLicense);
                        helpTopicNodes.add(newHelpTopic);
                        return newHelpTopic;
                    });
                    final TableRowBlock row = createLicenseRow(thirdPartyLicenceTopicNode, dependencyLicense, helpTopicNode);
                    tableRows.put(dependencyLicense.fileName, row);
                });
                contentList.add(new ParagraphBlock("p_headline_paragraph", new TextContent("Verwendete Drittanbieterlizenzen - " + information.title)));
                // The table is added before its rows, but it is the same object, so rows added
                // below still end up in the document, after the header row.
                contentList.add(table);
                for (TableRowBlock tableRow : tableRows.values()) {
                    table.addTableRow(tableRow);
                }
            }
            // The summary node receives the whole overview, replacing its previous document.
            MediaDocument mediaDocument = MediaDocument.createMediaDocument(contentList);
            final HelpTopicNode thirdPartyLicencesSummaryNode = helpProjectNode.getThirdPartyLicencesSummaryNode();
            thirdPartyLicencesSummaryNode.setMediaDocument(mediaDocument);
            thirdPartyLicencesSummaryNode.setState((byte) 1);
            thirdPartyLicencesSummaryNode.scheduleModelEditEvent();
            thirdPartyLicenceTopicNode.setI18NEnabled(true);
            thirdPartyLicenceTopicNode.setState((byte) 1);
            // The flag stays false while the children are replaced and is set back to true only
            // after the new topics are attached.
            helpProjectNode.setGenerateThirdPartyLicences(false);

            // Copy the children first, so killing a child does not change the list being streamed.
            // The summary node is kept because it has just received the new overview document.
            List<Node> children = new ArrayList<>(thirdPartyLicenceTopicNode.getChildren());
            children.stream()
                    .filter(child -> !child.equals(thirdPartyLicencesSummaryNode))
                    .forEach(Identifiable::kill);
            helpTopicNodes.sort((treeNode1, treeNode2) -> treeNode1.getNameAsString().compareToIgnoreCase(treeNode2.getNameAsString()));
            children = new ArrayList<>(thirdPartyLicenceTopicNode.getChildren());
            children.stream()
                    .filter(child -> !child.equals(thirdPartyLicencesSummaryNode))
                    .forEach(Identifiable::kill);
            helpTopicNodes.sort((treeNode1, treeNode2) -> treeNode1.getNameAsString().compareToIgnoreCase(treeNode2.getNameAsString()));
            helpTopicNodes.forEach(thirdPartyLicenceTopicNode::addChild);
            
            thirdPartyLicenceTopicNode.scheduleModelEditEvent();
            helpProjectNode.setGenerateThirdPartyLicences(true);
        }

        return new WebServiceResponse(licenseRealm, uploadFunctionName, (byte) 1);
    }

    /**
     * @param element The upload root element.
     * @return The license information, parsed from the element.
     */
    @NotNull
    private List<LicenseInformation> parseLicenseInformation(@NotNull LNElement element) throws IOException {
        final List<LicenseInformation> result = new ArrayList<>();
        for (LNElement childElement : element.getChildren("LicenseInformationJson")) {
            final List childContent = childElement.getContent();
            // Only the first content item is checked, and any further content is ignored.
            if (childContent.size() == 0 || !(childContent.get(0) instanceof LNText)) {
                throw new IllegalArgumentException("Element 'licenseInformationJson' must contain exactly one content element of type LNText.");
            }
            // The decoded bytes are turned into a string with the platform default charset.
            // Invalid Base64 throws IllegalArgumentException, which handleUpload does not catch.
            final String jsonContent = new String(Base64.getDecoder().decode(((LNText) childElement.getContent().get(0)).getText().getBytes()));
            final ObjectMapper objectMapper = new ObjectMapper();
            final LicenseInformation licenseInformation = objectMapper.readValue(jsonContent, LicenseInformation.class);
            result.add(licenseInformation);
        }
        
        return result;
    }

    /**
     * Creates a license table with head and content column
     *
     * @return The License Table
     */
    private TableBlock createLicenseTable() {
        // Every row added to this table, header or license row, has two cells: library and
        // license.
        final TableBlock table = new TableBlock((byte) 2);
        final TableRowBlock headerRow = new TableRowBlock();
        final TableDataBlock libraryHeaderCell = new TableDataBlock(new ParagraphBlock("p_h_center", new TextContent("Bibliothek", "c_strong")));
        final TableDataBlock licenseHeaderCell = new TableDataBlock(new ParagraphBlock("p_h_center", new TextContent("Lizenz", "c_strong")));
        libraryHeaderCell.setHeader(true);
        licenseHeaderCell.setHeader(true);
        headerRow.addTableDataBlock(libraryHeaderCell);
        headerRow.addTableDataBlock(licenseHeaderCell);
        table.addTableRow(headerRow);
        table.setHorizontalFill(true);
        table.setSmallPDFFonts(true);
        return table;
    }

    /**
     * Creates a new paragraph block with the given text content, and register the paragraph to the given topic
     *
     * @param text               - Text to be added
     * @param helpTopicRootNode  - node to register the help topic string to.
     * @return The new ParagraphBlock
     */
    private ParagraphBlock createTopicParagraph(final String text, final HelpTopicNode helpTopicRootNode) {
        final ParagraphBlock paragraphBlock = new ParagraphBlock(new TextContent(text));
        registerTranslationString(helpTopicRootNode, paragraphBlock);
        return paragraphBlock;
    }

    /**
     * Register help topic string to a node
     *
     * @param node            - node to register the help topic string to.
     * @param paragraphBlock  - paragraphBlock that contains the help topic string.
     */
    private void registerTranslationString(final HelpTopicNode node, final ParagraphBlock paragraphBlock) {
        final String escapedStringForTranslation = MediaDocumentTranslater.getEscapedStringForTranslation(paragraphBlock);
        // Each paragraph string is registered with its topic and marked as needing no translation.
        SummaRoot.current().getSourceCodeStringManager().addHelpTopicString(escapedStringForTranslation, node).setTranslationNecessary(false);
    }

    /**
     * @param featureReleaseId The release id of the feature set
     * @return The valid help project nodes
     */
    private Iterator<HelpProjectNode> findValidHelpProjects(final String featureReleaseId) {
        // Keeps only the help projects whose isValidFor returns true for the given release id.
        return IteratorUtil.createFilterIterator(SummaIndexManager.current().getHelpProjectNodeClassIndex().getAllElements(), account -> account.isValidFor(featureReleaseId));
    }

    /**
     * Create a license help topic with one paragraph per line of the license text. A translation string is registered
     * for each paragraph.
     *
     * @param dependencyLicense Dependency License which the text and origin is to be used/copied
     * @return The created Help Topic
     */
    private HelpTopicNode createLicenseTopic(DependencyLicense dependencyLicense) {
        final HelpTopicNode licenseTopicNode = new HelpTopicNode();
        // Every ".jar" is removed and the URL is appended. For example, "foo-1.0.jar" with URL u
        // gives "foo-1.0 (u)", and a null URL gives "foo-1.0 (null)".
        licenseTopicNode.setName(Name.safeValueOf(dependencyLicense.fileName.replace(".jar", "") + " (" + dependencyLicense.licenseUrl + ")"));
        final List<MediaContent> content = new ArrayList<>();
        // Splits on LF or CRLF. Trailing empty lines are dropped by split, inner empty lines
        // become empty paragraphs, and an empty text gives one empty paragraph.
        final String[] paragraphs = dependencyLicense.licenseText.split("\r?\n");
        for (String paragraph : paragraphs) {
            final ParagraphBlock paragraphBlock = createTopicParagraph(paragraph, licenseTopicNode);
            content.add(paragraphBlock);
        }
        final MediaDocument mediaDocument = MediaDocument.createMediaDocument(content);
        licenseTopicNode.setMediaDocument(mediaDocument);
        licenseTopicNode.setState((byte) 1);
        return licenseTopicNode;
    }

    /**
     * Creates a table data block with the license name as a paragraph block and the URL as (single line) paragraph block.
     * Registers both paragraph blocks within the node
     *
     * @param helpTopicRootNode Node to register help topic string
     * @param dependencyLicense Dependency License which the license name and url is to be extracted.
     * @return the license name and url as a table data block
     */
    private TableDataBlock createLicenseCell(final HelpTopicRootNode helpTopicRootNode, final DependencyLicense dependencyLicense) {
        final ParagraphBlock licenseNameCell = new ParagraphBlock("p_cell_paragraph", new TextContent(dependencyLicense.licenseName));
        final TableDataBlock licenseDataBlock = new TableDataBlock(licenseNameCell);
        final TextContent urlText = new TextContent("URL: ");
        final HyperlinkContent urlLink = new HyperlinkContent(dependencyLicense.licenseUrl, dependencyLicense.licenseUrl);
        final ParagraphBlock urlCell = new ParagraphBlock("p_cell_paragraph", urlText, urlLink);
        licenseDataBlock.addBlock(urlCell);
        // Both paragraphs of the cell are registered, the name first and then the URL line.
        registerTranslationString(helpTopicRootNode, licenseNameCell);
        registerTranslationString(helpTopicRootNode, urlCell);
        return licenseDataBlock;
    }

    /**
     * Creates a table data block with a help topic link to the dependencyHelpTopic
     *
     * @param helpTopicRootNode     Node to register help topic string
     * @param dependencyLicense     Dependency License whose file name is used as link text.
     * @param dependencyHelpTopic   The help topic to link to.
     * @return the link DataBlock
     */
    private TableDataBlock createLinkCell(final HelpTopicRootNode helpTopicRootNode, final DependencyLicense dependencyLicense, final HelpTopicNode dependencyHelpTopic) {
        // The link text is the file name without ".jar", and it points to the dependency topic
        // through its object ID.
        final ParagraphBlock libraryNameCell = new ParagraphBlock("p_cell_paragraph", new HyperlinkContent(dependencyLicense.fileName.replace(".jar", ""), InternalURL.create(dependencyHelpTopic.getObjectID()).toString()));
        registerTranslationString(helpTopicRootNode, libraryNameCell);
        return new TableDataBlock(libraryNameCell);
    }

    /**
     * Creates a table row block consisting of the library name linking to its help topic as one cell and the license
     * name and url as the second cell.
     *
     * @param helpTopicRootNode        Node to register help topic string
     * @param dependencyLicense        Dependency License which the license name and url is to be extracted.
     * @param dependencyHelpTopic      The help topic to link to.
     * @return the created TableRowBlock
     */
    private TableRowBlock createLicenseRow(final HelpTopicRootNode helpTopicRootNode, final DependencyLicense dependencyLicense, final HelpTopicNode dependencyHelpTopic) {
        final TableRowBlock licenseRow = new TableRowBlock();
        // The library link comes first and the license cell second, matching the header order of
        // createLicenseTable.
        final TableDataBlock libraryNameCell = createLinkCell(helpTopicRootNode, dependencyLicense, dependencyHelpTopic);
        licenseRow.addTableDataBlock(libraryNameCell);
        final TableDataBlock licenseDataBlock = createLicenseCell(helpTopicRootNode, dependencyLicense);
        licenseRow.addTableDataBlock(licenseDataBlock);
        return licenseRow;
    }

    /**
     * Corresponds to the JSON format of the LicenseInformation.
     */
    public static class LicenseInformation {
        private final String title;
        private final DependencyLicense[] dependencies;

        @JsonCreator
        public LicenseInformation(@JsonProperty("title") String title, @JsonProperty("dependenciesLicenses") DependencyLicense[] dependencies) {
            this.title = title;
            this.dependencies = dependencies;
        }
    }
    
    /**
     * Corresponds to the JSON format of the Dependency Licenses.
     */
    public static class DependencyLicense {
        private final String fileName;
        private final String licenseName;
        private final String licenseText;
        @Nullable
        private final String licenseUrl;

        @JsonCreator
        public DependencyLicense(@JsonProperty(value = "filename", required = true) String fileName,
                @JsonProperty(value = "licenseName", required = true) String licenseName,
                @JsonProperty(value = "licenseText", required = true) String licenseText,
                @JsonProperty("licenseUrl") @Nullable String licenseUrl
        ) {
            this.fileName = fileName;
            this.licenseName = licenseName;
            this.licenseText = licenseText;
            this.licenseUrl = licenseUrl;
        }
    }
}
