package com.calnolio.common.ide.external;

public interface IDEExternalAccessManager {
}
