package com.calnolio.common.dom.dashboard.elements;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.properties.Variable;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.other.UUID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of a document with variables (a script or a dashboard): finds the elements below it
 * by their element ID and the variables by their name.
 */
public abstract class AbstractUIRootNode extends com.calnolio.common.dom.base.style.StyleableDOMRootNode {

	protected AbstractUIRootNode() {
	}

	protected AbstractUIRootNode(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** The element below this root with the element ID; null if there is none. */
	@Nullable
	public AbstractDOMNode getVariable(@NotNull UUID elementID) {
		for (AbstractDOMNode node : getAllNodes()) {
			if (node instanceof ScriptElement && elementID.equals(((ScriptElement) node).getElementID())) {
				return node;
			}
		}
		return null;
	}

	/** The variable with the name (as shown); null if there is none. */
	@Nullable
	public Variable findVariable(@NotNull String name) {
		for (AbstractDOMNode node : getAllNodes()) {
			if (node instanceof Variable && name.equals(node.toString())) {
				return (Variable) node;
			}
		}
		return null;
	}

	/** All variables below this root, in document order. */
	@NotNull
	public List<Variable> getVariables() {
		List<Variable> variables = new ArrayList<>();
		for (AbstractDOMNode node : getAllNodes()) {
			if (node instanceof Variable) {
				variables.add((Variable) node);
			}
		}
		return variables;
	}

	/** This root and every node below it, depth first. */
	@NotNull
	private List<AbstractDOMNode> getAllNodes() {
		List<AbstractDOMNode> nodes = new ArrayList<>();
		collect(this, nodes);
		return nodes;
	}

	private static void collect(AbstractDOMNode node, List<AbstractDOMNode> nodes) {
		nodes.add(node);
		for (AbstractDOMNode child : node.getChildren()) {
			collect(child, nodes);
		}
	}
}
