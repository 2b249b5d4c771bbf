package com.calnolio.file;

public enum ShallOverwriteFileCallback {
}
