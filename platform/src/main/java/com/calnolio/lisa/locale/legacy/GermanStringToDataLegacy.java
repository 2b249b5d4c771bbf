package com.calnolio.lisa.locale.legacy;

public class GermanStringToDataLegacy {
}
