package com.calnolio.base.scotty.underthehood;

public class ValueReader {
}
