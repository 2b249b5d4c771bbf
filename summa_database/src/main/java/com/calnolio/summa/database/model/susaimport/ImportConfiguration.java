/*
 * Contract for import configurations that live in folders: each one is identifiable, is a folder
 * element, reports its configuration type and can be checked against a license.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.license.License;
import com.calnolio.summa.shared.SummaKeys;

public interface ImportConfiguration extends Identifiable, FolderElement {
    SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType getImportConfigurationType();
    void checkLicenced(License l);
}
