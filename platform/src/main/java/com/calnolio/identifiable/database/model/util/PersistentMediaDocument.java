package com.calnolio.identifiable.database.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.SearchContext;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored form of a media document (a description, a note): the document itself and the
 * objects embedded in it by their id. A stored document is not changed in place; updateBy gives
 * a new one, so a rollback that restores the field restores the document.
 */
public class PersistentMediaDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	/** An object embedded in the document, in its stored form. */
	public abstract static class MyObject implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int objectID;

		protected MyObject(int objectID) {
			this.objectID = objectID;
		}

		protected MyObject(LNElement element) {
			this(XMLUtil.getInteger(element, "objectID"));
		}

		public int getObjectID() {
			return objectID;
		}

		/** Writes the object's state; subclasses add theirs after calling this. */
		public void fillXMLElement(LNElement element) {
			element.setAttribute("objectID", XMLUtil.toString(objectID));
		}

		/** The object for the client; loadCompletely also loads referenced contents. */
		public abstract MediaDocumentObject createMediaDocumentObject(boolean loadCompletely);

		/** Frees what the object holds outside the document. */
		public abstract void delete();

		/** A copy for a document of another owner. */
		public abstract MyObject createCopy(long targetOwnerID);
	}

	/** An embedded object kept as it came from the client, with the time it was stored. */
	public static class StoredObject extends MyObject {

		private static final long serialVersionUID = 1L;

		private final MediaDocumentObject object;
		private final long time;

		public StoredObject(int objectID, MediaDocumentObject object, long time) {
			super(objectID);
			this.object = object;
			this.time = time;
		}

		public StoredObject(LNElement element) {
			super(element);
			this.object = (MediaDocumentObject) deserialize(XMLUtil.getString(element, "object"));
			this.time = XMLUtil.getLong(element, "time", 0L);
		}

		public long getTime() {
			return time;
		}

		@Override
		public void fillXMLElement(LNElement element) {
			super.fillXMLElement(element);
			element.setAttribute("object", serialize(object));
			element.setAttribute("time", XMLUtil.toString(time));
		}

		@Override
		public MediaDocumentObject createMediaDocumentObject(boolean loadCompletely) {
			return object;
		}

		@Override
		public void delete() {
		}

		@Override
		public MyObject createCopy(long targetOwnerID) {
			return new StoredObject(getObjectID(), object, time);
		}
	}

	/** The document, serialized so that readers get their own copy; null for an empty one. */
	private String content;
	private final Map<Integer, MyObject> objects = new LinkedHashMap<>();

	public PersistentMediaDocument() {
	}

	/** A new empty document of the same kind as this one. */
	protected PersistentMediaDocument createNewInstance() {
		return new PersistentMediaDocument();
	}

	/** The stored form of an embedded object of the client's document. */
	protected MyObject toPersistentObject(int objectID, MediaDocumentObject mediaDocumentObject, long targetOwnerID) {
		return new StoredObject(objectID, mediaDocumentObject, System.currentTimeMillis());
	}

	public static MyObject toPersistent(int objectID, MediaDocumentObject object, long time) {
		return new StoredObject(objectID, object, time);
	}

	protected Iterator<MyObject> getObjectIterator() {
		return new ArrayList<>(objects.values()).iterator();
	}

	/** Adds an embedded object of the client's document in its stored form. */
	protected void addObject(MediaDocumentObject object, long ownerID) {
		objects.put(object.getObjectID(), toPersistentObject(object.getObjectID(), object, ownerID));
	}

	public boolean isEmpty() {
		return content == null && objects.isEmpty();
	}

	/** Reads the content and the objects written by fillXMLElement. */
	protected void initByXMLElement(@Nullable LNElement element, long ownerID) {
		if (element == null) {
			return;
		}
		content = element.getAttribute("content");
		for (LNElement objectElement : element.getChildren("Object")) {
			MyObject object = readObject(objectElement);
			objects.put(object.getObjectID(), object);
		}
	}

	/** The embedded object with the ID, as the document shows it; null where the document holds none. */
	@Nullable
	public MediaDocumentObject getObject(int objectID) {
		MyObject object = objects.get(objectID);
		return object == null ? null : object.createMediaDocumentObject(false);
	}

	private static MyObject readObject(LNElement element) {
		String className = XMLUtil.getString(element, "class");
		try {
			return (MyObject) Class.forName(className).getConstructor(LNElement.class).newInstance(element);
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException | ClassCastException e) {
			throw new IllegalArgumentException("can't read embedded object " + className, e);
		}
	}

	private void setDocument(@Nullable MediaDocument document) {
		content = document == null || document.isEmpty() ? null : serialize(document);
	}

	private MediaDocument getDocument() {
		return content == null ? new MediaDocument() : (MediaDocument) deserialize(content);
	}

	/** The document for the client. */
	@NotNull
	public MediaDocument createMediaDocument() {
		return getDocument();
	}

	/** The document for the client; an empty one for null. */
	@NotNull
	public static MediaDocument toMediaDocument(@Nullable PersistentMediaDocument document) {
		return document == null ? new MediaDocument() : document.getDocument();
	}

	/** Like toMediaDocument; the embedded objects are loaded with their referenced contents. */
	@NotNull
	public static MediaDocument toMediaDocumentLoadCompletely(@Nullable PersistentMediaDocument document) {
		MediaDocument result = toMediaDocument(document);
		if (document != null && !document.objects.isEmpty()) {
			result.browse(path -> {
				MyObject object = path.getLast() instanceof ObjectContent
						? document.objects.get(((ObjectContent) path.getLast()).getMediaDocumentObject().getObjectID()) : null;
				if (object != null && path.getLastParent() instanceof MediaBlock) {
					((MediaBlock) path.getLastParent()).replaceContent((ObjectContent) path.getLast(),
							new ObjectContent(object.createMediaDocumentObject(true)));
				}
				return MediaPartBrowser.CONTINUE;
			});
		}
		return result;
	}

	/**
	 * The stored form of the changed document, keeping the old one's embedded objects. A null
	 * document keeps the old one.
	 */
	public static PersistentMediaDocument updateBy(@Nullable PersistentMediaDocument old,
			@Nullable MediaDocument document, long ownerID) {
		if (document == null) {
			return old;
		}
		PersistentMediaDocument result = old == null ? new PersistentMediaDocument() : old.createNewInstance();
		result.setDocument(document);
		if (old != null) {
			result.objects.putAll(old.objects);
		}
		return result;
	}

	/** A copy for another owner, with copies of the embedded objects. */
	public static PersistentMediaDocument createCopy(@Nullable PersistentMediaDocument source, long targetOwnerID) {
		if (source == null) {
			return new PersistentMediaDocument();
		}
		PersistentMediaDocument copy = source.createNewInstance();
		copy.content = source.content;
		for (MyObject object : source.objects.values()) {
			copy.objects.put(object.getObjectID(), object.createCopy(targetOwnerID));
		}
		return copy;
	}

	/** Frees the embedded objects; gives null, the field that held the document then holds none. */
	@Nullable
	public static PersistentMediaDocument delete(@Nullable PersistentMediaDocument document) {
		if (document != null) {
			for (MyObject object : document.objects.values()) {
				object.delete();
			}
		}
		return null;
	}

	/** A document holding the given one and, after it, the text as a paragraph. */
	public static PersistentMediaDocument addText(@Nullable PersistentMediaDocument document, @Nullable String text,
			long ownerID) {
		if (text == null || text.isEmpty()) {
			return document;
		}
		MediaDocument media = toMediaDocument(document);
		MediaDocument result = new MediaDocument();
		media.getBlockChildren().forEach(result::addBlock);
		result.addBlock(new ParagraphBlock(new TextContent(text)));
		return updateBy(document == null ? new PersistentMediaDocument() : document, result, ownerID);
	}

	/** Whether the search looks into descriptions and this document's text holds the text searched. */
	public boolean search(@NotNull SearchContext context) {
		return search(this, context);
	}

	/**
	 * Replaces this document's content by the changed document, keeping the embedded objects; a
	 * null document changes nothing. Undone on rollback of the current write transaction.
	 */
	public void updateBy(@Nullable MediaDocument document, long ownerID) {
		if (document == null) {
			return;
		}
		String oldContent = content;
		setDocument(document);
		if (ln.imdb.txn.Transaction.containsTransaction() && ln.imdb.txn.Transaction.current().isWriteTransaction()) {
			ln.imdb.txn.Transaction.current().addUndo(() -> content = oldContent);
		}
	}

	/** Fills this new, empty document with the client's document (as updateBy). */
	public void fillWithMediaDocument(@NotNull MediaDocument document, long ownerID) {
		updateBy(document, ownerID);
	}

	/** Whether the search looks into descriptions and the document's text holds the text searched. */
	public static boolean search(@Nullable PersistentMediaDocument document, @NotNull SearchContext context) {
		return document != null && context.isSearchDescription() && context.found(getText(toMediaDocument(document)));
	}

	private static String getText(MediaDocument document) {
		StringBuilder text = new StringBuilder();
		for (MediaBlock block : document.getBlockChildren()) {
			text.append(block).append('\n');
		}
		return text.toString();
	}

	/** Writes the document as a child element with the tag (an empty one too); nothing for null. */
	public static void fillXMLElement(@NotNull LNElement parent, @Nullable PersistentMediaDocument document,
			@NotNull String tagName) {
		if (document == null) {
			return;
		}
		LNElement element = new LNElement(tagName);
		if (document.content != null) {
			element.setAttribute("content", document.content);
		}
		for (MyObject object : document.objects.values()) {
			LNElement objectElement = new LNElement("Object");
			objectElement.setAttribute("class", object.getClass().getName());
			object.fillXMLElement(objectElement);
			element.addChild(objectElement);
		}
		parent.addChild(element);
	}

	/**
	 * Reads the document written under the tag; where there is none, a plain text description in
	 * the legacy attribute (if given) becomes the document, else null (none was written).
	 */
	@Nullable
	public static PersistentMediaDocument fromXMLElement(@NotNull LNElement parent, @NotNull String tagName,
			@Nullable String legacyAttributeName, long ownerID) {
		return fromXMLElement(parent, parent.getChild(tagName), legacyAttributeName, ownerID);
	}

	/**
	 * Reads the document from the element already taken from the file; where there is none, a plain
	 * text description in the legacy attribute of the parent (if given) becomes the document, else
	 * null (none was written).
	 */
	@Nullable
	public static PersistentMediaDocument fromXMLElement(@NotNull LNElement parent, @Nullable LNElement element,
			@Nullable String legacyAttributeName, long ownerID) {
		PersistentMediaDocument document = new PersistentMediaDocument();
		if (element != null) {
			document.initByXMLElement(element, ownerID);
			return document;
		}
		if (legacyAttributeName != null && parent.hasAttribute(legacyAttributeName)) {
			return addText(document, parent.getAttribute(legacyAttributeName), ownerID);
		}
		return null;
	}

	/** Old files name the document's owner in the element; it is set to the reading owner. */
	public static void legacyUpdateParent(@Nullable LNElement element, long ownerID) {
		if (element != null) {
			element.setAttribute("parentOID", XMLUtil.toString(ownerID));
		}
	}

	static String serialize(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new IllegalStateException("can't store " + value, e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	static Object deserialize(String text) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("can't read stored document", e);
		}
	}

	@Override
	public String toString() {
		return getText(getDocument());
	}
}
