package com.calnolio.lisa.security;

public enum Password {
	NIL, TYPE
}
