package com.calnolio.common.ide.io;

public interface IDEProgram {
}
