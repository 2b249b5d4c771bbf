/*
 * Exports a help project as a downloadable archive. A read access loads the project node, builds a
 * HelpProject from its topic roots, and writes the project's meta info to a temporary ZIP. It then
 * walks the node tree breadth-first and writes one content entry per topic and language, plus each
 * image or file the documents reference. A DocumentCache is shared between building the roots and
 * writing the topics, so documents loaded in the first step are reused in the second. Finally the
 * file is registered as a session download, and a separate write access records a change event on
 * the project node.
 */
package com.calnolio.adam.database.model.help;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.base.io.bytes.WByteTunnel;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.editor.actions.RemoveToDosBrowser;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartExternalizer;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.help.HelpProject;
import com.calnolio.lisa.io.ZippedOutputStream;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.io.temporary.TempFile;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.CalnoLioClientSession;
import com.calnolio.sarah.server.session.SessionManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseAccessExecutor;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

public class HelpFileCreator {

    public static String createHelpFile(ModelKey modelKey, String sessionId, long helpProjectNodeOID, byte version,
            List<String> languageKeys) throws DatabaseException, TimeoutException, DatabaseAccessException {
        // create ZIP
        DatabaseAccessExecutor dae = IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor();
        // The whole export runs inside this read access, including the download registration. Its
        // result is the download key, and the cast relies on createDownloadZip returning a String.
        String resultPathID = (String) dae.execute(new SarahReadAccess(sessionId, "createHelpFileResult") {
            protected void execute() throws Exception {
                setResult(createDownloadZip(helpProjectNodeOID, version, languageKeys));

            }
        });
        // create change event
        dae.execute(new SarahWriteAccess(sessionId, "createHelpFileChangeEvent") {
            protected void execute() throws Exception {
                // This runs as its own write access after the export has finished. If the read
                // access above throws, this line is never reached, so the event is only recorded
                // for an export that produced a key.
                HelpProjectNode helpProjectNode = (HelpProjectNode) IdentifiableManager.current()
                        .getIdentifiable(helpProjectNodeOID);
                ChangeEventService.get().create(helpProjectNode, helpProjectNode, 5022);
            }
        });

        return resultPathID;
    }

    /**
     * Creates ZIP file, as defined by {@link HelpProject} (meta info and content files), for the
     * given {@link HelpProjectNode help} and format version, as a download file.
     * 
     * @param helpProjectNodeOID the help project to convert to the download file
     * @param version the version used during the creation of the download file
     * @param languageKeys the language supported by the help
     * @return the download file key
     * @throws IOException
     * @throws IdentifiableNotFoundException
     */
    private static String createDownloadZip(long helpProjectNodeOID, byte version, List<String> languageKeys)
            throws IOException, IdentifiableNotFoundException {

        // The cast assumes the OID denotes a HelpProjectNode. Any other identifiable fails here
        // with a ClassCastException, before any temporary file exists.
        HelpProjectNode helpProjectNode = (HelpProjectNode) IdentifiableManager.current()
                .getIdentifiable(helpProjectNodeOID);
        TempFile tempZipFile = DefaultTempDirManager.getInstance().createTempFile();

        // The same cache is passed to buildRootImpl and then to writeTopics. Help entries loaded
        // while the roots are built are therefore reused when the content entries are written.
        DocumentCache documentCache = new DocumentCache();

        // build help project
        HelpProject helpProject = new HelpProject(languageKeys);
        // Only direct children that are HelpTopicRootNode become project roots. writeTopicTree
        // still walks every child when it writes content.
        for (HierarchyElement child : helpProjectNode.getChildren()) {
            if (child instanceof HelpTopicRootNode) {
                HelpTopicRootNode helpTopicRoot = (HelpTopicRootNode) child;
                helpProject.addRoot(helpTopicRoot.buildRootImpl(languageKeys, documentCache));
            }
        }

        // write files to ZIP
        Set<String> writtenEntryNames = new HashSet<>();
        try (WByteTunnel zipTunnel = tempZipFile.createWritableByteTunnel();
                ZippedOutputStream zipOut = new ZippedOutputStream(JdkIoBridge.asJdkOutputStream(zipTunnel))) {
            // Meta info goes into the archive before any content entry.
            helpProject.saveMetaInfo(zipOut, version);
            writeTopics(writtenEntryNames, zipOut, helpProjectNode, version, languageKeys, documentCache);
            // The key is the prefix followed by the current epoch milliseconds, for example
            // "download_" plus a thirteen-digit number.
            String downloadKey = "download_" + System.currentTimeMillis();
            CalnoLioClientSession clientSession = (CalnoLioClientSession) SessionManager.currentSession();
            // The temporary ZIP is offered to the client under the project's export name with a
            // ".jar" extension.
            clientSession.getDownloadManager().createDownload(downloadKey,
                    JdkFileBridge.toJdkPath(tempZipFile.getFilePath()).toFile(),
                    helpProjectNode.getExportFileName() + ".jar", true);

            return downloadKey;
        }
    }

    private static void writeTopics(Set<String> writtenEntryNames, ZippedOutputStream zipOut, Node helpProjectNode,
            byte version, List<String> languageKeys, DocumentCache documentCache) throws IOException {
        try {
            // Only version 71 is handled. Any other byte throws IllegalStateException after the
            // meta info has already been written to the ZIP.
            switch (version) {
            case 71:
                writeTopicTree(writtenEntryNames, zipOut, helpProjectNode, version, languageKeys, documentCache);
                break;
            default:
                throw new IllegalStateException("snh: unknown version: " + version);
            }
        } catch (final IOException e) {
            throw unwrapIOException(e);
        }
    }

    private static void writeTopicTree(Set<String> writtenEntryNames, ZippedOutputStream zipOut,
            Node helpProjectNode, byte version, List<String> languageKeys, DocumentCache documentCache)
            throws IOException {
        // This is a breadth-first walk that starts with the project node itself. getHelpTopicNode
        // yields null for nodes that are not topics, and such nodes only contribute their children
        // to the queue.
        Queue<Node> queue = new ArrayDeque<>();
        queue.add(helpProjectNode);
        while (!queue.isEmpty()) {
            Node node = queue.remove();
            HelpTopicNode helpTopicNode = HelpTopicNode.getHelpTopicNode(node);

            if (helpTopicNode != null) {
                // Each topic produces one content entry per language key, written in the order of
                // languageKeys.
                for (String lang : languageKeys) {
                    MediaDocument document;
                    if (helpTopicNode.isInProgress()) {
                        // "under revision" topics get created on the fly, without the cache
                        document = helpTopicNode.createUnderRevisionDocument(lang);
                    } else {
                        // in all other cases, we use the document cached during the tree building
                        document = documentCache.getDocument(helpTopicNode, lang);
                    }
                    writeDocumentEntry(writtenEntryNames, zipOut, document, lang, version, node.getObjectID());
                }
            }

            // Children are enqueued after their parent is processed, which gives level order. The
            // project is written first, then its roots, then the topics at depth two, and so on.
            queue.addAll(node.getChildren());
        }
    }

    private static void writeDocumentEntry(Set<String> writtenEntryNames, final ZippedOutputStream zipOut,
            MediaDocument document, String language, byte version, long nodeID)
            throws IOException {
        // write document
        String entryName = HelpProject.getContentEntryName(nodeID);
        // The base name comes from the node's object id. HelpManager combines it with the language
        // and the format version, so one topic can yield a separate entry per language.
        String enhancedEntryName = HelpManager.enhanceEntryName(entryName, language, version);
        // The whole document is serialized into a byte array before the entry is added.
        zipOut.putEntry(enhancedEntryName, MediaPartExternalizer.toByteArray(document));

        // write media objects
        writeMediaObjects(writtenEntryNames, zipOut, document, language, version);
    }

    private static void writeMediaObjects(Set<String> writtenEntryNames, ZippedOutputStream zipOut,
            MediaDocument document, String language, byte version) throws IOException {
        List<MediaDocumentObject> mediaDocumentObjects = new ArrayList<>();
        // The list is filled through the out parameter and is empty when the document embeds no
        // objects.
        document.fillWithMediaDocumentObjects(mediaDocumentObjects);
        // Only images and files reference model files. Any other embedded object type adds nothing
        // to the archive.
        for (MediaDocumentObject mediaDocumentObject : mediaDocumentObjects) {
            if (mediaDocumentObject instanceof MediaDocumentImage) {
                writeModelFile(writtenEntryNames, zipOut, language, version,
                        ((MediaDocumentImage) mediaDocumentObject).getModelFileName());
            } else if (mediaDocumentObject instanceof MediaDocumentFile) {
                writeModelFile(writtenEntryNames, zipOut, language, version,
                        ((MediaDocumentFile) mediaDocumentObject).getModelFileName());
            }
        }
    }

    private static void writeModelFile(Set<String> writtenEntryNames, final ZippedOutputStream zipOut, String language,
            byte version, String modelFileName) throws IOException {
        String enhancedEntryName = HelpManager.enhanceEntryName(modelFileName, language, version);

        // Duplicates are checked by the enhanced name. The name is added only after putEntry
        // returns, so a failed read or write does not mark it as written.
        if (!writtenEntryNames.contains(enhancedEntryName)) {
            // The tunnel is closed by try-with-resources after its remaining bytes have been read
            // into the entry.
            try (RByteTunnel modelFile = ModelRoot.current().getModelFileManager().readModelFile(modelFileName)) {
                zipOut.putEntry(enhancedEntryName, modelFile.readRemaining());
                writtenEntryNames.add(enhancedEntryName);
            }
        }
    }

    /**
     * The same instance is returned, so writeTopics rethrows the original exception unchanged.
     */
    private static IOException unwrapIOException(final IOException e) {
        return e;
    }

    /**
     * Caches the help entries of the topics used throughout the tree building process.
     */
    static class DocumentCache {

        /**
         * Maps object id to language to entry. The inner map is created on the first lookup for a
         * node.
         */
        private final Map<Long, Map<String, HelpTopicNode.HelpEntry>> entries = new HashMap<>();
        /**
         * A single browser instance is handed to every createHelpEntry call made through this
         * cache.
         */
        private final RemoveToDosBrowser browser = new RemoveToDosBrowser();

        /**
         * Returns the cached entry's document, or loads and stores the entry first. A second call
         * with the same node and language returns the document of the same entry.
         */
        MediaDocument getDocument(HelpTopicNode node, String language) {
            HelpTopicNode.HelpEntry helpEntry = findCachedEntry(node, language);
            if (helpEntry == null) {
                helpEntry = loadEntry(node, language);
            }
            return helpEntry.getDocument();
        }

        /**
         * Uses the same lookup as getDocument but returns the entry's getName2 value. A text
         * lookup therefore also caches the document for later getDocument calls.
         */
        String getText(HelpTopicNode node, String language) {
            HelpTopicNode.HelpEntry helpEntry = findCachedEntry(node, language);
            if (helpEntry == null) {
                helpEntry = loadEntry(node, language);
            }
            return helpEntry.getName2();
        }

        /**
         * Depends on findCachedEntry having run first, because that call creates the inner map
         * that entries.get returns here. Calling loadEntry alone for a node not yet seen would
         * throw NullPointerException.
         */
        private HelpTopicNode.HelpEntry loadEntry(HelpTopicNode node, String language) {
            final HelpTopicNode.HelpEntry helpEntry;
            helpEntry = node.createHelpEntry(language, browser, true /* doNotUpdateAdjustedAnchorNames */);
            entries.get(node.getObjectID()).put(language, helpEntry);
            return helpEntry;
        }

        private HelpTopicNode.HelpEntry findCachedEntry(HelpTopicNode node, String language) {
            // computeIfAbsent creates and stores an empty language map for an unseen node, then
            // returns null for the language.
            return entries.computeIfAbsent(node.getObjectID(), hero -> new HashMap<>()).get(language);
        }

    }

}
