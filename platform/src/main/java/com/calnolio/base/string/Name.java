package com.calnolio.base.string;

public enum Name {
}
