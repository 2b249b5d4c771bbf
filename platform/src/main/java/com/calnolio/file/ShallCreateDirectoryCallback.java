package com.calnolio.file;

public enum ShallCreateDirectoryCallback {
}
