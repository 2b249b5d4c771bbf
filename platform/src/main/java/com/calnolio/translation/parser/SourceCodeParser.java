package com.calnolio.translation.parser;

public class SourceCodeParser {
}
