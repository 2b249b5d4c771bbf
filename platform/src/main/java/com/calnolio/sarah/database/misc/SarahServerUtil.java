package com.calnolio.sarah.database.misc;

public class SarahServerUtil {
}
