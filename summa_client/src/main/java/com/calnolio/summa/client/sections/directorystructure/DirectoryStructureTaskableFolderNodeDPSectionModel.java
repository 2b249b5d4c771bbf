package com.calnolio.summa.client.sections.directorystructure;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

/**
 * Data-Model zu {@link DirectoryStructureTaskableFolderNodeDPSection}
 */
public final class DirectoryStructureTaskableFolderNodeDPSectionModel extends DefaultDPSectionModel {
}
