/*
 * Supplies the property map that becomes a form's view-context data.
 */
package com.calnolio.summa.shared.container.businessevent.formbe;

import java.io.Serializable;
import java.util.Map;

public interface FormContext extends Serializable {

	public Map<String, Object> getPropertiesMap();

}
