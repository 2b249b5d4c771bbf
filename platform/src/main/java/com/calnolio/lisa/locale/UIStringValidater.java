package com.calnolio.lisa.locale;

public class UIStringValidater {
}
