package com.calnolio.common.dom.dashboard.elements;

public class DashboardComponentElement {
}
