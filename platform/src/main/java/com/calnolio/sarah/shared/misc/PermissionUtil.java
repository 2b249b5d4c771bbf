package com.calnolio.sarah.shared.misc;

public class PermissionUtil {
}
