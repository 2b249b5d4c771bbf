package com.calnolio.translation.parser;

public interface SourceCodeParserController {
}
