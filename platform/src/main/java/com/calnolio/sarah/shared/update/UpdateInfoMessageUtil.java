package com.calnolio.sarah.shared.update;

public class UpdateInfoMessageUtil {
}
