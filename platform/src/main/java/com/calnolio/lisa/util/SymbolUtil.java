package com.calnolio.lisa.util;

public class SymbolUtil {
}
