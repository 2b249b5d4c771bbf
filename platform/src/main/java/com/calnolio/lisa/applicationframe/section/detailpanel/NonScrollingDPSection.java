package com.calnolio.lisa.applicationframe.section.detailpanel;

/**
 * A section that is laid out in the room the detail panel gives it, instead of being scrolled as
 * a whole; its parts scroll on their own.
 */
public abstract class NonScrollingDPSection extends DPSection {

	protected NonScrollingDPSection() {
	}
}
