/*
 * Fixes TimeFormat output: 65000 ms gives 1:05, and 3725000 ms, over an hour, gives 1:02:05.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsAsThePlayerShowsTime() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("1:02:05", TimeFormat.format(3725000));
    }
}
