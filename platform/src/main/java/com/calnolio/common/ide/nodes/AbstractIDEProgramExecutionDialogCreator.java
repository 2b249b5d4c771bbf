package com.calnolio.common.ide.nodes;

public abstract class AbstractIDEProgramExecutionDialogCreator {
}
