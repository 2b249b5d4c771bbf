package com.calnolio.sarah.server.model.export;

public abstract class ExportBuilder {
}
