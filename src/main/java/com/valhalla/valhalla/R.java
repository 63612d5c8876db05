package com.valhalla.valhalla;

public final class R {
    private R() {}
}
