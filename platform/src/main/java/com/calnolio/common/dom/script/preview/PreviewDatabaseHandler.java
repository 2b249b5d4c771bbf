package com.calnolio.common.dom.script.preview;

public interface PreviewDatabaseHandler {
}
