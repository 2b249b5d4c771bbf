package com.calnolio.sarah.database.model.export;

public abstract class AbstractExportConfig {
}
