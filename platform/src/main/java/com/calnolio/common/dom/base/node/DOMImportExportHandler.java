package com.calnolio.common.dom.base.node;

/**
 * Reads or writes a script file; nodes built from the file get it passed along with their element.
 */
public interface DOMImportExportHandler
{
}
