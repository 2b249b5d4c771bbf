package com.calnolio.common.dom.base.node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.common.dom.base.io.DOMVersion;
import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import ln.xml.LNElement;

/**
 * Reads or writes a script file; nodes built from the file get it passed along with their element.
 */
public interface DOMImportExportHandler
{
	/** The attribute naming the class of a node element. */
	String CLASSNAME = "classname";

	/** The tag of the child elements holding child nodes. */
	String NODE_TAG = "DOMNode";


	/** A handler for executing documents on the server: it reads documents without licence checks. */
	static DOMImportExportHandler createHandlerForDOMExecution()
	{
		return new ExecutionHandler();
	}


	/** Reads the document from the tunnel with the stream handler and gives its root element. */
	default LNElement loadLNElement(RByteTunnel tunnel, String domName, DOMXMLStreamHandler streamHandler) throws IOException
	{
		try (InputStream in = JdkIoBridge.asJdkInputStream(tunnel))
		{
			return streamHandler.read(in);
		}
		catch (IOException | RuntimeException e)
		{
			throw new IOException("can't read " + streamHandler.getDocumentType() + " '" + domName + "'", e);
		}
	}


	/** Reads the document and builds its node tree. */
	default AbstractDOMNode loadWithoutLicenseChecking(RByteTunnel tunnel, DOMXMLStreamHandler streamHandler, String domName)
			throws IOException
	{
		LNElement root = loadLNElement(tunnel, domName, streamHandler);
		try
		{
			return createTreeWithoutLicenseChecking(root);
		}
		catch (UnsupportedElementException e)
		{
			throw new IOException("can't read " + streamHandler.getDocumentType() + " '" + domName + "'", e);
		}
	}


	/** Reads the document file and builds its node tree, without checking the licence. */
	@SuppressWarnings("unchecked")
	default <T extends AbstractDOMRootNode> T loadWithoutLicenseChecking(File file, DOMXMLStreamHandler streamHandler) throws IOException
	{
		if (file == null)
		{
			throw new IOException("no " + streamHandler.getDocumentType() + " file given");
		}
		try (RByteTunnel tunnel = JdkIoBridge.asYdkRByteTunnel(new FileInputStream(file), file.getPath()))
		{
			AbstractDOMNode root = loadWithoutLicenseChecking(tunnel, streamHandler, file.getName());
			if (!(root instanceof AbstractDOMRootNode))
			{
				throw new IOException("'" + file.getName() + "' holds no " + streamHandler.getDocumentType());
			}
			// the caller says which kind of root the stream handler's documents have
			return (T) root;
		}
	}


	/**
	 * Reads the document file and builds its node tree.
	 *
	 * @throws LicenseException if the licence of the session doesn't allow the document
	 */
	default <T extends AbstractDOMRootNode> T load(File file, DOMXMLStreamHandler streamHandler) throws IOException, LicenseException
	{
		T root = loadWithoutLicenseChecking(file, streamHandler);
		checkLicense(root);
		return root;
	}


	/**
	 * Writes the document into the file.
	 *
	 * @param version the file version to write; the document must fit it
	 * @throws LicenseException if the licence of the session doesn't allow the document
	 */
	default void save(AbstractDOMRootNode root, File file, DOMXMLStreamHandler streamHandler, DOMVersion version)
			throws IOException, LicenseException
	{
		checkLicense(root);
		if (version != null && !version.isAtLeast(root.getLeastAvailableVersion()))
		{
			throw new IOException("the " + streamHandler.getDocumentType() + " needs at least version " + root.getLeastAvailableVersion());
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			LNElement element = root.getXMLElement();
			if (version != null)
			{
				element.setAttribute(DOMXMLStreamHandler.VERSION, version.toString());
			}
			streamHandler.write(element, out);
		}
	}


	/** Refuses a document the licence of the session doesn't allow (without a session, every licensed one). */
	private static void checkLicense(AbstractDOMRootNode root) throws LicenseException
	{
		License license = SarahAccessBridge.isAvailable() ? SarahAccessBridge.getInstance().getLicense() : License.NONE;
		if (!AbstractDOMRootNode.isLicenseSupported(root.getValidForLicenseKeys(), license))
		{
			throw new LicenseException("the licence doesn't allow this document");
		}
	}


	/**
	 * Builds the node of the element and, below it, the nodes of its "DOMNode" children.
	 *
	 * @throws UnsupportedElementException if an element names no node class that can be built
	 */
	default AbstractDOMNode createTreeWithoutLicenseChecking(LNElement rootElement) throws UnsupportedElementException
	{
		AbstractDOMNode root = createElement(rootElement);
		addChildren(root, rootElement);
		root.clearModified();
		return root;
	}


	/**
	 * The node of the element alone (without its children), built with the constructor
	 * (DOMImportExportHandler, LNElement) of the class the element names.
	 *
	 * @throws UnsupportedElementException if the element names no node class that can be built
	 */
	default AbstractDOMNode createElement(LNElement element) throws UnsupportedElementException
	{
		String className = element.getAttribute(CLASSNAME);
		if (className == null)
		{
			throw new UnsupportedElementException("<" + element.getName() + ">");
		}
		try
		{
			Class<?> type = Class.forName(className);
			if (!AbstractDOMNode.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers()))
			{
				throw new UnsupportedElementException(className);
			}
			Constructor<?> constructor = type.getDeclaredConstructor(DOMImportExportHandler.class, LNElement.class);
			constructor.setAccessible(true);
			return (AbstractDOMNode) constructor.newInstance(this, element);
		}
		catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e)
		{
			throw new UnsupportedElementException(className, e);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException("can't build " + className, cause);
		}
	}


	private void addChildren(AbstractDOMNode parent, LNElement parentElement)
	{
		for (LNElement childElement : parentElement.getChildren(NODE_TAG))
		{
			AbstractDOMNode child = createElement(childElement);
			parent.addChild(null, child);
			addChildren(child, childElement);
		}
	}


	/** The handler for executing documents on the server. */
	final class ExecutionHandler implements DOMImportExportHandler
	{
		private ExecutionHandler()
		{
		}
	}
}
