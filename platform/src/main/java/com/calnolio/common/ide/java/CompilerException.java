package com.calnolio.common.ide.java;

public class CompilerException {
}
