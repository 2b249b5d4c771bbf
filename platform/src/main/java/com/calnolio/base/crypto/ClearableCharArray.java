package com.calnolio.base.crypto;

public class ClearableCharArray {
}
