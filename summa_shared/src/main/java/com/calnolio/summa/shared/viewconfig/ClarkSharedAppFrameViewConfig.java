/*
 * Declares one shared string key, digitAndPeriodViewConfig, for the digit and period view config.
 */
package com.calnolio.summa.shared.viewconfig;

public interface ClarkSharedAppFrameViewConfig {
	String						DIGIT_AND_PERIOD_VIEW_CONFIG					= "digitAndPeriodViewConfig";

}
