package com.calnolio.document.locale;

public class LanguageTag {
}
