package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentServlet;

import org.jetbrains.annotations.NotNull;

/**
 * A document made of the descriptions of a node and all nodes below it, as a book: one chapter per
 * node (nested like the tree) under the title the title provider gives.
 */
public class CreateBookDocumentSource extends DefaultSarahMediaDocumentSource {

	/** Gives the title of a book. */
	public interface DocumentTitleProvider {

		@NotNull
		String getDocumentTitle(UIContext ctx, TreeDataNode documentRootNode, UILocale locale);
	}

	/** Titles a book with the name of its root node. */
	public static class DefaultDocumentTitleProvider implements DocumentTitleProvider {

		@NotNull
		@Override
		public String getDocumentTitle(UIContext ctx, TreeDataNode documentRootNode, UILocale locale) {
			return documentRootNode.getName();
		}
	}

	private final UIContext context;
	private final TreeDataNode rootNode;
	private final UILocale locale;
	private final DocumentTitleProvider titleProvider;

	public CreateBookDocumentSource(@NotNull UIContext context, @NotNull TreeDataNode rootNode, @NotNull UILocale locale,
			@NotNull DocumentTitleProvider titleProvider) {
		this.context = context;
		this.rootNode = rootNode;
		this.locale = locale;
		this.titleProvider = titleProvider;
		setOwnerObjectID(rootNode.getObjectID());
	}

	/** The book, read anew from the server on each call; the failure of a server read is shown and ends the book there. */
	@NotNull
	@Override
	public MediaDocument getMediaDocument() {
		MediaDocument book = new MediaDocument();
		ChapterBlock title = new ChapterBlock(titleProvider.getDocumentTitle(context, rootNode, locale));
		try {
			addDescription(title, rootNode);
			for (int i = 0; i < rootNode.getChildCount(); i++) {
				title.addBlock(createChapter(rootNode.getChild(i)));
			}
		} catch (RuntimeException e) {
			if (!(e.getCause() instanceof ServerAccessException)) {
				throw e;
			}
		}
		book.addBlock(title);
		return book;
	}

	/**
	 * The description document with the given object id.
	 *
	 * @throws RuntimeException holding the ServerAccessException when the server can't be read (which is shown)
	 */
	@NotNull
	public MediaDocument resolveTextReference(long mediaReferenceDocumentID) {
		try {
			return ServletAccess.get(MediaDocumentServlet.class).readMediaDocument(mediaReferenceDocumentID);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw new RuntimeException(e);
		}
	}

	private ChapterBlock createChapter(TreeDataNode node) {
		ChapterBlock chapter = new ChapterBlock(node.getName());
		addDescription(chapter, node);
		for (int i = 0; i < node.getChildCount(); i++) {
			chapter.addBlock(createChapter(node.getChild(i)));
		}
		return chapter;
	}

	private void addDescription(ChapterBlock chapter, TreeDataNode node) {
		MediaDocument description = resolveTextReference(node.getObjectID());
		if (description != null) {
			for (MediaBlock block : description.getBlockChildren()) {
				chapter.addBlock(block);
			}
		}
	}

	@NotNull
	protected UIContext getContext() {
		return context;
	}

	@NotNull
	protected TreeDataNode getRootNode() {
		return rootNode;
	}

	@NotNull
	protected UILocale getLocale() {
		return locale;
	}
}
