package ln.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Writes one XML document (UTF-8) to a stream. The document is started with its root element;
 * children may still be added to the root until the document is ended, which writes it.
 */
public class LNXMLStreamWriter implements AutoCloseable {

	@NotNull
	private final OutputStream out;

	private final boolean writeDeclaration;

	private LNElement root;

	private boolean ended;

	/** A writer that starts the document with an XML declaration. */
	public LNXMLStreamWriter(@NotNull OutputStream out) {
		this(out, true);
	}

	/** @param writeDeclaration whether the document starts with an XML declaration */
	public LNXMLStreamWriter(@NotNull OutputStream out, boolean writeDeclaration) {
		this.out = Objects.requireNonNull(out, "out");
		this.writeDeclaration = writeDeclaration;
	}

	/** Starts the document with its root element. */
	@NotNull
	public LNXMLStreamWriter startDocument(@NotNull LNElement rootElement) throws LNXMLStreamException {
		if (root != null) {
			throw new LNXMLStreamException("document already started");
		}
		root = Objects.requireNonNull(rootElement, "rootElement");
		return this;
	}

	/** Ends the document and writes it; the stream stays open. */
	@NotNull
	public LNXMLStreamWriter endDocument() throws LNXMLStreamException {
		return endDocument(false);
	}

	/**
	 * Ends the document and writes it.
	 *
	 * @param closeStream whether to close the stream afterwards
	 */
	@NotNull
	public LNXMLStreamWriter endDocument(boolean closeStream) throws LNXMLStreamException {
		if (root == null) {
			throw new LNXMLStreamException("document not started");
		}
		if (ended) {
			throw new LNXMLStreamException("document already ended");
		}
		ended = true;
		try {
			if (writeDeclaration) {
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(XMLUtil.transformXMLElementToString(root).getBytes(StandardCharsets.UTF_8));
			out.flush();
			if (closeStream) {
				out.close();
			}
		} catch (IOException | IllegalStateException e) {
			throw new LNXMLStreamException("can't write the document <" + root.getName() + ">", e);
		}
		return this;
	}

	/** Closes the stream. */
	@Override
	public void close() throws LNXMLStreamException {
		try {
			out.close();
		} catch (IOException e) {
			throw new LNXMLStreamException("can't close the stream", e);
		}
	}
}
