package com.calnolio.sarah.database.model.delayedexecution;

public interface DelayedExecutionConfigurationService {
}
