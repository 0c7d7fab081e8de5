package de.briberix.android.worktime.base;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** A span between two dates, where the end may lie before the start. */
public class TimeSpanTest {

	@Test
	public void negativeSpanReadsTheFieldsOfItsLength() {
		Date start = new Date(10 * 3600000L);
		TimeSpan span = new TimeSpan(start, new Date(start.getTime() - 65 * 60000L), true);
		assertEquals(-65 * 60000L, span.getTotalMilliseconds());
		assertEquals(1, span.getHours());
		assertEquals(5, span.getMinutes());
		assertEquals(0, span.getYear());
	}
}
