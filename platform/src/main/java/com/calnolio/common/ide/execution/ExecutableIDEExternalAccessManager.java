package com.calnolio.common.ide.execution;

public class ExecutableIDEExternalAccessManager {
}
