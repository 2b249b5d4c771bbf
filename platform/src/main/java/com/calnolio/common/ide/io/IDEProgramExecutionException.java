package com.calnolio.common.ide.io;

public class IDEProgramExecutionException {
}
