package com.calnolio.lisa.util.search;

import java.util.List;

import com.calnolio.lisa.util.SearchContext;

/**
 * The structure a search walks: roots, children and parents of its nodes, and the test whether
 * a node matches.
 *
 * @param <T> the type of the nodes
 */
public interface SearchStructureManager<T> {

	/** The nodes the search starts from, in order. */
	List<T> getRootNodes();

	/** The children of the node, in order. */
	List<T> getChildren(T node);

	/** The parent of the node, or null for a root. */
	T getParent(T node);

	/** The node to continue with: the source, or the alternate if there is no source. */
	T getNode(T source, T alternate);

	boolean match(SearchContext context, T node);
}
