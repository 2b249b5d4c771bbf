package com.calnolio.sarah.client.locale;

public class LocaleUtil {
}
