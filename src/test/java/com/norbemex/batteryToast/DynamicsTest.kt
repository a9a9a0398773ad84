/*
 * Checks the Dynamics spring in two ways. Stepped every 16 ms from 0 toward 10, it must come to
 * rest at 10 within 0.01. One update after a 200 ms gap must land exactly where a 50 ms update
 * does.
 */
package com.norbemex.batteryToast

import com.norbemex.batteryToast.custom.Dynamics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DynamicsTest {
    @Test
    fun springSettlesOnTheTarget() {
        val dynamics = Dynamics(100f, 0.5f)
        dynamics.setPosition(0f, 0)
        dynamics.setTargetPosition(10f, 0)
        assertFalse(dynamics.isAtRest)
        var time = 0L
        // The 60000 ms cap ends the loop if the spring never rests, so the test fails on its
        // assertion instead of hanging.
        while (!dynamics.isAtRest && time < 60000) {
            time += 16
            dynamics.update(time)
        }
        assertTrue(dynamics.isAtRest)
        assertEquals(10f, dynamics.position, 0.01f)
    }

    @Test
    fun longPausesAdvanceOnlyFiftyMilliseconds() {
        val paused = Dynamics(100f, 0.5f).apply { setTargetPosition(10f, 0) }
        val stepped = Dynamics(100f, 0.5f).apply { setTargetPosition(10f, 0) }
        paused.update(200)
        stepped.update(50)
        assertEquals(stepped.position, paused.position, 0f)
        assertEquals(50f, stepped.velocity, 0.001f)
    }
}
