package com.calnolio.permission;

public class DatabaseSecurityManager {
}
