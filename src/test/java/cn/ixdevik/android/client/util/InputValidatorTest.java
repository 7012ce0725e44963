/*
 * Checks InputValidator's static predicates under Robolectric, giving each one input it accepts
 * and at least one it refuses.
 */
package cn.ixdevik.android.client.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

	@Test
	public void signInTakesAnEmailOrANumberAndAPassword() {
		assertTrue(InputValidator.isNumber("10086"));
		assertFalse(InputValidator.isNumber("10086a"));
		// The empty string must fail isNumber, even though it holds no non-digit character.
		assertFalse(InputValidator.isNumber(""));
		assertTrue(InputValidator.isEmail("me@example.com"));
		assertFalse(InputValidator.isEmail("me@"));
		assertTrue(InputValidator.isString("secret"));
		assertFalse(InputValidator.isString(""));
	}

	@Test
	public void fileNamesRefuseEmptinessAndPathCharacters() {
		assertTrue(InputValidator.isFileName("My notes (2).txt"));
		assertFalse(InputValidator.isFileName(""));
		assertFalse(InputValidator.isFileName("a/b"));
		assertFalse(InputValidator.isFileName("a\\b"));
	}
}
