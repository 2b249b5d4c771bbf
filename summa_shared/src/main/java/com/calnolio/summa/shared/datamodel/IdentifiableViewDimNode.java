/*
 * Dimension node wrapping an identifiable view; strip supplies the reduced copy DimObjects
 * serializes.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

public interface IdentifiableViewDimNode extends DimNode {

    IdentifiableViewDimNode strip();

    IdentifiableView getIdentifiableView();
}
