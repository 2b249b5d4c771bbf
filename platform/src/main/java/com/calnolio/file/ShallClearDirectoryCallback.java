package com.calnolio.file;

public enum ShallClearDirectoryCallback {
}
