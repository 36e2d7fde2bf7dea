/*
 * Checks how Celebratee refuses bad dates and derives the next occurrence and the days left from
 * the date it is given. Every expected value is computed from LocalDate.now(), so the tests hold
 * on whatever day they run.
 */
package se.garvabex.celebrate.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;

public class CelebrateeTest {

	@Test
	public void refusesDatesThatDoNotExistOrLieAhead() {
		// February 30 does not exist and tomorrow lies ahead; each must make the constructor throw
		// DateInvalidException.
		assertThrows(DateInvalidException.class, () -> new Celebratee("Anna", "Birthday", "2011-02-30"));
		assertThrows(DateInvalidException.class, () -> new Celebratee("Anna", "Birthday", LocalDate.now().plusDays(1).toString()));
	}

	@Test
	public void whenIsTheNextOccurrenceZeroPadded() throws DateInvalidException {
		LocalDate today = LocalDate.now();
		// A date 20 years ago today has its next occurrence today, not a year later.
		assertEquals(today.toString(), new Celebratee("Anna", "Birthday", today.minusYears(20).toString()).getWhen());
		LocalDate yesterday = today.minusDays(1);
		// Yesterday's date has passed this year, so its next occurrence is one year on.
		assertEquals(yesterday.plusYears(1).toString(), new Celebratee("Anna", "Birthday", yesterday.minusYears(20).toString()).getWhen());
		// substring(4) drops the four-digit year and keeps "-MM-DD", so these lines check that a
		// one-digit month or day gets a leading zero, as March 7 giving -03-07.
		assertEquals("-03-07", new Celebratee("Anna", "Birthday", "2000-03-07").getWhen().substring(4));
		assertEquals("-03-17", new Celebratee("Anna", "Birthday", "2000-03-17").getWhen().substring(4));
		assertEquals("-11-05", new Celebratee("Anna", "Birthday", "2000-11-05").getWhen().substring(4));
	}

	@Test
	public void daysLeftCountsCalendarDaysToTheNextDate() throws DateInvalidException {
		LocalDate today = LocalDate.now();
		// Tries every date from today up to, but not including, the same day next year, so every
		// distance from 0 to 364 or 365 days is checked.
		for (LocalDate next = today; next.isBefore(today.plusYears(1)); next = next.plusDays(1)) {
			LocalDate fromWhen = next.withYear(2000);
			if (fromWhen.getDayOfMonth() != next.getDayOfMonth()) {
				continue; // the 29th of February, which 2000 has but this year may not
			}
			// The message is the date, so a failure names the day whose count was wrong.
			assertEquals(next.toString(), ChronoUnit.DAYS.between(today, next), new Celebratee("Anna", "Birthday", fromWhen.toString()).getDaysLeft());
		}
	}
}
