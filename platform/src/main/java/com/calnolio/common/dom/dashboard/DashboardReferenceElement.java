package com.calnolio.common.dom.dashboard;

public class DashboardReferenceElement {
}
