/*
 * Model class returned by SerialLetterDPSection; adds nothing to DefaultDPSectionModel.
 */
package com.calnolio.adam.client.sections.serialletter;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

public final class SerialLetterDPSectionModel extends DefaultDPSectionModel {
}
