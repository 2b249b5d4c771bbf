package com.calnolio.lisa.web.xmla.mdx;

/**
 * The kinds of values an MDX expression can evaluate to.
 */
public enum MDXResultType {
	XMLACube,
	XMLADimension,
	XMLAHierarchy,
	XMLALevel,
	LevelCollection,
	XMLAMember,
	XMLATuple,
	XMLASet,
	MDXNumber,
	MDXString,
	MDXAggregate
}
