package com.calnolio.sarah.database.model.tree;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a node with all nodes below it as XML and reads such a tree back. Each node is an
 * element (see Node#getLNXMLElement) with its children as "Node" elements; a node is read with
 * the constructor of its class that takes an LNElement.
 */
public final class TreeXMLUtil {

	public static final String NODE_ELEMENT = "Node";

	private TreeXMLUtil() {
	}

	@NotNull
	public static LNElement writeTree(@NotNull Node root, @NotNull String tagName) {
		LNElement element = root.getLNXMLElement(tagName);
		for (Node child : root.getChildren()) {
			element.addChild(writeTree(child, NODE_ELEMENT));
		}
		return element;
	}

	@NotNull
	public static Node readTree(@NotNull LNElement element) {
		Node node = readNode(element);
		for (LNElement childElement : element.getChildren(NODE_ELEMENT)) {
			node.addChild(readTree(childElement));
		}
		return node;
	}

	@NotNull
	private static Node readNode(@NotNull LNElement element) {
		String className = element.getAttribute("class");
		if (className == null) {
			throw new IllegalArgumentException("node element without class: " + element.getName());
		}
		try {
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(LNElement.class);
			constructor.setAccessible(true);
			return (Node) constructor.newInstance(element);
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException("can't read node " + className, e);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalArgumentException("can't read node " + className, e.getCause());
		}
	}
}
