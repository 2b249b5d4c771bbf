/*
 * Packages books of help topics into a zipped help file, and also offers static helpers that
 * expand text references and placeholders in media documents. createHelpFile makes two passes over
 * the same books. First, addTopicTree builds the topic tree and fills linkTargetsByBook. Then,
 * after the meta info is saved, writeTopics walks the nodes again in the same depth-first order
 * and writes, for each topic and language, one content entry plus its media files. The browsers
 * rewrite each media document just before it is externalized, and image references they convert
 * are remembered so readImageData can load their data.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocumentImageHolder;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.editor.actions.RemoveToDosBrowser;
import com.calnolio.lisa.doc.embedded.MediaDocumentCrossReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageReference;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.embedded.MediaDocumentTextReference;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.MediaPartExternalizer;
import com.calnolio.lisa.doc.html.MediaPartModifierBrowser;
import com.calnolio.lisa.doc.html.MediaPartPath;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.help.HelpProject;
import com.calnolio.lisa.help.HelpTopicImpl;
import com.calnolio.lisa.help.HelpTopicRootImpl;
import com.calnolio.lisa.io.ZippedOutputStream;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.LinkNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.shared.publishing.PublishingState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.application.Application;
import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.DateTime;
import ln.base_io_old.util.filehandling.FileSupport;

class OnlineHelpFileCreator {
	/**
	 * Maps names generated by toImage, such as image_42.7, to the OID of the persisted image
	 * holder, so readImageData loads those images through IdentifiableManager instead of the model
	 * file store. Entries are never removed, so they span every topic written by this instance.
	 */
	private Map<String, Long> imageOIDsByFileName =  new HashMap<String, Long>();
	/**
	 * Per book, maps a topic's own object ID to the ID of the first tree node (the topic itself or
	 * a link to it) that shows it; filled by addTopicTree, read by toCrossReferenceContent.
	 */
	private final Map<BookNode, Map<Long, Long>> linkTargetsByBook = new HashMap<BookNode, Map<Long, Long>>();

	private final RemoveToDosBrowser removeToDosBrowser = new RemoveToDosBrowser();

	/**
	 * Static and shared by all instances. replaceTextReferences sets it, and loadReferencedBlocks
	 * counts up from it and writes back the last ID it used.
	 */
	private static int lastUsedObjectID;

	/**
	 * Returns a temp file for the caller. On any failure, including one while closing the zip
	 * stream, the partial file is deleted and the error rethrown.
	 */
	File createHelpFile(OnlineDocumentationNode onlineHelpNode, List<String> languages) throws IOException {
		File result = FileSupport.newTempFile(Application.getApplicationPaths().getTempDir(), "help", "lnhelp");
		try (final ZippedOutputStream helpFile = new ZippedOutputStream(new FileOutputStream(result))) {
			final HelpProject helpProject = new HelpProject(languages);
			final BookNode tipOfTheDayBook = onlineHelpNode.getTipOfTheDayBook();
			// Keeps the configured book order and drops duplicates; the tip-of-the-day book is
			// appended last unless it is already among the books.
			final Set<BookNode> bookNodes = new LinkedHashSet<BookNode>(onlineHelpNode.getBooks());
			if (tipOfTheDayBook != null) {
				bookNodes.add(tipOfTheDayBook);
			}
			for(BookNode bookNode : bookNodes) {
				// Root type 3 marks the tip-of-the-day book, 1 every other book.
				final byte rootType = (byte) (bookNode == tipOfTheDayBook ? 3 : 1);
				Symbol bookSymbol = bookNode.getOriginSymbol();
				final HelpTopicRootImpl helpTopicRoot =
					new HelpTopicRootImpl(rootType, bookNode.getObjectID(), bookNode.getRowFormatID(),
							bookSymbol.getIconID(), null, DateTime.NIL, true, createTopicNameMap(bookNode, languages),
							bookNode.isSortAlphabetically());
				// This pass must finish for every book before the writing loop below, since cross
				// references are resolved against the link targets it records.
				addTopicTree(bookNode, bookNode, helpTopicRoot, languages);
				helpProject.addRoot(helpTopicRoot);
			}
			byte helpVersion = 71;
			// Meta info precedes all content entries; the same version byte goes into every entry
			// name via HelpManager.enhanceEntryName.
			helpProject.saveMetaInfo(helpFile, helpVersion);
			for (BookNode bookNode : bookNodes) {
				writeTopics(bookNode, helpFile, bookNode, helpVersion, languages);
			}
		} catch (Throwable t) {
			result.delete();
			throw t;
		}
		return result;
	}

	static void replacePlaceHolders(HierarchyElement hierarchyElement, MediaDocument document) {
		document.browse(new ReplacePlaceHolderBrowser(hierarchyElement));
	}

	/**
	 * Seeds the shared counter from this document, so objects copied in from referenced topics get
	 * IDs above those it already uses.
	 */
	static void replaceTextReferences(MediaDocument mediaDocument) {
		lastUsedObjectID = mediaDocument.getLastUsedObjectID();
		mediaDocument.browse(new ReplaceTextReferenceBrowser());
	}

	/**
	 * Depth-first: each topic node, or link node owned by a topic, becomes a child topic keyed by
	 * the tree node's own ID, so a link yields a separate entry. Non-topic nodes add no topic;
	 * their descendants attach to the nearest topic above them, or to the root.
	 */
	private void addTopicTree(BookNode bookNode, Node parentNode, HelpTopicImpl parentTopic, Iterable<String> languages) {
		for (int i = 0; i < parentNode.getChildCount(); ++i) {
			final Node childNode = parentNode.getChild(i);
			final TopicNode topicNode = asTopicNode(childNode);
			HelpTopicImpl topic = parentTopic;
			if (topicNode != null) {
				final HelpTopicImpl newTopic =
					createHelpTopic(childNode.getObjectID(), topicNode, languages);
				parentTopic.addChild(newTopic);
				topic = newTopic;
				recordLinkTarget(bookNode, topicNode, childNode.getObjectID());
			}
			addTopicTree(bookNode, childNode, topic, languages);
		}
	}

	/**
	 * Resolves a tree node to the topic it shows: itself, a link node's owner, or null.
	 */
	private TopicNode asTopicNode(Node childNode) {
		if (childNode instanceof TopicNode) {
			return (TopicNode) childNode;
		}
		if (childNode instanceof LinkNode && ((LinkNode) childNode).getOwner() instanceof TopicNode) {
			return (TopicNode) ((LinkNode) childNode).getOwner();
		}
		return null;
	}

	/**
	 * Only the first node seen in depth-first order is kept, so cross references to a topic that
	 * also appears through links point at whichever comes first in this book.
	 */
	private void recordLinkTarget(BookNode bookNode, TopicNode topicNode, long topicId) {
		Map<Long, Long> topicMap = linkTargetsByBook.computeIfAbsent(bookNode, k -> new HashMap<Long, Long>());
		if(!topicMap.containsKey(topicNode.getObjectID())) {
			topicMap.put(topicNode.getObjectID(), topicId);
		}
	}

	private HelpTopicImpl createHelpTopic(long objectID, TopicNode topicNode, Iterable<String> languages) {
		final boolean hidden = topicNode.getState() != PublishingState.PASSED;
		return new HelpTopicImpl(objectID, topicNode.getRowFormatID(), topicNode.getOriginSymbol().getIconID(),
			topicNode.getHelpId(), topicNode.getLastUpdateDateTime(), hidden, createTopicNameMap(topicNode, languages),
			topicNode.isSortAlphabetically());
	}

	private Map<String, String> createTopicNameMap(Node node, Iterable<String> languages) {
		final String name = node.getNameAsString();
		Map<String, String> result = new HashMap<>();
		for (String language : languages) {
			result.put(language, name);
		}
		return result;
	}

	/**
	 * Uses the same pre-order as addTopicTree, so content entries carry the same IDs as the topic
	 * tree; each topic node or topic link is written once per language.
	 */
	private void writeTopics(BookNode bookNode, ZippedOutputStream helpFile, Node currentNode, byte helpVersion,
			List<String> languages)	throws IOException {
		final TopicNode topicNode = asTopicNode(currentNode);
		if (topicNode != null) {
			for (String language : languages) {
				writeTopicEntry(bookNode, helpFile, topicNode.getOnlineHelpMediaDocument(), language, helpVersion,
					topicNode, currentNode.getObjectID());
			}
		}
		for (int i = 0; i < currentNode.getChildCount(); ++i) {
			writeTopics(bookNode, helpFile, currentNode.getChild(i), helpVersion, languages);
		}
	}

	private void writeTopicEntry(BookNode bookNode, ZippedOutputStream helpFile,
			MediaDocument mediaDocument, String language, byte helpVersion, TopicNode topicNode, long topicId)
		throws IOException {
		// The replacement must precede writeMediaFiles: it turns image references into
		// MediaDocumentImage objects and registers their names in imageOIDsByFileName.
		mediaDocument.browse(removeToDosBrowser);
		mediaDocument.browse(new ReplacePublishingMediaDocumentObjectsBrowser(bookNode, topicNode, topicId));
		helpFile.putEntry(HelpManager.enhanceEntryName(HelpProject.getContentEntryName(topicId), language, helpVersion),
				MediaPartExternalizer.toByteArray(mediaDocument));
		writeMediaFiles(helpFile, mediaDocument, language, helpVersion);
	}

	private void writeMediaFiles(ZippedOutputStream helpFile, MediaDocument mediaDocument, String language,
			byte helpVersion) throws IOException {
		final List<MediaDocumentObject> mediaObjects = new ArrayList<MediaDocumentObject>();
		mediaDocument.fillWithMediaDocumentObjects(mediaObjects);
		// Images and files are stored under their model file name, made language and version
		// specific. Symbols need no data. Any other object type aborts the export with a
		// ClassCastException naming its class.
		for (MediaDocumentObject mediaObject : mediaObjects) {
			if (mediaObject instanceof MediaDocumentImage) {
				final MediaDocumentImage mediaDocumentImage = (MediaDocumentImage) mediaObject;
				final byte[] imageData = readImageData(mediaDocumentImage);
				helpFile.putEntry(HelpManager.enhanceEntryName(mediaDocumentImage.getModelFileName(), language, helpVersion),
						imageData);
			} else if (mediaObject instanceof MediaDocumentFile) {
				final MediaDocumentFile mediaDocumentFile = (MediaDocumentFile) mediaObject;
				try (final RByteTunnel stream = ModelRoot.current().getModelFileManager()
						.readModelFile(mediaDocumentFile.getModelFileName())) {
					helpFile.putEntry(HelpManager.enhanceEntryName(mediaDocumentFile.getModelFileName(), language, helpVersion),
							stream.readRemaining());
				}
			} else if (!(mediaObject instanceof MediaDocumentSymbol)) {
				throw new ClassCastException(mediaObject.getClass().getName());
			}
		}
	}

	private byte[] readImageData(MediaDocumentImage mediaDocumentImage) throws IOException {
		final String modelFileName = mediaDocumentImage.getModelFileName();
		// Names produced by toImage are loaded from the image holder by OID; any other name is
		// read from the model file store.
		if(imageOIDsByFileName.containsKey(modelFileName)) {
			final long imageOID = imageOIDsByFileName.get(modelFileName);
			return ((PersistentMediaDocumentImageHolder)IdentifiableManager.current().getIdentifiableThrowRuntimeException(imageOID)).getImageData();
		} else {
			try (final RByteTunnel stream = ModelRoot.current().getModelFileManager().readModelFile(modelFileName)) {
				return stream.readRemaining();
			}
		}
	}

	/**
	 * Hands each ObjectContent part to processObject and reports 2; every other part reports 1.
	 */
	private static abstract class AbstractMediaDocumentObjectsBrowser extends MediaPartModifierBrowser {
		@Override
		public final byte check(MediaPartPath mdp) {
			final MediaPart currentNode = mdp.getLast();
			if (currentNode instanceof ObjectContent) {
				processObject(mdp, (ObjectContent) currentNode);
				return 2;
			} else {
				return 1;
			}
		}

		abstract void processObject(MediaPartPath mediaPartPath, ObjectContent node);
	}

	private static class ReplacePlaceHolderBrowser extends AbstractMediaDocumentObjectsBrowser {
		private final HierarchyElement hierarchyElement;

		private ReplacePlaceHolderBrowser(HierarchyElement hierarchyElement) {
			this.hierarchyElement = hierarchyElement;
		}

		@Override
		void processObject(MediaPartPath mediaPartPath, ObjectContent node) {
			final MediaDocumentObject mediaObject = node.getMediaDocumentObject();
			if (mediaObject instanceof MediaDocumentPlaceHolder) {
				final TextContent newChild = toTextContent((MediaDocumentPlaceHolder) mediaObject);
				replaceChild(mediaPartPath.getLastParent(), node, newChild);
			}
		}

		private TextContent toTextContent(MediaDocumentPlaceHolder placeHolder) {
			// The text is looked up on the publishing node above hierarchyElement by the
			// placeholder's publishing node OID and reference UUID.
			final String ph = PublishingNode.getParentPublishingNode(hierarchyElement).getPlaceHolderText(
					placeHolder.getPublishingNodeOID(), placeHolder.getReferencePlaceHolderUUID());
			return new TextContent(ph);
		}
	}

	private static class ReplaceTextReferenceBrowser extends AbstractMediaDocumentObjectsBrowser {
		@Override
		void processObject(MediaPartPath mediaPartPath, ObjectContent node) {
			final MediaDocumentObject mediaObject = node.getMediaDocumentObject();
			if (mediaObject instanceof MediaDocumentTextReference) {
				final List<MediaBlock> newChildren = loadReferencedBlocks((MediaDocumentTextReference) mediaObject);
				// Replaces the reference's parent part inside the part at getAncestor(3), so the
				// whole containing block gives way to the referenced blocks, not just the object.
				replaceChildren(mediaPartPath.getAncestor(3), mediaPartPath.getLastParent(), newChildren);
			}
		}

		private List<MediaBlock> loadReferencedBlocks(MediaDocumentTextReference textReference) {
			int objID = lastUsedObjectID;
			TopicNode topicNode = (TopicNode)IdentifiableManager.current().getIdentifiableThrowRuntimeException(textReference.getReferencedTopicOID());

			MediaDocument mediaDocument = topicNode.getOnlineHelpMediaDocument();
			List<MediaBlock> blockChildren = new ArrayList<>(mediaDocument.getBlockChildren());

			for (MediaBlock block : blockChildren) {
				// Iterates a copy because replaceContent changes the block's children during the
				// loop.
				List<MediaContent> contentChildren = new ArrayList<>(block.getContentChildren());
				for (MediaContent child :  contentChildren) {
					if(child instanceof ObjectContent)
					{
						// Each object is copied with a fresh ID. With lastUsedObjectID 10 and two
						// objects in the referenced topic, the copies get 11 and 12, and 12 is
						// written back.
						MediaDocumentObject documentObject = (((ObjectContent)child).getMediaDocumentObject()).createCopy(++objID);
						block.replaceContent(child,  new ObjectContent(documentObject));
					}
				}
			}
			lastUsedObjectID = objID;

			return blockChildren;
		}
	}

	/**
	 * Non-static because it reads linkTargetsByBook and fills imageOIDsByFileName. Objects other
	 * than image and cross references go to the placeholder logic, with the topic as the hierarchy
	 * element.
	 */
	private class ReplacePublishingMediaDocumentObjectsBrowser extends ReplacePlaceHolderBrowser {
		private final BookNode bookNode;
		private final long topicObjectID;

		private ReplacePublishingMediaDocumentObjectsBrowser(BookNode bookNode, TopicNode topicNode,
				long topicObjectID) {
			super(topicNode);
			this.bookNode = bookNode;
			this.topicObjectID = topicObjectID;
		}

		@Override
		void processObject(MediaPartPath mediaPartPath, ObjectContent node) {
			final MediaDocumentObject mediaObject = node.getMediaDocumentObject();
			if (mediaObject instanceof MediaDocumentImageReference) {
				final MediaDocumentImage image = toImage((MediaDocumentImageReference)mediaObject);
				final ObjectContent newChild =
					new ObjectContent(image);
				replaceChild(mediaPartPath.getLastParent(), node, newChild);
			} else if (mediaObject instanceof MediaDocumentCrossReference) {
				final MediaContent newChild = toCrossReferenceContent((MediaDocumentCrossReference)mediaObject);
				replaceChild(mediaPartPath.getLastParent(), node, newChild);
			} else {
				super.processObject(mediaPartPath, node);
			}
		}

		/**
		 * A missing map or target, as for a topic with no node in this book, gives plain text in
		 * the reference's character style. Otherwise the result is a hyperlink to the recorded
		 * tree node ID, with the tooltip.
		 */
		private MediaContent toCrossReferenceContent(MediaDocumentCrossReference crossReference) {
			final Map<Long, Long> map = linkTargetsByBook.get(bookNode);
			final Long target = map == null ? null : map.get(crossReference.getTopicReferenceOID());
			if (target == null) {
				return new TextContent(crossReference.getReferenceText(), crossReference.getCharacterStyleID());
			}
			final InternalURL url = InternalURL.create(target);
			return new HyperlinkContent(crossReference.getReferenceText(), url.toString(),
					(Data) TextBlock.safeValueOf(crossReference.getToolTip()));
		}

		private MediaDocumentImage toImage(MediaDocumentImageReference imageReference) {
			// Unique per tree node and image object: node 42 with image object 7 gives image_42.7.
			// Writing the topic for further languages puts the same name and OID again.
			final String fileName = String.format("image_%s.%s", topicObjectID, imageReference.getObjectID());
			imageOIDsByFileName.put(fileName, imageReference.getMediaDocumentImageReferenceOID());
			final List imageParts = new ArrayList<>();
			for (int i = 0; i < imageReference.getDocumentImagePartCount();++i) {
				imageParts.add(imageReference.getDocumentImagePart(i));
			}
			final MediaDocumentImage result =
					new MediaDocumentImage(
							imageReference.getObjectID(),
							fileName,
							imageReference.getChecksum(),
							imageReference.getWidth(), imageReference.getHeight(),
							imageParts,
							imageReference.isShowBorder(),
							imageReference.getZoomFactor(),
							imageReference.getPdfZoomFactor());
			if (bookNode.isShowImageCaption()) {
				result.setImageCaption(imageReference.getImageCaption());
			}
			return result;
		}
	}
}
