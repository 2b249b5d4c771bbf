package com.calnolio.lisa.io;

public class ZippedOutputStream {
}
