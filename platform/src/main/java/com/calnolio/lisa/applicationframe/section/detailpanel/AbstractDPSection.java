package com.calnolio.lisa.applicationframe.section.detailpanel;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Base of detail panel sections that show a tool tip for their title.
 */
public abstract class AbstractDPSection extends DPSection {

	/** The tool tip of the section's title; NIL for none. */
	@NotNull
	public Data getTooltip() {
		return Text.NIL;
	}
}
