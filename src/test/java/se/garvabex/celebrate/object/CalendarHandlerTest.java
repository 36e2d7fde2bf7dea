/*
 * Checks the calendar store that CalendarHandler keeps in a file: ids stay distinct after the
 * in-memory id counter restarts, names outside ASCII survive a save, and an edit rewrites an event
 * whose image URL was cut from the file. Each test points a handler at a file in a fresh temporary
 * folder, saves Celebratee objects, then reads them back through the handler or as raw XML text.
 */
package se.garvabex.celebrate.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalendarHandlerTest {

	/**
	 * Gives each test its own empty directory, removed afterwards, so no calendar file carries
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void everySavedEventGetsANewIdAcrossSavesAndAfterReopening() throws Exception {
		// Both handlers below get this same path, so the second one works on what the first saved.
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

		// A set keeps each id once, so a size of 3 for three saved events means the reset counter
		// did not hand Cid an id already held by Anna or Bo.
		Set<Integer> ids = new HashSet<Integer>();
		for (Celebratee cel : reopened.getCalendar()) {
			ids.add(cel.getId());
			// Each id must also look up its own event, so an id shared by two events fails here as
			// well.
			assertEquals(cel.getWho(), reopened.getFromCalendar(cel.getId()).getWho());
		}
		assertEquals(3, ids.size());
	}

	@Test
	public void namesOutsideAsciiAreKept() throws Exception {
		CalendarHandler handler = new CalendarHandler();
		handler.setCalendarPath(new File(folder.getRoot(), "calendar").getPath());
		handler.saveToCalendar(new Celebratee("\u00c5sa \u00d6berg", "Birthday", "1990-05-10"));
		assertEquals("\u00c5sa \u00d6berg", handler.getCalendar().get(0).getWho());
	}

	@Test
	public void editingAnImageStoredWithoutItsUrlKeepsOneImageAndSavesTheUrl() throws Exception {
		File png = folder.newFile("image.png");
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		Path file = folder.getRoot().toPath().resolve("calendar.xml");
		CalendarHandler handler = new CalendarHandler();
		handler.setCalendarPath(file.toString());
		Celebratee anna = new Celebratee("Anna", "Birthday", "2010-03-07");
		anna.setImage(png.getPath(), null);
		handler.saveToCalendar(anna);
		// Removes every imageUrl element from the saved text with a regex, so the stored event
		// keeps its image but has no URL.
		Files.writeString(file, Files.readString(file).replaceAll("<imageUrl>.*</imageUrl>", ""));

		Celebratee edited = new Celebratee("Anna", "Birthday", "2010-03-07");
		edited.setImage(png.getPath(), null);
		handler.editInCalendar(handler.getFromCalendar(anna.getId()), edited);
		String xml = Files.readString(file);
		// Splitting on "<image>" gives one more piece than there are image elements, so 1 means
		// the edit replaced the image instead of adding a second.
		assertEquals(1, xml.split("<image>").length - 1);
		assertTrue(xml.contains("<imageUrl>" + png.getPath() + "</imageUrl>"));
	}
}
