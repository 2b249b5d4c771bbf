package com.calnolio.lisa.io.temporary;

public class DefaultTempDirManager {
}
