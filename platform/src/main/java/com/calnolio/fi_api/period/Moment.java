package com.calnolio.fi_api.period;

public class Moment {
}
