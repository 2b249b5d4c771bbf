package com.calnolio.sarah.client.period;

public class DeviantYearViewModel {
}
