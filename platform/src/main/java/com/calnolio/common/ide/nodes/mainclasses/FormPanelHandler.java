package com.calnolio.common.ide.nodes.mainclasses;

/**
 * Where the form panels of a running program are shown.
 */
public enum FormPanelHandler {
	/** nowhere: the program runs without user interface */
	HEAD_LESS
}
