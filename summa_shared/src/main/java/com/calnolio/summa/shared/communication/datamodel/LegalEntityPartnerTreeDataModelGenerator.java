/*
 * Declares a DataModelGenerator typed to LegalEntityPartnerDataModel, adding no members of its own
 * and marked with the @Generator annotation.
 */
package com.calnolio.summa.shared.communication.datamodel;

import com.calnolio.sarah.shared.communication.framework.annotation.Generator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.partner.LegalEntityPartnerDataModel;

@Generator(980)
public interface LegalEntityPartnerTreeDataModelGenerator
        extends
            DataModelGenerator<LegalEntityPartnerDataModel> {

}
