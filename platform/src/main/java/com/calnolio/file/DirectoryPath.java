package com.calnolio.file;

public class DirectoryPath {
}
