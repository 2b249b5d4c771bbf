package com.calnolio.fi_api.common;

public enum MasterCapableRef {
}
