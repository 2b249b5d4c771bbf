package com.calnolio.sarah.database.misc;

public class PersistentOTPEncryptedString {
}
