package com.calnolio.platform_api.permission;

public class Permission {
}
