/*
 * Names the newsletter section's model type, adding nothing to DefaultDPSectionModel.
 */
package com.calnolio.adam.client.sections.newsletter;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

public final class NewsletterDPSectionModel extends DefaultDPSectionModel {}
