package com.calnolio.common.ide.widgets.listeditormodel;

public abstract class ColumnBasedPanelListEditorModel<T> {
}
