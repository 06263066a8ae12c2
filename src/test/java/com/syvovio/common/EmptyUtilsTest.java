/*
 * Checks that isEmptyString counts blank text and a lowercase "null" with spaces around it as
 * empty, but not an uppercase "NULL".
 */
package com.syvovio.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmptyUtilsTest {

    @Test
    public void nullTextCountsAsEmpty() {
        assertTrue(EmptyUtils.isEmptyString(" null "));
        assertTrue(EmptyUtils.isEmptyString("  "));
        assertFalse(EmptyUtils.isEmptyString("NULL"));
    }
}
