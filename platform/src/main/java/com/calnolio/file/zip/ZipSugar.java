package com.calnolio.file.zip;

public class ZipSugar {
}
