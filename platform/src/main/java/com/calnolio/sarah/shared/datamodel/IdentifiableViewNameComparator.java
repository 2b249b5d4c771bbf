package com.calnolio.sarah.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.Comparator;

import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Orders views by their names as displayed (in the order of the display locale); views without a name come first.
 */
public class IdentifiableViewNameComparator implements Comparator<IdentifiableView> {

	@Override
	public int compare(IdentifiableView a, IdentifiableView b) {
		if (a == b) {
			return 0;
		}
		if (a == null || b == null) {
			return a == null ? -1 : 1;
		}
		return DisplayDataFormatContextManager.compare(a.getNameData(), b.getNameData());
	}
}
