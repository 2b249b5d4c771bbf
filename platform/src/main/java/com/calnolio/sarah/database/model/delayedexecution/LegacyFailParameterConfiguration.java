package com.calnolio.sarah.database.model.delayedexecution;

public class LegacyFailParameterConfiguration {
}
