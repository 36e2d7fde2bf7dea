package se.garvabex.celebrate.object;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalendarHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void everySavedEventGetsANewIdAcrossSavesAndAfterReopening() throws Exception {
		String path = new File(folder.getRoot(), "calendar").getPath();
		CalendarHandler handler = new CalendarHandler();
		handler.setCalendarPath(path);
		handler.saveToCalendar(new Celebratee("Anna", "Birthday", "2010-03-07"));
		handler.saveToCalendar(new Celebratee("Bo", "Anniversary", "2005-11-30"));

		// As a new start of the program: the counter in memory begins at 0 again.
		Celebratee.setIdCount(0);
		CalendarHandler reopened = new CalendarHandler();
		reopened.setCalendarPath(path);
		reopened.saveToCalendar(new Celebratee("Cid", "Birthday", "2001-01-31"));

		Set<Integer> ids = new HashSet<Integer>();
		for (Celebratee cel : reopened.getCalendar()) {
			ids.add(cel.getId());
			assertEquals(cel.getWho(), reopened.getFromCalendar(cel.getId()).getWho());
		}
		assertEquals(3, ids.size());
	}
}
