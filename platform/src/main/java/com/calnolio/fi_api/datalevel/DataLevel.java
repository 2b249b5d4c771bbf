package com.calnolio.fi_api.datalevel;

public interface DataLevel {
}
