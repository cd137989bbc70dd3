package com.example.startermod.villager.math;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ResponseCurveTest {

    @Test
    void clampsIntoUnitRange() {
        assertEquals(0f, ResponseCurve.clamp01(-0.2f));
        assertEquals(0.4f, ResponseCurve.clamp01(0.4f));
        assertEquals(1f, ResponseCurve.clamp01(1.7f));
    }
}
