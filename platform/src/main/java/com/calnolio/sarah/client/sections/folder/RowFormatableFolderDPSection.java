package com.calnolio.sarah.client.sections.folder;

public abstract class RowFormatableFolderDPSection<T> {
}
