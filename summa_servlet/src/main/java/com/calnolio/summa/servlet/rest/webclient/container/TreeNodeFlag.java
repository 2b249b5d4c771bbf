package com.calnolio.summa.servlet.rest.webclient.container;

/**
 * Markers set on a TreeNode through addFlag and read by hasFlag.
 */
public enum TreeNodeFlag {

    /** This flag lets the UI know which part of the tree is referenced into the actual financial document. */
    reference,
}
