/*
 * Declares a raw DataModelGenerator without a type argument, so its model type is unchecked at
 * compile time.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;

@Generator(990)
public interface InstanceDocumentCollectionDelegatingDataModelGenerator extends DataModelGenerator {}
