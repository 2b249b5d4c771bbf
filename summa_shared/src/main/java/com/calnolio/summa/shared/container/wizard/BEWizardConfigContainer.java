/*
 * Data container contract naming the client wizard class to open for its configuration.
 */
package com.calnolio.summa.shared.container.wizard;

import com.calnolio.sarah.shared.datamodel.DataContainer;

public interface BEWizardConfigContainer extends DataContainer {

    String getBEWizardJavaClassName();

}
