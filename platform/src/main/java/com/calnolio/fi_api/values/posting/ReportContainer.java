package com.calnolio.fi_api.values.posting;

public class ReportContainer {
}
