package com.calnolio.document.attribute;

public class FileExtensionFilter {
}
