/*
 * Validates an ID number by its length, its digits and its check character. A null value or a
 * wrong length fails at once.
 */
package com.syvovio.mall.util;

/**
 * 18 位居民身份证号码的校验：前 17 位为数字，第 18 位是按加权和算出的校验码（0-9 或 X）。
 */
public class IdCardUtils {
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

	public static boolean isValid(String idCard) {
		if (idCard == null || idCard.length() != 18) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			char c = idCard.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			sum += (c - '0') * WEIGHTS[i];
		}
		// sum % 11 indexes the check table: remainder 0 expects '1' and remainder 2 expects 'X'. A
		// lowercase x also passes because of toUpperCase.
		return Character.toUpperCase(idCard.charAt(17)) == CHECK_CODES[sum % 11];
	}
}
