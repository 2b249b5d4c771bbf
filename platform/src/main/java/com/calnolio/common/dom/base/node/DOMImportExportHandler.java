package com.calnolio.common.dom.base.node;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.common.dom.base.io.DOMXMLStreamHandler;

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
