package com.calnolio.adam.client.sections.license;

import com.calnolio.sarah.client.tree.FileNode2DPSectionModel;

/**
 * The section model of {@link LicensableDOMFileNodeDPSection}.
 *
 */
public class LicensableDOMFileNodeDPSectionModel extends FileNode2DPSectionModel {
}
