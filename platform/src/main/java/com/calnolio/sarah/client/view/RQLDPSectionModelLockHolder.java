package com.calnolio.sarah.client.view;

public interface RQLDPSectionModelLockHolder {
}
