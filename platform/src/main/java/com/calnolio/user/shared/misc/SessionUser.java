package com.calnolio.user.shared.misc;

public class SessionUser implements java.io.Serializable {
}
