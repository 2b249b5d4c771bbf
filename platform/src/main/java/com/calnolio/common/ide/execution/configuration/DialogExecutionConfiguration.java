package com.calnolio.common.ide.execution.configuration;

public class DialogExecutionConfiguration {
}
