package com.calnolio.lisa.io.temporary;

public class TempFile {
}
