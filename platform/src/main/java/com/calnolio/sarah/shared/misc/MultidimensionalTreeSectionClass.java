/*
 * Immutable description of a section that shows one tree across several dimensions: besides the
 * key, name, symbol and permission flags of every section, it holds the tree's object ID, the node
 * opened as root, whether the tree may be deleted, and the ordered list of dimensions. The client
 * builds the section through the generator class whose name getGeneratorClassName returns.
 */
package com.calnolio.sarah.shared.misc;

import com.calnolio.lisa.applicationframe.section.SectionClass;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The section of a tree spanning several dimensions.
 */
public class MultidimensionalTreeSectionClass implements SectionClass {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Data name;
	private final Symbol symbol;
	private final boolean accessable;
	private final boolean needsTreePermission;
	private final long treeOID;
	private final long defaultRootNodeOID;
	private final boolean deletableTree;
	private final List<TreeDimension> dimensions;


	public MultidimensionalTreeSectionClass(@NotNull String key, @NotNull Data name, Symbol symbol, boolean accessable, boolean needsTreePermission, long treeOID,
			long defaultRootNodeOID, boolean deletableTree, @NotNull List<TreeDimension> dimensions) {
		this.key = key;
		this.name = name;
		// A null symbol is stored as Symbol.NIL, so getSymbol never returns null.
		this.symbol = symbol == null ? Symbol.NIL : symbol;
		this.accessable = accessable;
		this.needsTreePermission = needsTreePermission;
		this.treeOID = treeOID;
		this.defaultRootNodeOID = defaultRootNodeOID;
		this.deletableTree = deletableTree;
		// List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't show
		// here; it throws NullPointerException on a null list or a null element.
		this.dimensions = List.copyOf(dimensions);
	}

	@NotNull
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Data getName() {
		return name;
	}

	@Override
	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean isAccessable() {
		return accessable;
	}

	@Override
	public boolean needsTreePermission() {
		return needsTreePermission;
	}

	public long getTreeOID() {
		return treeOID;
	}

	/** The node shown as root when the section opens. */
	public long getDefaultRootNodeOID() {
		return defaultRootNodeOID;
	}

	public boolean isDeletableTree() {
		return deletableTree;
	}

	@NotNull
	public List<TreeDimension> getDimensions() {
		// Returned as is; being unmodifiable, callers can't change it.
		return dimensions;
	}

	/** The section is the client part's explorer over the inner tree of the chosen dimension elements. */
	@Override
	public String getGeneratorClassName() {
		return "com.calnolio.summa.client.misc.SectionGenerators$MultidimensionalTreeSectionGenerator";
	}

	@Override
	public String toString() {
		return key;
	}
}
