package ln.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An XML element held in memory: a name (with an optional namespace), attributes in the order
 * set, child elements and text. XMLUtil reads and writes it.
 */
public class LNElement extends LNContent {

	private String name;
	private String namespaceURI;
	private boolean inheritsNamespace;
	private final LinkedHashMap<String, String> namespaceDeclarations = new LinkedHashMap<>();
	private final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
	private final List<LNElement> children = new ArrayList<>();
	private String text = "";
	private LNElement parent;
	private Object userObject;

	public LNElement(@NotNull String name) {
		this(name, (String) null);
	}

	/**
	 * @param namespaceURI the namespace of the element; null for none
	 */
	public LNElement(@NotNull String name, @Nullable String namespaceURI) {
		this.name = Objects.requireNonNull(name);
		this.namespaceURI = namespaceURI;
	}

	/** An element with the attributes a SAX parser read (by their qualified names). */
	public LNElement(@NotNull String name, @NotNull org.xml.sax.Attributes attributes) {
		this(name, (String) null);
		for (int i = 0; i < attributes.getLength(); i++) {
			setAttribute(attributes.getQName(i), attributes.getValue(i));
		}
	}

	/**
	 * @param inheritsNamespace whether the element takes the namespace of the element it is added to
	 */
	public LNElement(@NotNull String name, boolean inheritsNamespace) {
		this(name, (String) null);
		this.inheritsNamespace = inheritsNamespace;
	}

	/**
	 * An element of the namespace, named with the namespace's prefix.
	 */
	public LNElement(@NotNull String name, @NotNull LNNamespace namespace) {
		this(namespace.getPrefix().isEmpty() ? name : namespace.getPrefix() + ":" + name, namespace.getURI().isEmpty() ? null : namespace.getURI());
	}

	/**
	 * @param declare whether the element declares the namespace's prefix itself
	 */
	public LNElement(@NotNull String name, @NotNull LNNamespace namespace, boolean declare) {
		this(name, namespace);
		if (declare && !namespace.getPrefix().isEmpty()) {
			addNamespaceDeclaration(namespace);
		}
	}

	@NotNull
	public String getName() {
		return name;
	}

	/** Renames the element (its namespace stays). */
	public void setName(@NotNull String name) {
		this.name = Objects.requireNonNull(name);
	}

	@Nullable
	public String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * Declares a namespace prefix on this element.
	 */
	public void addNamespaceDeclaration(@NotNull String prefix, @NotNull String uri) {
		namespaceDeclarations.put(prefix, uri);
	}

	public void addNamespaceDeclaration(@NotNull LNNamespace namespace) {
		addNamespaceDeclaration(namespace.getPrefix(), namespace.getURI());
	}

	@NotNull
	public Map<String, String> getNamespaceDeclarations() {
		return Collections.unmodifiableMap(namespaceDeclarations);
	}

	/**
	 * Sets the attribute; a null value removes it.
	 *
	 * @return this element
	 */
	@NotNull
	public LNElement setAttribute(@NotNull String attributeName, @Nullable String value) {
		if (value == null) {
			attributes.remove(attributeName);
		} else {
			attributes.put(attributeName, value);
		}
		return this;
	}

	/**
	 * Sets the attribute in the namespace (written with the namespace's prefix).
	 *
	 * @return this element
	 */
	@NotNull
	public LNElement setAttribute(@NotNull String attributeName, @Nullable String value, @NotNull LNNamespace namespace) {
		return setAttribute(namespace.getPrefix().isEmpty() ? attributeName : namespace.getPrefix() + ":" + attributeName, value);
	}

	/** Removes the attribute; true if it was there. */
	public boolean removeAttribute(@NotNull String attributeName) {
		return attributes.remove(attributeName) != null;
	}

	/** The value of the attribute, or null (the same as getAttribute). */
	@Nullable
	public String getValue(@NotNull String attributeName) {
		return getAttribute(attributeName);
	}

	@Nullable
	public String getAttribute(@NotNull String attributeName) {
		return attributes.get(attributeName);
	}

	@NotNull
	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	public boolean hasAttribute(@NotNull String attributeName) {
		return attributes.containsKey(attributeName);
	}

	/**
	 * Adds the child at the end, taking it from its former parent.
	 *
	 * @return this element
	 */
	@NotNull
	public LNElement addChild(@NotNull LNElement child) {
		for (LNElement p = this; p != null; p = p.parent) {
			if (p == child) {
				throw new IllegalArgumentException("an element can't hold itself or its ancestor");
			}
		}
		child.detach();
		children.add(child);
		child.parent = this;
		if (child.inheritsNamespace && namespaceURI != null) {
			child.setNamespace(getNamespace());
		}
		return this;
	}

	/**
	 * Puts the element into the namespace, named with the namespace's prefix.
	 */
	public void setNamespace(@NotNull LNNamespace namespace) {
		int colon = name.indexOf(':');
		String localName = colon < 0 ? name : name.substring(colon + 1);
		name = namespace.getPrefix().isEmpty() ? localName : namespace.getPrefix() + ":" + localName;
		namespaceURI = namespace.getURI().isEmpty() ? null : namespace.getURI();
	}

	/**
	 * The namespace of the element, with the prefix of its name; null if it has none.
	 */
	@Nullable
	public LNNamespace getNamespace() {
		if (namespaceURI == null) {
			return null;
		}
		int colon = name.indexOf(':');
		return new LNNamespace(colon < 0 ? "" : name.substring(0, colon), namespaceURI);
	}

	/**
	 * Removes the first child of the name in the namespace (null for none); returns whether there
	 * was one.
	 */
	public boolean removeChild(@NotNull String childName, @Nullable LNNamespace namespace) {
		for (LNElement child : children) {
			String uri = namespace == null ? null : namespace.getURI();
			boolean nameMatches = child.name.equals(childName) || namespace != null && child.name.substring(child.name.indexOf(':') + 1).equals(childName);
			if (nameMatches && java.util.Objects.equals(child.namespaceURI, uri == null || uri.isEmpty() ? null : uri)) {
				return removeChild(child);
			}
		}
		return false;
	}

	public boolean removeChild(@NotNull LNElement child) {
		if (children.remove(child)) {
			child.parent = null;
			return true;
		}
		return false;
	}

	/**
	 * Takes this element from its parent.
	 *
	 * @return this element
	 */
	@NotNull
	public LNElement detach() {
		if (parent != null) {
			parent.removeChild(this);
		}
		return this;
	}

	@Nullable
	public LNElement getParent() {
		return parent;
	}

	/**
	 * The children, as a copy.
	 */
	@NotNull
	public List<LNElement> getChildren() {
		return new ArrayList<>(children);
	}

	/**
	 * The children of the given name, as a copy.
	 */
	@NotNull
	public List<LNElement> getChildren(@NotNull String childName) {
		List<LNElement> result = new ArrayList<>();
		for (LNElement child : children) {
			if (child.name.equals(childName)) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * The first child of the given name, or null.
	 */
	@Nullable
	public LNElement getChild(@NotNull String childName) {
		for (LNElement child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The first child of the given local name in the namespace, or null.
	 */
	@Nullable
	public LNElement getChild(@NotNull String childName, @NotNull LNNamespace namespace) {
		for (LNElement child : children) {
			String local = child.name.substring(child.name.indexOf(':') + 1);
			if (local.equals(childName) && java.util.Objects.equals(child.namespaceURI == null ? "" : child.namespaceURI, namespace.getURI())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The content: the text (if any) followed by the child elements.
	 */
	@NotNull
	public List<LNContent> getContent() {
		List<LNContent> content = new ArrayList<>();
		if (!text.isEmpty()) {
			content.add(new LNText(text));
		}
		content.addAll(children);
		return content;
	}

	/**
	 * Marks the element as complete. An element held in memory is written as a whole when its
	 * document is written, so there is nothing left to do here.
	 */
	public void endWriting() {
	}

	public void sortChildren(@NotNull Comparator<? super LNElement> comparator) {
		children.sort(comparator);
	}

	/**
	 * @return this element
	 */
	@NotNull
	public LNElement setText(@Nullable String text) {
		this.text = text == null ? "" : text;
		return this;
	}

	@NotNull
	public String getText() {
		return text;
	}

	/**
	 * The text of this element and of all elements below it, in document order.
	 */
	@NotNull
	public String getValue() {
		StringBuilder sb = new StringBuilder(text);
		for (LNElement child : children) {
			sb.append(child.getValue());
		}
		return sb.toString();
	}

	public boolean isEmpty() {
		return attributes.isEmpty() && children.isEmpty() && text.isEmpty();
	}

	/**
	 * An object kept with the element while in memory; it isn't written.
	 */
	public void setUserObject(@Nullable Object userObject) {
		this.userObject = userObject;
	}

	@Nullable
	public Object getUserObject() {
		return userObject;
	}

	@Override
	public String toString() {
		return XMLUtil.transformXMLElementToString(this);
	}
}
