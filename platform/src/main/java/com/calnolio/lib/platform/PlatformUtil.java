package com.calnolio.lib.platform;

public class PlatformUtil {
}
