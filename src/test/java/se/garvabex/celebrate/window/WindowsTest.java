/*
 * Drives the program's Swing windows through whole user tasks: starting and picking a calendar
 * file, adding, editing, viewing, deleting and celebrating events, and exiting. Each test stores
 * events with CalendarHandler, starts the program through StartWindow.main, then finds components
 * by walking every showing window and changes them on the event thread. The selected event is
 * reset through a static CalendarHandler method before and after each test, and all windows are
 * disposed afterwards, so no state passes from one test to the next.
 */
package se.garvabex.celebrate.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import se.garvabex.celebrate.graphic.Fireworks;
import se.garvabex.celebrate.object.CalendarHandler;
import se.garvabex.celebrate.object.Celebratee;

/**
 * Runs the jobs through the program's windows, as a user would; needs a display (Xvfb).
 */
public class WindowsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The calendar.xml written by the latest startWith; tests read or delete it to check what the
	 * program stored.
	 */
	private File calendar;

	@Before
	public void freshStart() {
		// setCurrentCelebratee is static, so a selection left by an earlier test in the same JVM
		// would otherwise let a later one act without selecting.
		CalendarHandler.setCurrentCelebratee(null);
	}

	@After
	public void closeWindows() throws Exception {
		CalendarHandler.setCurrentCelebratee(null);
		// Disposing every window stops find in the next test from picking a component out of this
		// test's windows.
		onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
	}

	@Test
	public void startListsTheStoredEventsWithTheIdHidden() throws Exception {
		Celebratee withImage = new Celebratee("Bo", "Anniversary", "2005-11-30");
		withImage.setImage(png().getPath(), null);
		Celebratee anna = new Celebratee("Anna", "Birthday", "2010-03-07");
		JTable table = startWith(anna, withImage);
		TableModel model = table.getModel();
		assertEquals(2, model.getRowCount());
		// The table shows four columns while the model has a fifth, index 4, holding the id; the
		// test reads that hidden value below.
		assertEquals(4, table.getColumnCount());
		// Model columns 1 to 3 hold who, why and the next date, in the order events were saved, so
		// Anna is row 0.
		assertEquals(Arrays.asList("Anna", "Birthday", anna.getWhen()),
				Arrays.asList(model.getValueAt(0, 1), model.getValueAt(0, 2), model.getValueAt(0, 3)));
		// The hidden id in row 1 must lead a fresh handler to Bo.
		assertEquals("Bo", new CalendarHandler().getFromCalendar((int) model.getValueAt(1, 4)).getWho());
		// The 100-pixel-wide PNG is shown 200 pixels wide in the list.
		assertEquals(200, ((ImageIcon) model.getValueAt(1, 0)).getIconWidth());
	}

	@Test
	public void addStoresTheEventWithItsImageAndRefreshesTheList() throws Exception {
		JTable table = startWith();
		File png = png();
		AddEventWindow add = open("Add", AddEventWindow.class);
		fill(add, "Anna", "Birthday", "1985", "03", "07");
		browse(add, png);
		// The add window's preview is the first label that carries an icon, and it shows the image
		// 150 pixels wide.
		assertEquals(150, ((ImageIcon) all(add, JLabel.class).stream().filter(l -> l.getIcon() != null).findFirst().get().getIcon()).getIconWidth());
		// Saves with a real mouse click through click rather than doClick, so the window gets the
		// focus events a user's click would cause.
		click(button(add, "Save"));

		// Polls up to ten seconds for the list to show the new row.
		waitFor(() -> table.getModel().getRowCount() == 1);
		Celebratee saved = new CalendarHandler().getCalendar().get(0);
		// The year, month and day from the spinners come back joined as one ISO date, and the
		// image path is stored as it was picked.
		assertEquals(Arrays.asList("Anna", "Birthday", "1985-03-07", png.getPath()),
				Arrays.asList(saved.getWho(), saved.getWhy(), saved.getFromWhen(), saved.getImageURL()));
		assertEquals(200, saved.getImage().getIconWidth());
	}

	@Test
	public void addRefusesABlankWhoAnInvalidDateAndACalendarItCannotRead() throws Exception {
		startWith();
		AddEventWindow add = open("Add", AddEventWindow.class);
		// invokeLater, because the click opens a modal message box and would not return while it
		// shows; answer then presses OK and returns the box's text.
		SwingUtilities.invokeLater(button(add, "Save")::doClick);
		assertEquals("No fields can be left blank except the image", answer(JOptionPane.OK_OPTION));
		// February 30 of 2011 gets past the blank check but fails date validation.
		fill(add, "Anna", "Anniversary", "2011", "02", "30");
		SwingUtilities.invokeLater(button(add, "Save")::doClick);
		assertEquals("The date is invalid", answer(JOptionPane.OK_OPTION));
		fill(add, "Anna", "Anniversary", "2011", "02", "28");
		// With the chosen file deleted, an otherwise valid save must show the save error.
		assertTrue(calendar.delete());
		SwingUtilities.invokeLater(button(add, "Save")::doClick);
		assertEquals("An error occured while trying to save the event", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void editRewritesTheEventInPlaceAndKeepsANewImagesPath() throws Exception {
		JTable table = startWith(new Celebratee("Anna", "Birthday", "1985-03-07"));
		File png = png();
		select(table);
		AddEventWindow edit = open("Edit", AddEventWindow.class);
		// Text field 0 is the who field.
		onEdt(() -> all(edit, JTextField.class).get(0).setText("Anna B"));
		browse(edit, png);
		click(button(edit, "Save"));
		// Waits until row 0 shows the new name, proving the edit replaced the event instead of
		// adding a row.
		waitFor(() -> "Anna B".equals(table.getModel().getValueAt(0, 1)));

		select(table);
		AddEventWindow again = open("Edit", AddEventWindow.class);
		// Text field 5 of the reopened edit window must hold the image path the first edit saved.
		assertEquals(png.getPath(), all(again, JTextField.class).get(5).getText());
		// Pressed with doClick on the event thread, so the file is read only after that click has
		// been handled.
		onEdt(button(again, "Save")::doClick);
		String xml = Files.readString(calendar.toPath());
		// One who and one image element mean the two edits rewrote the single event rather than
		// appending copies.
		assertEquals(1, xml.split("<who>").length - 1);
		assertEquals(1, xml.split("<image>").length - 1);
		assertTrue(xml.contains("<imageUrl>" + png.getPath() + "</imageUrl>"));
	}

	@Test
	public void viewShowsTheNextDateAndTheDaysLeft() throws Exception {
		Celebratee anna = new Celebratee("Anna", "Birthday", "2010-03-07");
		select(startWith(anna));
		ViewEventWindow view = open("View", ViewEventWindow.class);
		List<String> texts = new ArrayList<String>();
		all(view, JLabel.class).forEach(l -> texts.add(l.getText()));
		// Days left is computed here as calendar days from today to the event's next date, and the
		// view must show the same number in its sentence.
		long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(anna.getWhen()));
		assertTrue(texts.toString(), texts.contains("on " + anna.getWhen()));
		assertTrue(texts.toString(), texts.contains("and it's only " + daysLeft + " days left. Yay!"));
	}

	@Test
	public void deleteRemovesTheSelectedEventAndTheSelection() throws Exception {
		JTable table = startWith(new Celebratee("Anna", "Birthday", "2010-03-07"), new Celebratee("Bo", "Anniversary", "2005-11-30"));
		select(table);
		onEdt(button(frame(table), "Delete")::doClick);
		assertEquals(1, table.getModel().getRowCount());
		assertEquals("Bo", new CalendarHandler().getCalendar().get(0).getWho());
		SwingUtilities.invokeLater(button(frame(table), "View")::doClick);
		// After a delete the selection is gone, so View must ask for one.
		assertEquals("You must select an Event first", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void deleteAllEmptiesTheCalendarAndTheSelection() throws Exception {
		JTable table = startWith(new Celebratee("Anna", "Birthday", "2010-03-07"), new Celebratee("Bo", "Anniversary", "2005-11-30"));
		select(table);
		onEdt(button(frame(table), "Delete All")::doClick);
		assertEquals(0, table.getModel().getRowCount());
		assertTrue(new CalendarHandler().getCalendar().isEmpty());
		SwingUtilities.invokeLater(button(frame(table), "Edit")::doClick);
		assertEquals("You must select an Event", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void actionsOnTheSelectionAskForOneFirst() throws Exception {
		JFrame frame = frame(startWith(new Celebratee("Anna", "Birthday", "2010-03-07")));
		// Pairs each button with the message it must show; the wording differs, some with "first"
		// and some without.
		String[][] actions = {{"View", "You must select an Event first"}, {"Edit", "You must select an Event"},
				{"Delete", "You must select an Event"}, {"Celebrate Today", "You must select an Event first"}};
		for (String[] action : actions) {
			SwingUtilities.invokeLater(button(frame, action[0])::doClick);
			assertEquals(action[1], answer(JOptionPane.OK_OPTION));
		}
	}

	@Test
	public void celebrateTodayShowsTheSitesFirstLineBesideFireworks() throws Exception {
		// Records every request URI the local site receives, to check the query the program
		// builds.
		List<String> asked = new ArrayList<String>();
		// Port 0 lets the system pick a free port on the loopback interface.
		HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			// The reply has characters that mean something in HTML and two lines, to check that
			// only the first line shows and that it is escaped.
			byte[] body = "Anna's <b>17th</b> birthday & more\nsecond line\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		// Makes this JVM send plain http requests through the local server as its proxy, so a
		// request for the public host reaches it with the full URL in the request line, which is
		// what asked records.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
		try {
			select(startWith(new Celebratee("Anna", "Birthday", "2010-03-07")));
			CelebrateTodayWindow today = open("Celebrate Today", CelebrateTodayWindow.class);
			// Label 2 of the window is the one the site's answer is written into.
			JLabel reply = all(today, JLabel.class).get(2);
			waitFor(() -> !reply.getText().isEmpty());
			// The first line has <, > and & turned into entities and sits in an HTML paragraph 120
			// pixels wide, so it wraps inside the label.
			assertEquals("<html><p style=\"width:120px\">Anna's &lt;b&gt;17th&lt;/b&gt; birthday &amp; more</p></html>", reply.getText());
			// The query comes from the event: why lower-cased as t, a two-digit month and day, the
			// four-digit year and format=text, so 2010-03-07 gives m=03, d=07, y=2010.
			assertEquals(Arrays.asList("http://anniversarator.com/?t=birthday&m=03&d=07&y=2010&format=text"), asked);

			Fireworks fireworks = all(today, Fireworks.class).get(0);
			onEdt(button(today, "Fireworks!")::doClick);
			// Gives the animation time to start before its state is checked.
			Thread.sleep(300);
			// Running must show both in the component's flag and in a live thread executing
			// Fireworks.run.
			assertTrue(fireworks.isRunning() && fireworksThreadAlive());
			long pressed = System.nanoTime();
			onEdt(button(today, "Fireworks!")::doClick);
			// A second press must return within half a second, and by then the animation and its
			// thread must have stopped.
			assertTrue(System.nanoTime() - pressed < 500_000_000L);
			assertFalse(fireworks.isRunning() || fireworksThreadAlive());
		} finally {
			// Clearing the host alone turns the proxy off for the rest of the run.
			System.clearProperty("http.proxyHost");
			site.stop(0);
		}
	}

	@Test
	public void noAtTheStartAndExitEndTheProgram() throws Exception {
		// Runs this class's main in a JVM of its own, with the test's class path, so the program's
		// exit ends only that JVM; each run must finish within 30 seconds with code 0.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		String classPath = System.getProperty("java.class.path");
		// One run with no arguments and one with a file name, which main takes as the calendar to
		// open.
		for (String[] args : new String[][] {{}, {new File(folder.getRoot(), "calendar").getPath()}}) {
			List<String> command = new ArrayList<String>(Arrays.asList(java, "-cp", classPath, WindowsTest.class.getName()));
			command.addAll(Arrays.asList(args));
			Process program = new ProcessBuilder(command).inheritIO().start();
			assertTrue(program.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
		}
	}

	/**
	 * Run in a JVM of its own by the test above: answers No at the start, or with a file's name
	 * starts the program and chooses Exit. It ends with 1 when the program goes on.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			StartWindow.main(args);
			// With no arguments, the first question box at the start is answered No.
			answer(JOptionPane.NO_OPTION);
		} else {
			start(new File(args[0]));
			// With a file, the program is started on it and the main window's Exit button is
			// pressed.
			onEdt(button(find(JFrame.class), "Exit")::doClick);
		}
		// Five seconds is the time the program gets to end the JVM itself before the exit code 1
		// below.
		Thread.sleep(5000);
		System.exit(1);
	}

	private static boolean fireworksThreadAlive() {
		// Scans the stack of every live thread for a frame in Fireworks.run, so the thread is
		// found by what it runs, not by its name.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().equals(Fireworks.class.getName()) && frame.getMethodName().equals("run"));
	}

	/** Stores the events, then starts the program and picks their file by its name without ".xml". */
	private JTable startWith(Celebratee... events) throws Exception {
		calendar = new File(folder.getRoot(), "calendar.xml");
		CalendarHandler handler = new CalendarHandler();
		handler.setCalendarPath(calendar.getPath());
		for (Celebratee event : events) {
			handler.saveToCalendar(event);
		}
		start(new File(folder.getRoot(), "calendar"));
		// Returns the first table in any showing window, the event list the tests read.
		return find(JTable.class);
	}

	/** Starts the program as its main does and answers its dialogs: Yes, then the file's name. */
	private static void start(File file) throws Exception {
		StartWindow.main(new String[0]);
		answer(JOptionPane.YES_OPTION);
		JFileChooser chooser = find(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			// approveSelection closes the chooser as if the set file had been confirmed.
			chooser.approveSelection();
		});
	}

	private File png() throws Exception {
		// A fully transparent 100 by 100 image; newFile fails on a name it already made, so a test
		// may call png only once.
		File png = folder.newFile("transparent.png");
		ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB), "png", png);
		return png;
	}

	private static JFrame frame(JTable table) {
		// The frame that holds the table, reached as the table's window ancestor.
		return (JFrame) SwingUtilities.getWindowAncestor(table);
	}

	private static void select(JTable table) throws Exception {
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			// Besides selecting row 0, sends a single MOUSE_CLICKED event to the table for
			// listeners that act on clicks rather than on the selection.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
	}

	/** Clicks the main window's button and returns the window it opens, once that has the focus. */
	private static <T extends Window> T open(String button, Class<T> type) throws Exception {
		JFrame frame = find(JFrame.class);
		onEdt(button(frame, button)::doClick);
		T window = find(type);
		// Waits for the new window to take the focus before the test acts on it.
		waitFor(window::isActive);
		return window;
	}

	/** Types who, then turns the spinners to why, year, month and day. */
	private static void fill(AddEventWindow window, String who, String... spinnerValues) throws Exception {
		List<JSpinner> spinners = all(window, JSpinner.class);
		onEdt(() -> {
			all(window, JTextField.class).get(0).setText(who);
			for (int i = 0; i < spinnerValues.length; i++) {
				// Values go to spinners in the window's component order, so spinnerValues[i] sets
				// the i-th spinner found.
				spinners.get(i).setValue(spinnerValues[i]);
			}
		});
	}

	private static void browse(AddEventWindow window, File file) throws Exception {
		// invokeLater, because Browse opens a modal chooser and doClick would not return while it
		// shows.
		SwingUtilities.invokeLater(button(window, "Browse")::doClick);
		JFileChooser chooser = find(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Waits until the chooser has closed before the event queue is flushed below.
		waitFor(() -> !chooser.isShowing());
		// The preview is read in the same event that closed the file dialog.
		onEdt(() -> {});
	}

	/**
	 * Clicks as a user does, with the mouse: first on the window's title bar until it has been the
	 * active window for half a second (the focus may still bounce back from a file dialog), then
	 * on the button, so the window's listeners hear it lose focus when the click hides it.
	 */
	private static void click(AbstractButton button) throws Exception {
		Window window = SwingUtilities.getWindowAncestor(button);
		Point title = window.getLocationOnScreen();
		// activeFor counts checks in a row with the window active; five checks 100 ms apart make
		// the half second, and any check with the window inactive sets it back to 0.
		for (int i = 0, activeFor = 0; activeFor < 5; i++, activeFor = window.isActive() ? activeFor + 1 : 0) {
			assertTrue("waited ten seconds for the focus", i < 100);
			// Clicks the title bar again only at every tenth check, once a second, and only while
			// the window is not active.
			if (i % 10 == 0 && !window.isActive()) {
				// Aims at the middle of the top inset, such as 14 pixels down when the inset is
				// 28, which lies on the title bar of a decorated window.
				press(title.x + window.getWidth() / 2, title.y + window.getInsets().top / 2);
			}
			Thread.sleep(100);
		}
		Point point = button.getLocationOnScreen();
		// Presses the middle of the button, in screen coordinates.
		press(point.x + button.getWidth() / 2, point.y + button.getHeight() / 2);
	}

	private static void press(int x, int y) throws Exception {
		Robot robot = new Robot();
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// waitForIdle returns once the event queue has handled the press and release.
		robot.waitForIdle();
	}

	/** Closes the message box that shows with the given answer, and returns its message. */
	private static String answer(Object value) throws Exception {
		JOptionPane pane = find(JOptionPane.class);
		// Setting the value on the event thread ends the dialog, and the call that showed it
		// returns this answer.
		onEdt(() -> pane.setValue(value));
		// The message is an Object; String.valueOf turns it into the text the tests compare.
		return String.valueOf(pane.getMessage());
	}

	private static AbstractButton button(Container container, String text) {
		// Takes the first button whose text matches exactly in tree order; get throws if none
		// does.
		return all(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** The first component of the type in a showing window, waited for up to ten seconds. */
	private static <T> T find(Class<T> type) throws Exception {
		List<T> found = new ArrayList<T>();
		// found grows only on a poll that finds something, which ends the wait, so get(0) comes
		// from that single poll.
		waitFor(() -> {
			// Only showing windows count, so hidden or disposed ones are skipped.
			Arrays.stream(Window.getWindows()).filter(Window::isShowing).forEach(w -> found.addAll(all(w, type)));
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/**
	 * Walks the tree depth first, a parent before its children; this order fixes the indexes tests
	 * use, such as text field 5 or label 2.
	 */
	private static <T> List<T> all(Component component, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		// A JMenu keeps its items in its popup, not among its own children, so they are reached
		// through getMenuComponents.
		Component[] children = component instanceof JMenu ? ((JMenu) component).getMenuComponents()
				: component instanceof Container ? ((Container) component).getComponents() : new Component[0];
		for (Component child : children) {
			found.addAll(all(child, type));
		}
		return found;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 100 ms, at most 100 times, so about ten seconds, then reports a condition
		// still false as a failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue("waited ten seconds", condition.getAsBoolean());
	}

	private static void onEdt(Runnable runnable) throws Exception {
		// Runs the code on the event dispatch thread and waits for it; an exception thrown there
		// comes back wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(runnable);
	}
}
