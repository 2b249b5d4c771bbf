package com.calnolio.sarah.shared.container.excel;

public class EdgarEncodingUtil {
}
