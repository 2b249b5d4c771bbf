/*
 * Constants naming the summa module's node types. Most are built by NodeID.valueOf from the
 * "summa" namespace and a fixed number. Several are instead taken from the sarah workspace
 * NodeIDs, so both classes hand out the very same NodeID objects.
 */
package com.calnolio.summa.shared;

import ln.modeling.node.NodeID;

/**
 * Provides the <code>NodeID</code>s of the summa module.
 */
public class NodeIDs {
    /**
     * Namespace for every ID built locally here; changing it changes all of them.
     */
    public static final String SUMMA_NAMESPACE = "summa";

    /**
     * The local numbers are not contiguous. A new ID must not reuse one listed here, or two
     * constants would share namespace and number.
     */
    public static final NodeID CONNECTION_NODE = NodeID.valueOf(SUMMA_NAMESPACE, 1);

    public static final NodeID SCRIPT = NodeID.valueOf(SUMMA_NAMESPACE, 7);

    public static final NodeID BOOK = NodeID.valueOf(SUMMA_NAMESPACE, 8);

    public static final NodeID LIBRARY = NodeID.valueOf(SUMMA_NAMESPACE, 9);

    public static final NodeID BOOK_FOLDER = NodeID.valueOf(SUMMA_NAMESPACE, 10);

    public static final NodeID LIBRARY_FOLDER = NodeID.valueOf(SUMMA_NAMESPACE, 11);

    public static final NodeID CHAPTER = NodeID.valueOf(SUMMA_NAMESPACE, 12);

    public static final NodeID SECTION = NodeID.valueOf(SUMMA_NAMESPACE, 13);

    public static final NodeID BLOCK = NodeID.valueOf(SUMMA_NAMESPACE, 14);

    public static final NodeID TOC = NodeID.valueOf(SUMMA_NAMESPACE, 15);

    public static final NodeID IMAGE = NodeID.valueOf(SUMMA_NAMESPACE, 16);

    public static final NodeID ONLINE_DOC = NodeID.valueOf(SUMMA_NAMESPACE, 17);

    public static final NodeID EXCEL_REPORT = NodeID.valueOf(SUMMA_NAMESPACE, 18);

    public static final NodeID DASHBOARD_NODE = NodeID.valueOf(SUMMA_NAMESPACE, 29);

    public static final NodeID SCENE_LIBRARY_NODE = NodeID.valueOf(SUMMA_NAMESPACE, 30);

    public static final NodeID SCENE_LIBRARY_FOLDER = NodeID.valueOf(SUMMA_NAMESPACE, 31);

    /**
     * Aliases the sarah workspace constant instead of defining a summa number, as do the other
     * constants read from that class.
     */
    public static final NodeID STYLE_SHEET_NODE = com.calnolio.sarah.shared.workspace.NodeIDs.STYLE_SHEET_NODE;

    public static final NodeID CALNOLIO_DEFAULT_STYLE_SHEET = NodeID.valueOf(SUMMA_NAMESPACE, 33);
    
    public static final NodeID CONSOLIDATED_FINANCIAL_STATEMENT_NODE = com.calnolio.sarah.shared.workspace.NodeIDs.CONSOLIDATED_FINANCIAL_STATEMENT_NODE;
    
    public static final NodeID ASSISTANT = com.calnolio.sarah.shared.workspace.NodeIDs.ASSISTANT;

    public static final NodeID ASSISTANT_NODE = com.calnolio.sarah.shared.workspace.NodeIDs.ASSISTANT_NODE;

    public static final NodeID YOUNIVERSAL_APP_ASSISTANT_NODE = com.calnolio.sarah.shared.workspace.NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE;

    public static final NodeID APP_NODE = com.calnolio.sarah.shared.workspace.NodeIDs.APP_NODE;

    public static final NodeID MULTIDIMENSIONAL_TASKABLE_FOLDER = com.calnolio.sarah.shared.workspace.NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER;

    public static final NodeID FAST_CLOSE_FINANCIAL_STATEMENT_NODE = NodeID.valueOf(SUMMA_NAMESPACE, 38);

    public static final NodeID AUTOMATIC_TESTS_EXCEL_REPORT = com.calnolio.sarah.shared.workspace.NodeIDs.AUTOMATIC_TESTS_EXCEL_REPORT;

    public static final NodeID DIRECTORY_STRUCTURE_TASKABLE_FOLDER = com.calnolio.sarah.shared.workspace.NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER;

    /**
     * 51 is the highest local number in use here.
     */
    public static final NodeID ASSISTANT_REPORT = NodeID.valueOf(SUMMA_NAMESPACE, 51);

}
