package com.dorratec.rnchimeera;

public final class R {
    private R() {}
}
