package com.calnolio.base.time;

public class LocalDate {
}
