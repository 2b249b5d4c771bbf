/*
 * Declares the node IDs of the framework's own node types. Each one is built by NodeID.valueOf
 * from the namespace "sarah" and a local number. The numbers run from 1 to 22 with no gaps or
 * repeats, and the class cannot be instantiated.
 */
package com.calnolio.sarah.shared.workspace;

import ln.modeling.node.NodeID;

/**
 * The node IDs of the node types the base framework provides. Every local ID is in the namespace
 * "sarah" and unique in it.
 */
public final class NodeIDs {

	/**
	 * Every ID below uses this namespace. A new ID must take a local number not yet used here, so
	 * the next free one is 23.
	 */
	public static final String SARAH_NAMESPACE = "sarah";

	public static final NodeID FILE = NodeID.valueOf(SARAH_NAMESPACE, 1);

	public static final NodeID TEXT_DOCUMENT = NodeID.valueOf(SARAH_NAMESPACE, 2);

	public static final NodeID TASKABLE_FOLDER = NodeID.valueOf(SARAH_NAMESPACE, 3);

	public static final NodeID DIRECTORY_STRUCTURE_TASKABLE_FOLDER = NodeID.valueOf(SARAH_NAMESPACE, 4);

	public static final NodeID MULTIDIMENSIONAL_TASKABLE_FOLDER = NodeID.valueOf(SARAH_NAMESPACE, 5);

	public static final NodeID ASSISTANT = NodeID.valueOf(SARAH_NAMESPACE, 6);

	public static final NodeID ASSISTANT_NODE = NodeID.valueOf(SARAH_NAMESPACE, 7);

	public static final NodeID APP_NODE = NodeID.valueOf(SARAH_NAMESPACE, 8);

	public static final NodeID YOUNIVERSAL_APP_ASSISTANT_NODE = NodeID.valueOf(SARAH_NAMESPACE, 9);

	public static final NodeID CONSOLIDATED_FINANCIAL_STATEMENT_NODE = NodeID.valueOf(SARAH_NAMESPACE, 10);

	public static final NodeID FAST_CLOSE_FINANCIAL_STATEMENT_NODE = NodeID.valueOf(SARAH_NAMESPACE, 11);

	public static final NodeID STYLE_SHEET_NODE = NodeID.valueOf(SARAH_NAMESPACE, 12);

	public static final NodeID PERSON = NodeID.valueOf(SARAH_NAMESPACE, 13);

	public static final NodeID COMPANY = NodeID.valueOf(SARAH_NAMESPACE, 14);

	public static final NodeID LICENSE11 = NodeID.valueOf(SARAH_NAMESPACE, 15);

	public static final NodeID LICENSABLE_DOM_FILE_NODE = NodeID.valueOf(SARAH_NAMESPACE, 16);

	public static final NodeID AUTOMATIC_TESTS_EXCEL_REPORT = NodeID.valueOf(SARAH_NAMESPACE, 17);

	public static final NodeID FOLDER = NodeID.valueOf(SARAH_NAMESPACE, 18);

	public static final NodeID LINK = NodeID.valueOf(SARAH_NAMESPACE, 19);

	public static final NodeID DESCRIPTION = NodeID.valueOf(SARAH_NAMESPACE, 20);

	public static final NodeID TASK = NodeID.valueOf(SARAH_NAMESPACE, 21);

	/**
	 * This holds the highest local number in use.
	 */
	public static final NodeID REPORT = NodeID.valueOf(SARAH_NAMESPACE, 22);

	/**
	 * The constructor is private, so the class only holds these constants.
	 */
	private NodeIDs() {
	}
}
