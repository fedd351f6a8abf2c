/*
 * Checks the German and American date patterns and the currency format of the default locale.
 */
package com.torvetix.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class FormatsTest {

	@Test
	public void dateFormats() {
		// Month 11 is December, since GregorianCalendar counts months from 0.
		Date date = new GregorianCalendar(2008, 11, 24).getTime();
		assertEquals("24.12.2008", Formats.getGermanDateFormat().format(date));
		assertEquals("08-12-24", Formats.getAmericanDateFormat().format(date));
	}

	@Test
	public void defaultCurrencyFormat() {
		// Restored in finally so later tests keep the original default locale.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			assertEquals("$1,234.50", Formats.getDefaultCurrencyFormat().format(1234.5));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
