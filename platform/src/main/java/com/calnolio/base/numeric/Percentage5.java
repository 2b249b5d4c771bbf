package com.calnolio.base.numeric;

public class Percentage5 {
}
