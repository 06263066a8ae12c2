/*
 * Checks the ID validation run before a ticket owner is saved: the last character must match the
 * check value computed from the first seventeen digits, a lowercase x passes like X, and null, a
 * 17-character input or a letter before the end fail.
 */
package com.syvovio.mall.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 购票人身份证号的校验（EditTicketOwnerActivity 保存前调用）。
 */
public class IdCardUtilsTest {

	@Test
	public void checkDigitFollowsTheWeightedSum() {
		assertTrue(IdCardUtils.isValid("11010519491231002X"));
		assertTrue(IdCardUtils.isValid("11010519491231002x"));
		assertTrue(IdCardUtils.isValid("440304199001011233"));
		// Same seventeen digits as the passing line above, so only the check character differs and
		// that alone must fail.
		assertFalse(IdCardUtils.isValid("440304199001011234"));
		assertFalse(IdCardUtils.isValid("110105194912310021"));
	}

	@Test
	public void refusesWrongLengthOrLetters() {
		assertFalse(IdCardUtils.isValid(null));
		assertFalse(IdCardUtils.isValid("44030419900101123"));
		assertFalse(IdCardUtils.isValid("4403041990010112X3"));
	}
}
