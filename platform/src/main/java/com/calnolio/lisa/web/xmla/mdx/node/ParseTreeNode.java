package com.calnolio.lisa.web.xmla.mdx.node;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a parsed MDX statement. Its string form is the node written as MDX.
 */
public abstract class ParseTreeNode {

	@Nullable
	private ParseRegion region;

	/**
	 * Where the node stands in the parsed statement; null for nodes not parsed from text.
	 */
	@Nullable
	public ParseRegion getRegion() {
		return region;
	}

	public void setRegion(@Nullable ParseRegion region) {
		this.region = region;
	}

	@Override
	public abstract String toString();
}
