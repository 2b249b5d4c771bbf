package com.calnolio.common.ide.translation;

public class IDETranslationUtil {
}
