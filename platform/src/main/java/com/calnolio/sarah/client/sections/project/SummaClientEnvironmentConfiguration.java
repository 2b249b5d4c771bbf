package com.calnolio.sarah.client.sections.project;

import com.calnolio.common.ide.external.EnvironmentConfiguration;

/**
 * The environment of IDE programs run in the client.
 */
public class SummaClientEnvironmentConfiguration implements EnvironmentConfiguration {
}
