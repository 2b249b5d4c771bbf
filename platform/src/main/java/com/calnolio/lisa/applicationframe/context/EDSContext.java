package com.calnolio.lisa.applicationframe.context;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;

/**
 * The context of an explorer-and-detail section: the explorer context plus the section itself.
 */
public interface EDSContext extends ExplorerContext {

	DefaultExplorerDetailSection getDefaultExplorerDetailSection();

	/** Whether the detail panel of the section is being edited. */
	boolean isEditing();
}
