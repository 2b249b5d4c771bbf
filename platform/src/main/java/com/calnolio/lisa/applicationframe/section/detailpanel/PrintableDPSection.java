package com.calnolio.lisa.applicationframe.section.detailpanel;

import com.calnolio.lisa.util.print.PrintableComponent;

/**
 * A detail panel section that can be printed.
 */
public interface PrintableDPSection extends PrintableComponent {
}
