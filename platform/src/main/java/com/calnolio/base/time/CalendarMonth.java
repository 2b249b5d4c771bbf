package com.calnolio.base.time;

public class CalendarMonth {
}
