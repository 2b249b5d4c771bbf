package com.calnolio.base.scotty;

public class SafeMaterializer<T> {
}
