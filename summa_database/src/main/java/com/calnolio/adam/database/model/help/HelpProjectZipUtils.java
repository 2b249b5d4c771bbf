package com.calnolio.adam.database.model.help;

import com.calnolio.adam.shared.HelpProjectFileContainer;
import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.editor.actions.RemoveToDosBrowser;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.converter.html.MediaDocumentToHTMLConverter;
import com.calnolio.lisa.io.IOUtil;
import com.calnolio.lisa.util.SymbolUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jvm.ui_svg.resources.ResourceSwingIcon;
import jvm.ui_svg.resources.ResourceSwingIcon24;
import jvm.ui_svg.resources.SwingIcon;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.LanguageTag;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_encode.Encodings;
import ln.base_io_old.IOService;
import ln.base_util.EncodingUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.jetbrains.annotations.NotNull;

/**
 * Writes a help project into the given zip. Each language gets a folder named by its language tag,
 * holding index.html, html/<topicId>.html, symbols/, images/ and files/. The css/ folder sits at
 * the zip root and is shared by all languages. The zip stream is never closed here, so the caller
 * can keep adding entries.
 */
class HelpProjectZipUtils
{
    private ZipOutputStream zipStream;

    private HelpProjectNode rootNode;

    private final RemoveToDosBrowser browser = new RemoveToDosBrowser();

    private List<HelpProjectFileContainer> containers;

    private List<String> writtenSymbols = new ArrayList<String>();

    HelpProjectZipUtils(ZipOutputStream zipStream, HelpProjectNode rootNode, List<HelpProjectFileContainer> containers)
    {
        this.zipStream = zipStream;
        this.rootNode = rootNode;
        this.containers = containers;
    }

    /**
     * Writes the HTML file for every topic in the help project. Also creates an index.html and the symbol files.
     * 
     * @throws IOException
     */
    void writeProject(String locale, @NotNull HelpProjectFileContainer htmlTemplate, @NotNull HelpProjectFileContainer indexTemplate,
            boolean onlyStyleFiles) throws IOException
    {
        // save help project symbol file
        if(!onlyStyleFiles)
        {
            // The list is reset once per project write. Within one write, a symbol shared by the
            // root, topics, info blocks or embedded symbols is stored only once under symbols/.
            writtenSymbols = new ArrayList<String>();
            Symbol symbol = rootNode.getSymbol();
            String symbolFileName = MediaDocumentToHTMLConverter.getSymbolFileName(symbol);
            if(!writtenSymbols.contains(symbolFileName))
            {
                writtenSymbols.add(symbolFileName);
                writeSymbol(zipStream, "symbols/" + symbolFileName + ".png", symbol, symbol.getWidth(), symbol.getHeight(), locale);
            }
        }

        // create index.html and save it
        Map<String, Name> fileMap = createFileMap(containers);
        String html = new IndexCreator(rootNode, locale, browser, fileMap).buildPage(indexTemplate);
        writeEntry(zipStream, LanguageTag.getLegacyLanguage(locale).getLanguageTag().stringValue() + "/", "index.html",
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), false);

        // save every topic file
        List<HelpTopicNode> topicNodes = new ArrayList<>();
        // Pre-order walk without hidden topics. This order decides the previous/next links of
        // every topic.
        collectTopics(topicNodes, rootNode);

        for(HelpTopicNode topicNode : topicNodes)
        {
            writeTopic(topicNode, zipStream, locale, previousObjectId(topicNodes, topicNode), nextObjectId(topicNodes, topicNode), htmlTemplate,
                    onlyStyleFiles);
        }
    }

    /**
     * LinkedHashMap keeps the container order, so the stylesheet links appear in the same order.
     * With two containers of the same original file name, the later media query wins but the first
     * position is kept.
     */
    private Map<String, Name> createFileMap(List<HelpProjectFileContainer> containers)
    {
        Map<String, Name> fileMap = new LinkedHashMap<String, Name>();
        for(HelpProjectFileContainer next : containers)
        {
            fileMap.put(next.getOriginalFileName(), next.getMediaQuery());
        }
        return fileMap;
    }

    /**
     * Copies all relevant css files to the css folder of the zip stream.
     * 
     * @throws IOException
     */
    void writeCssFiles() throws IOException
    {
        for(HelpProjectFileContainer next : containers)
        {
            // Stylesheets are written once at the root and not per language. Both the index and
            // the topic pages reference them from there.
            writeEntry(zipStream, "css/", next.getOriginalFileName(),
                    JdkIoBridge.asJdkInputStream(ModelRoot.current().getModelFileManager().readModelFile(next.getModelFileName())), false);
        }
    }

    /**
     * Generates the topic file for HTML.
     *
     * @param topicNode
     *            The {@link HelpTopicNode}
     * @param locale
     *            The locale to use for generating the topic file
     * @param template
     *            The template to use for the HTML export
     * @param onlyStyleFiles
     *            In case only css files should be generated
     * @throws IOException
     */
    private void writeTopic(HelpTopicNode topicNode, ZipOutputStream zipStream, String locale, long previousObjectId, long nextObjectId,
            HelpProjectFileContainer template, boolean onlyStyleFiles) throws IOException
    {
        // save topic symbol file
        if(!onlyStyleFiles)
        {
            Symbol symbol = topicNode.getSymbol();
            String symbolFileName = MediaDocumentToHTMLConverter.getSymbolFileName(symbol);
            if(!writtenSymbols.contains(symbolFileName))
            {
                writtenSymbols.add(symbolFileName);
                writeSymbol(zipStream, "symbols/" + symbolFileName + ".png", symbol, symbol.getWidth(), symbol.getHeight(), locale);
            }
        }

        HelpTopicNode.HelpEntry topicEntry = topicNode.createHelpEntry(locale, browser, true);

        MediaDocument topicDocument = topicEntry.getDocument();
        // Set references, used for browser interactions
        String previousFileName;
        // -1 means there is no neighbour, and the converter then receives null instead of a file
        // name.
        if(previousObjectId != -1)
        {
            // Example: previous topic 42 gives "42.html". This link is relative to the html/
            // folder where all topic pages are written.
            previousFileName = previousObjectId + ".html";
        }
        else
        {
            previousFileName = null;
        }
        String nextFileName;
        if(nextObjectId != -1)
        {
            nextFileName = nextObjectId + ".html";
        }
        else
        {
            nextFileName = null;
        }

        Map<String, Name> fileMap = createFileMap(containers);
        String output;
        try(InputStream cssStream = JdkIoBridge.asJdkInputStream(ModelRoot.current().getModelFileManager().readModelFile(template.getModelFileName())))
        {
            MediaDocumentToHTMLConverter converter = new MediaDocumentToHTMLConverter(topicDocument, topicEntry.getName2(), topicNode.getTopicPath(), locale,
                    previousFileName, nextFileName, fileMap, cssStream);
            long objectID = topicNode.getObjectID();
            output = converter.convert(objectID, onlyStyleFiles, (name) -> ModelRoot.current().getModelFileManager().readModelFile(name));
            // Example: topic 42 is stored as "<lang>/html/42.html", which matches the topicUrl
            // used in the index.
            writeEntry(zipStream, LanguageTag.getLegacyLanguage(locale).getLanguageTag().stringValue() + "/", "html/" + objectID + ".html",
                    new ByteArrayInputStream(output.getBytes("UTF-8")), false);

            // Save symbols
            if(!onlyStyleFiles)
            {
                // Only direct block children are checked for info blocks.
                for(MediaBlock block : topicDocument.getBlockChildren())
                {
                    if(block instanceof InfoBlock)
                    {
                        // Info block icons are sized by the 24px icon's dimensions, not by the
                        // symbol's own width and height.
                        ResourceSwingIcon24 icon = InfoBlock.getIcon24(((InfoBlock)block).getType());
                        Symbol symbol = icon.getSymbol();
                        String symbolFileName = MediaDocumentToHTMLConverter.getSymbolFileName(symbol);
                        if(!writtenSymbols.contains(symbolFileName))
                        {
                            writtenSymbols.add(symbolFileName);
                            writeSymbol(zipStream, "symbols/" + symbolFileName + ".png", symbol, icon.getIconWidth(), icon.getIconHeight(), locale);
                        }
                    }
                }
            }
            // This also runs when only style files are written, because attached files are
            // exported in both modes.
            writeDocumentObjects(zipStream, topicDocument, objectID, locale, onlyStyleFiles);
        }

    }

    /**
     * Creates the path for an object that is part of a topic
     *
     * @param topicObjectID
     * @param contentObjectID
     * @param suffix
     * @return The relative path of the object inside the help project
     */
    private String buildObjectPath(long topicObjectID, int contentObjectID, String suffix, String folder)
    {
        // Example: topic 42, content 3, suffix "png", folder "images/" gives "images/42.3.png".
        // Topic and content IDs together keep the names apart.
        return folder + topicObjectID + "." + contentObjectID + "." + suffix;
    }

    /**
     * Iterates over a {@link MediaDocument} and adds the objects that should be exported to the ZipOutputStream.
     *
     * @param zipStream
     *            The matching {@link ZipOutputStream}
     * @param topicDocument
     *            The {@link MediaDocument} that should be searched.
     * @param rootPath
     *            The root of the relative path.
     * @param locale
     *            The locale to use for this export
     * @param onlyStyleFiles
     *            Symbols and images will only be generated when this is set to false
     * @throws IOException
     */
    private void writeDocumentObjects(ZipOutputStream zipStream, MediaDocument topicDocument, long rootPath, String locale, boolean onlyStyleFiles) throws IOException
    {
        for(MediaContent content : topicDocument.getContentChildren())
        {
            if(content instanceof ObjectContent)
            {
                MediaDocumentObject object = ((ObjectContent)content).getMediaDocumentObject();

                // Symbols and images are skipped when only style files are written. File
                // attachments below are not.
                if(!onlyStyleFiles)
                {
                    if(object instanceof MediaDocumentSymbol)
                    {
                        Symbol symbol = ((MediaDocumentSymbol)object).getSymbol();
                        String symbolFileName = MediaDocumentToHTMLConverter.getSymbolFileName(symbol);
                        if(!writtenSymbols.contains(symbolFileName))
                        {
                            writtenSymbols.add(symbolFileName);
                            writeSymbol(zipStream, "symbols/" + symbolFileName + ".png", symbol, symbol.getWidth(), symbol.getHeight(), locale);
                            // Add the symbol file to the zip stream
                        }
                    }
                    else if(object instanceof MediaDocumentImage)
                    {
                        MediaDocumentImage imageObject = (MediaDocumentImage)object;
                        // Add the image to the zip stream
                        try(RByteTunnel tunnel = ModelRoot.current().getModelFileManager().readModelFile(imageObject.getModelFileName()))
                        {
                            writeEntry(zipStream, LanguageTag.getLegacyLanguage(locale).getLanguageTag().stringValue() + "/",
                                    buildObjectPath(rootPath, object.getObjectID(), "png", "images/"),
                                    JdkIoBridge.asJdkInputStream(tunnel), false);
                        }
                    }
                }
                if(object instanceof MediaDocumentFile)
                {
                    MediaDocumentFile fileObject = (MediaDocumentFile)object;
                    // Add the file to the zip stream
                    try(RByteTunnel tunnel = ModelRoot.current().getModelFileManager().readModelFile(fileObject.getModelFileName()))
                    {
                        // Attachments are read as a zip and only their first entry is copied.
                        // Example: topic 42, object 3 and a validated name "a.pdf" give
                        // "<lang>/files/42.3.a.pdf".
                        writeEntry(zipStream, LanguageTag.getLegacyLanguage(locale).getLanguageTag().stringValue() + "/", "files/"
                                + rootPath + "." + object.getObjectID() + "."
                                + MediaDocumentToHTMLConverter.validateFileName(fileObject.getOriginalFileName()),
                                JdkIoBridge.asJdkInputStream(tunnel), true);
                    }
                }
            }
        }
    }

    /**
     * Collect all topics under this node.
     *
     * @param result
     *            The list the topics are added to.
     * @param parent
     *            The parent node.
     */
    private void collectTopics(List<HelpTopicNode> result, Node parent)
    {
        for(HierarchyElement next : parent.getChildren())
        {
            if(next instanceof HelpTopicNode)
            {
                HelpTopicNode node = (HelpTopicNode)next;

                // Skipping a hidden topic also skips its whole subtree, because the recursion
                // below is never reached.
                if(node.isHidden())
                {
                    continue;
                }

                result.add(node);

                // Only topic nodes are descended into. Children of any other node type are ignored
                // together with their subtrees.
                if(node.getChildCount() > 0)
                {
                    collectTopics(result, node);
                }
            }
        }
    }

    /**
     * Save a symbol to the ZipOutputStream.
     *
     * @param zipStream
     * @param path
     * @param symbol
     * @param width
     * @param height
     * @param locale
     * @throws IOException
     */
    private void writeSymbol(ZipOutputStream zipStream, String path, Symbol symbol, int width, int height, String locale) throws IOException
    {
        // The path already contains "symbols/". Only the language folder is added here.
        zipStream.putNextEntry(new ZipEntry(LanguageTag.getLegacyLanguage(locale).getLanguageTag().stringValue() + "/" + path));
        SymbolUtil.writeSymbolBytes(zipStream, symbol, width, height);
        zipStream.closeEntry();
    }

    /**
     * Save the {@link InputStream} to the {@link ZipOutputStream}. Can also unzip the InputStream before saving it.
     *
     * @param zipStream
     *            The {@link ZipOutputStream}
     * @param root
     *            The folder prefix of the entry
     * @param path
     *            The new path of the entry
     * @param inputStream
     *            The {@link InputStream} to write
     * @param unzip
     *            Set to true to unzip the InputStream
     * @throws IOException
     */
    private void writeEntry(ZipOutputStream zipStream, String root, String path, InputStream inputStream, boolean unzip) throws IOException
    {
        zipStream.putNextEntry(new ZipEntry(root + path));

        InputStream reading = inputStream;
        if(unzip)
        {
            // Only the first entry of the nested zip is copied. Any further entries in it are
            // ignored.
            ZipInputStream zipReading = new ZipInputStream(reading);
            zipReading.getNextEntry();
            reading = zipReading;
        }

        IOService.get().copyStreams(reading, zipStream, true, false, null);

        // Closing the entry lets the next putNextEntry start a new one on the same stream.
        zipStream.closeEntry();
    }

    /**
     * Returns the next topic object ID for the current item.
     *
     * @param topicNodes
     *            The complete list of topics.
     * @param topicNode
     *            The current topic node.
     * @return The next topic object ID or -1 if item is last.
     */
    private long nextObjectId(List<HelpTopicNode> topicNodes, HelpTopicNode topicNode)
    {
        int index = topicNodes.indexOf(topicNode);

        // A topic that is not in the list has no neighbours.
        if(index < 0)
        {
            return -1;
        }
        else if((index + 1) == topicNodes.size())
        {
            return -1;
        }
        else
        {
            return topicNodes.get(index + 1).getObjectID();
        }
    }

    /**
     * Returns the previous topic object ID for the current item.
     *
     * @param topicNodes
     *            The complete list of topics.
     * @param topicNode
     *            The current topic node.
     * @return The previous topic object ID or -1 if item is first.
     */
    private long previousObjectId(List<HelpTopicNode> topicNodes, HelpTopicNode topicNode)
    {
        int index = topicNodes.indexOf(topicNode);

        // Covers both a topic that is not found (-1) and the first topic (0).
        if(index <= 0)
        {
            return -1;
        }
        else
        {
            return topicNodes.get(index - 1).getObjectID();
        }
    }

    /**
     * Class to keep the building of the HTML page for the index bundled.
     */
    private static class IndexCreator
    {
        private HelpProjectNode rootNode;

        private String language;

        /**
         * Output is appended to and never cleared, so each instance builds exactly one page.
         */
        private StringBuffer output = new StringBuffer();

        private RemoveToDosBrowser browser;

        private Map<String, Name> fileMap;

        /**
         * The template section between ${content} and ${/content} is a fragment that is repeated
         * once per visible topic. The first substitution leaves both markers in place because the
         * map has no values for them.
         */
        private static final String CONTENT_END_TAG = "${/content}";

        private static final String CONTENT_START_TAG = "${content}";

        private static final String CSS_LINKS_KEY = "csslinks";

        private static final String TITLE_KEY = "title";

        private IndexCreator(HelpProjectNode rootNode, String language, RemoveToDosBrowser browser, Map<String, Name> fileMap)
        {
            this.rootNode = rootNode;
            this.language = language;
            this.browser = browser;
            this.fileMap = fileMap;
        }

        /**
         * Builds the content for the index.html file
         *
         * @param template
         *            The template as basis for the index entry
         * @return The String for the index file
         * @throws IOException
         */
        private String buildPage(HelpProjectFileContainer template) throws IOException
        {
            // Get content for css
            String cssLinkContent = buildCssLinks();

            try(RByteTunnel cssStream = ModelRoot.current().getModelFileManager().readModelFile(template.getModelFileName()))
            {
                String content = IOUtil.inputStreamToString(JdkIoBridge.asJdkInputStream(cssStream));
                Map<String, String> substitutionMap = new HashMap<>();
                substitutionMap.put(CSS_LINKS_KEY, cssLinkContent);
                // The title is the German UI name "Inhalt", translated for the export language.
                substitutionMap.put(TITLE_KEY,
                        UIName.DE("Inhalt").translate(TranslationUtil.getTranslatableUILocale(language).getDataFormatContext()).stringValue());

                StrSubstitutor substitutor = new StrSubstitutor(substitutionMap);
                // Only csslinks and title are filled in here. StrSubstitutor leaves unknown
                // variables as they are, so the markers and the fragment's ${symbolUrl},
                // ${topicUrl} and ${topicName} survive for the per-topic pass.
                String replaced = substitutor.replace(content);

                // Get position of ${content} and write all content before this position to output
                int firstIndexPosition = replaced.indexOf(CONTENT_START_TAG);
                // Example: for
                // "<head>${csslinks}</head>${content}<li>${topicName}</li>${/content}</body>", the
                // head part is written here. The <li> fragment is written once per topic, and
                // "</body>" is appended last.
                output.append(replaced, 0, firstIndexPosition);

                // Get content between both ${content} entries
                String insertString = StringUtils.substringBetween(replaced, CONTENT_START_TAG, CONTENT_END_TAG);
                // generate content between both ${content} entries
                writeTopicTree(rootNode, insertString);

                // Get position of ${/content} and write from position plus length of tag to end to output
                int lastIndexPosition = replaced.indexOf(CONTENT_END_TAG) + CONTENT_END_TAG.length();
                // Everything after the end marker is appended, which skips the marker's own
                // length.
                output.append(replaced.substring(lastIndexPosition));
            }

            return output.toString();
        }

        /**
         * Generate the content for the css section of the html
         *
         * @return The css link content
         */
        private String buildCssLinks()
        {
            StringBuilder styleBuilder = new StringBuilder();
            Iterator<Map.Entry<String, Name>> it = fileMap.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry<String, Name> mapEntry = it.next();

                // The index lies in "<lang>/" and the stylesheets in the root "css/", hence
                // "../css/". A file "main.css" with media "print" gives <link rel="stylesheet"
                // type="text/css" href="../css/main.css" media="print" />.
                styleBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"..")
                        .append('/')
                        .append("css")
                        .append('/')
                        .append(mapEntry.getKey())
                        .append("\" ");
                Name mediaQuery = mapEntry.getValue();
                // A NIL media query leaves out the media attribute, so the stylesheet applies to
                // all media.
                if(!mediaQuery.isNIL())
                {
                    styleBuilder.append("media=\"")
                            .append(mediaQuery)
                            .append("\"");
                }
                styleBuilder.append(" />");
            }
            return styleBuilder.toString();
        }

        /**
         * Recursively goes over the help project tree until all nodes and child nodes are converted.
         * 
         * @param node
         *            which level of the tree is currently handled
         * @param insertString
         *            Content that will be replaced with the content created in this method
         * @throws IOException
         */
        private void writeTopicTree(Node node, String insertString) throws IOException
        {
            // This checks all children and not only visible topics. A node whose children are all
            // hidden or of another type still gets an empty list.
            if(!node.getChildren().isEmpty())
            {
                output.append("<ul>");
            }

            for(HierarchyElement nextChild : node.getChildren())
            {
                if(nextChild instanceof HelpTopicNode)
                {
                    HelpTopicNode nextTopicNode = (HelpTopicNode)nextChild;
                    HelpTopicNode.HelpEntry topicEntry = nextTopicNode.createHelpEntry(language, browser, true);

                    // Do not export hidden nodes
                    if(nextTopicNode.isHidden())
                    {
                        continue;
                    }

                    Map<String, String> substitutionMap = new HashMap<>();
                    substitutionMap.put("symbolUrl", StringUtils.defaultString(buildSymbolDataUrl(nextTopicNode)));
                    // Relative to "<lang>/index.html", so it points at the page written by
                    // writeTopic.
                    substitutionMap.put("topicUrl", "html/" + nextTopicNode.getObjectID() + ".html");
                    // The title is HTML-decoded before it is inserted into the fragment.
                    substitutionMap.put("topicName", EncodingUtil.decodeHTMLEscapeCharacters(topicEntry.getName2()));
                    StrSubstitutor substitutor = new StrSubstitutor(substitutionMap);
                    String result = substitutor.replace(insertString);
                    output.append(result);

                    // Create child tree
                    writeTopicTree(nextTopicNode, insertString);
                }
            }
            if(!node.getChildren().isEmpty())
            {
                output.append("</ul>");
            }
        }

        /**
         * Create a data url for the symbol connected to this topic.
         *
         * @param topicNode
         *            The topic node
         * @return The data url with the symbol or null if the topic has no icon.
         * @throws IOException
         */
        private String buildSymbolDataUrl(HelpTopicNode topicNode) throws IOException
        {
            StringBuilder imageContent = new StringBuilder();

            SwingIcon icon = SymbolUtil.toSwingIcon(topicNode.getSymbol());
            if(icon == null)
            {
                return null;
            }
            ResourceSwingIcon resourceSwingIcon;
            // 24px icons are used as they are. All others fall back to their 16px variant, and
            // without one no symbol is shown.
            if(icon instanceof ResourceSwingIcon24)
            {
                resourceSwingIcon = (ResourceSwingIcon24)icon;
            }
            else
            {
                resourceSwingIcon = icon.getResourceSwingIcon16();
            }
            if(resourceSwingIcon == null)
            {
                return null;
            }

            ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            SymbolUtil.writeSymbolBytes(imageBytes, resourceSwingIcon.getSymbol(), resourceSwingIcon.getIconWidth(), resourceSwingIcon.getIconHeight());
            // The PNG is inlined as a data URL, so the index page needs no separate symbol files.
            String imageBase64 = Encodings.encodeBase64(imageBytes.toByteArray());
            imageContent.append("data:image/png;base64,");
            imageContent.append(imageBase64);

            return imageContent.toString();
        }
    }

}
