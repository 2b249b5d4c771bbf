package com.calnolio.base.scotty.underthehood;

public enum Types {
}
