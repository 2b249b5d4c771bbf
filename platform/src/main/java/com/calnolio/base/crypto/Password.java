package com.calnolio.base.crypto;

public class Password {
}
