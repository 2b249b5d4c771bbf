package ln.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the elements of a document in document order, starting with the root. getNext gives
 * the next element and goes on with its children; getCompleteNext gives it with its children
 * and goes on after them.
 */
public class XMLReader {

	/** The positions still to read, innermost level first. */
	private final Deque<Iterator<LNElement>> levels = new ArrayDeque<>();
	private LNElement peeked;

	public XMLReader(@NotNull LNElement root) {
		levels.push(Collections.singletonList(root).iterator());
	}

	/**
	 * Reads the whole document from the stream (left open).
	 *
	 * @throws UncheckedIOException if the stream can't be read or holds no well-formed XML
	 */
	public XMLReader(@NotNull InputStream in) {
		this(parse(in));
	}

	private static LNElement parse(InputStream in) {
		try {
			return XMLUtil.createXMLDocumentGetRoot(in, false);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The next element without reading it; null at the end. */
	@Nullable
	public LNElement peek() {
		if (peeked == null) {
			while (!levels.isEmpty() && !levels.peek().hasNext()) {
				levels.pop();
			}
			peeked = levels.isEmpty() ? null : levels.peek().next();
		}
		return peeked;
	}

	public boolean hasMore() {
		return peek() != null;
	}

	public boolean peekNextTagIs(@NotNull String name) {
		LNElement next = peek();
		return next != null && next.getName().equals(name);
	}

	private LNElement take() {
		LNElement next = peek();
		if (next == null) {
			throw new IllegalStateException("no more elements");
		}
		peeked = null;
		return next;
	}

	/** The next element; the reader goes on with its children. */
	@NotNull
	public LNElement getNext() {
		LNElement next = take();
		List<LNElement> children = next.getChildren();
		levels.push(children.iterator());
		return next;
	}

	/** The next element with its children; the reader goes on after it. */
	@NotNull
	public LNElement getCompleteNext() {
		return take();
	}

	/** Like getNext; throws IllegalStateException if the element has another name. */
	@NotNull
	public LNElement getNextAndValidateByName(@NotNull String name) {
		validate(name);
		return getNext();
	}

	/** Like getCompleteNext; throws IllegalStateException if the element has another name. */
	@NotNull
	public LNElement getCompleteNextAndValidateByName(@NotNull String name) {
		validate(name);
		return getCompleteNext();
	}

	private void validate(String name) {
		if (!peekNextTagIs(name)) {
			LNElement next = peek();
			throw new IllegalStateException("expected element " + name + " but found " + (next == null ? "none" : next.getName()));
		}
	}
}
