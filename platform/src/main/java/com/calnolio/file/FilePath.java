package com.calnolio.file;

public class FilePath {
}
