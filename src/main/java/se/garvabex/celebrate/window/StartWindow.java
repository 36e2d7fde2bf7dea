/*
 * Runs the main calendar window: it asks for a storage file, then lists the stored events in a
 * table and offers view, edit, delete, add and celebrate actions through buttons and a File menu.
 * Clicking a row looks the event up by its hidden id and stores it as CalendarHandler's static
 * current celebratee, which the actions and the child windows read. The view, edit and add windows
 * get this object as their window listener, so when one of them is deactivated the table is
 * reloaded from the calendar and its column layout reapplied.
 */
package se.garvabex.celebrate.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import org.jdom2.JDOMException;

import se.garvabex.celebrate.object.CalendarHandler;
import se.garvabex.celebrate.object.Celebratee;
import se.garvabex.celebrate.object.DateInvalidException;

/**
 * WindowListener is implemented for the child windows: in this class the object is added as a
 * listener only to the view, edit and add windows, not to its own frame.
 */
public class StartWindow implements WindowListener {

	private JFrame frmCelebrationCalendar;
	private JTable table;
	/**
	 * Holds the storage path chosen in the constructor; every load, lookup and delete done by this
	 * window goes through this one instance.
	 */
	private CalendarHandler calendarHandler = new CalendarHandler();
	/**
	 * Refers to the most recently opened view window; each view action replaces it.
	 */
	private ViewEventWindow viewEvent;
	private final Action addEvent = new AddEventAction();
	private final Action cancel = new CancelAction();
	private final Action deleteAll = new DeleteAllEventsAction();
	private final Action deleteSelected = new DeleteSelectedEvent();
	private final Action editSelected = new EditSelectedEvent();
	private final Action viewSelected = new ViewSelectedEvent();

	/**
	 * Reporting ImageIcon for column 0 lets JTable draw the stored image instead of its text;
	 * every other column, the id column included, reports String.
	 */
	private class MyTableModel extends DefaultTableModel{
		public Class<?> getColumnClass(int col){
			if(col==0){
				return ImageIcon.class;
			}else{
				return String.class;
			}
		}
	}

	/**
	 * Column 4 of this model holds each event's id; the view hides that column, but the click
	 * handler reads the id from here.
	 */
	public static MyTableModel tableModel;
	/**
	 * Last row index read by the click handler; JTable returns -1 when no row is selected.
	 */
	private int selectedRow = 0;
	private JScrollPane scrollPane;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					StartWindow window = new StartWindow();
					window.frmCelebrationCalendar.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Create the application.
	 */
	public StartWindow() {
		// Any answer other than Yes, or a cancelled chooser, exits before initialize runs, so the
		// handler has a path whenever the window is built.
		int reply = JOptionPane.showConfirmDialog(
				null, 
				"Select where to store your events, \n"
						+ " the program will not run if you omit this", 
				"Setup", 
				JOptionPane.YES_NO_OPTION);
		if(reply == JOptionPane.YES_OPTION){
			JFileChooser fileChooser = new JFileChooser();
			// Starts in the working directory; a save dialog lets the user name a file that does
			// not exist yet.
			fileChooser.setCurrentDirectory(new java.io.File("."));
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setAcceptAllFileFilterUsed(false);
			// The frame is still null here because initialize has not run, so the dialog has no
			// parent window.
			int selection = fileChooser.showSaveDialog(frmCelebrationCalendar);
			if(selection == JFileChooser.APPROVE_OPTION){
				File selectedFile = fileChooser.getSelectedFile();
				calendarHandler.setCalendarPath(selectedFile.getPath());
			}else{
				System.exit(0);
			}
		}else{
			System.exit(0);
		}
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmCelebrationCalendar = new JFrame();
		frmCelebrationCalendar.setTitle("Celebration Calendar");
		frmCelebrationCalendar.setBounds(100, 100, 490, 349);
		// Closing the main frame ends the whole program, child windows included.
		frmCelebrationCalendar.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel buttonPanel = new JPanel();
		frmCelebrationCalendar.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		JButton btnViewSelected = new JButton("View Selected");
		buttonPanel.add(btnViewSelected);
		// setAction replaces the button text with the action's NAME, so this button shows "View";
		// the menu items below change the same way.
		btnViewSelected.setAction(viewSelected);

		JButton btnEdit = new JButton("Edit Selected");
		buttonPanel.add(btnEdit);
		btnEdit.setAction(editSelected);

		JButton btnDelete = new JButton("Delete Selected");
		buttonPanel.add(btnDelete);
		btnDelete.setAction(deleteSelected);

		JButton btnAdd = new JButton("Add");
		buttonPanel.add(btnAdd);
		btnAdd.setAction(addEvent);

		JButton btnToday = new JButton("I Want To Celebrate This Today");
		buttonPanel.add(btnToday);
		btnToday.setAction(new CelebrateToday());

		JPanel tablePanel = new JPanel();
		frmCelebrationCalendar.getContentPane().add(tablePanel, BorderLayout.CENTER);

		table = new JTable();
		// The model is filled before setModel so the table creates its columns from the five
		// filled columns.
		tableModel = new MyTableModel();
		try {
			// The table must already exist here, because updateTableModel clears its selection.
			updateTableModel();
		} catch (DateInvalidException e1) {
			e1.printStackTrace();
		}
		table.setModel(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// setTableMeasures sizes this scroll pane, so it has to exist before that call.
		scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		tablePanel.add(scrollPane, BorderLayout.CENTER);
		setTableMeasures();
		table.addMouseListener(new MouseListener() {
			public void mousePressed(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			// Example: clicking row 2 reads the id in model column 4 of row 2, loads that event
			// from the file and makes it the current celebratee for every action; a lookup failure
			// ends the program.
			public void mouseClicked(MouseEvent e) { 
				Celebratee cel = null;
				selectedRow  = table.getSelectedRow();
				// The id is read from the model because the view no longer has that column; view
				// and model row indexes match since no sorter is installed.
				int hiddenId = (int) tableModel.getValueAt(selectedRow,4);
				try {
					cel = calendarHandler.getFromCalendar(hiddenId);
				} catch (JDOMException | IOException | DateInvalidException e1) {
					JOptionPane.showMessageDialog(null, 
							"An error occured while trying to retrieve the selected event");
					System.exit(0);
				}
				CalendarHandler.setCurrentCelebratee(cel);
			}
			public void mouseReleased(MouseEvent e) {}
		});

		JMenuBar menuBar = new JMenuBar();
		frmCelebrationCalendar.setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		JMenuItem mntmEditSelectedEvent = new JMenuItem("Edit selected event");
		mnFile.add(mntmEditSelectedEvent);
		// The menu items share the button Action objects, so a menu choice and its button run the
		// same code.
		mntmEditSelectedEvent.setAction(editSelected);

		JMenuItem mntmDeleteSelectedEvent = new JMenuItem("Delete selected event");
		mnFile.add(mntmDeleteSelectedEvent);
		mntmDeleteSelectedEvent.setAction(deleteSelected);

		JSeparator line = new JSeparator();
		mnFile.add(line);

		JMenuItem mntmAddEvent = new JMenuItem("Add event");
		mnFile.add(mntmAddEvent);
		mntmAddEvent.setAction(addEvent);

		JMenuItem mntmDeleteAllEvents = new JMenuItem("Delete all events");
		mnFile.add(mntmDeleteAllEvents);
		mntmDeleteAllEvents.setAction(deleteAll);

		JSeparator separator = new JSeparator();
		mnFile.add(separator);

		JMenuItem mntmExit = new JMenuItem("Exit");
		mnFile.add(mntmExit);
		mntmExit.setAction(cancel);

	}

	/**
	 * Rebuilds the rows from the calendar file, one per event, with image, who, why, when and id
	 * in columns 0 to 4.
	 */
	private void updateTableModel() throws DateInvalidException {
		// Column count trace: on the first call 0 grows to 4 and setColumnCount raises it to 5; on
		// later calls 5 grows to 9 and is cut back to 5, so the extra names are dropped.
		tableModel.addColumn("Image");
		tableModel.addColumn("Who");
		tableModel.addColumn("Why");
		tableModel.addColumn("When");
		tableModel.setColumnCount(5); // put id in hidden column
		// Only the table selection is cleared; the current celebratee in CalendarHandler is left
		// as it was.
		table.clearSelection();
		try {			
			ArrayList<Celebratee> calendar = calendarHandler.getCalendar();
			// Sizing to the list drops rows left over from a longer earlier list, e.g. 5 rows
			// shrink to 3 after two deletions.
			tableModel.setRowCount(calendar.size());
			for(Celebratee cel:calendar){
				// Each event's row is its position in the list returned by the handler.
				int celRow = calendar.indexOf(cel);
				for(int column = 0; column < 5; column++){
					if(column == 0){
						tableModel.setValueAt(
								cel.getImage(),
								celRow, 
								column);
					}else if(column == 1){
						tableModel.setValueAt(
								cel.getWho(),
								celRow, 
								column);
					}else if(column == 2){
						tableModel.setValueAt(
								cel.getWhy(),
								celRow, 
								column);
					}else if(column == 3){
						tableModel.setValueAt(
								cel.getWhen(),
								celRow, 
								column);
					}else if(column == 4){
						tableModel.setValueAt(
								cel.getId(),
								celRow, column);
					}
				}
			}	
		} catch (DateInvalidException e1) {
			// Any invalid date wipes the whole calendar rather than skipping the bad entry, and
			// the table is emptied with it.
			JOptionPane.showMessageDialog(null, "The calendar contains invalid dates. The calendar will be deleted.");
			try {
				calendarHandler.removeAllFromCalendar();
				tableModel.setRowCount(0);
			} catch (JDOMException | IOException e) {
				JOptionPane.showMessageDialog(null, "An error occured. The program will shutdown");
				System.exit(0);
			}
		} catch (JDOMException | IOException e) {}
		table.invalidate();
	}

	/**
	 * Has to run after each updateTableModel: setColumnCount fires a structure change that makes
	 * the table rebuild its columns, bringing the id column back into view and resetting widths.
	 */
	private void setTableMeasures() {
		table.setRowHeight(50);
		for(int i = 0; i < tableModel.getColumnCount(); i++){
			// Columns 0 to 3 are sized first, so the view column model is still in model order
			// when index 4, the id column, is removed.
			if(i==4){
				table.removeColumn(
						table.getColumnModel().getColumn(i)
						);
			}else{
				table.getColumnModel().getColumn(i).setPreferredWidth(100);
			}
		}
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setCellSelectionEnabled(false);
		// The width follows the table's preferred width, 4 visible columns of 100 giving 400
		// pixels, with a fixed height of 230.
		scrollPane.setPreferredSize(
				new Dimension(
						(int) table.getPreferredSize().getWidth(), 230));
	}

	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowClosed(WindowEvent e) {}
	@Override
	public void windowClosing(WindowEvent e) {}
	@Override
	public void windowDeactivated(WindowEvent e) { 
		try {
			updateTableModel();
			setTableMeasures();
		} catch (DateInvalidException e3) {
			e3.printStackTrace();
		} 
	}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowOpened(WindowEvent e) {}

	/**
	 * Opens the detail window for the current celebratee; that window reads it directly, so a row
	 * must have been clicked first.
	 */
	private class ViewSelectedEvent extends AbstractAction {
		public ViewSelectedEvent() {
			putValue(NAME, "View");
			putValue(SHORT_DESCRIPTION, "Open detailed view of the selected event.");
		}
		public void actionPerformed(ActionEvent e) {
			Celebratee toView = CalendarHandler.getCurrentCelebratee();
			if(toView == null){
				JOptionPane.showMessageDialog(null, "You must select an Event first");
			}else{
				viewEvent = new ViewEventWindow();
				viewEvent.addWindowListener(StartWindow.this);
				viewEvent.setVisible(true);
			}
		}
	}
	/**
	 * Opens AddEventWindow while the current celebratee is still set, whereas the add action
	 * clears it first.
	 */
	private class EditSelectedEvent extends AbstractAction {
		public EditSelectedEvent() {
			putValue(NAME, "Edit");
			putValue(SHORT_DESCRIPTION, "Edits the selected event.");
		}
		public void actionPerformed(ActionEvent e) {
			Celebratee toBeEdited = CalendarHandler.getCurrentCelebratee();
			if(toBeEdited == null){
				JOptionPane.showMessageDialog(null, "You must select an Event");
			}else{
				AddEventWindow editEvent = new AddEventWindow();
				editEvent.addWindowListener(StartWindow.this);
				editEvent.setVisible(true);
			}
		}
	}
	private class DeleteSelectedEvent extends AbstractAction {
		public DeleteSelectedEvent() {
			putValue(NAME, "Delete");
			putValue(SHORT_DESCRIPTION, "Deletes the selected event.");
		}
		public void actionPerformed(ActionEvent e) {
			Celebratee toBeRemoved = CalendarHandler.getCurrentCelebratee();
			if(toBeRemoved == null){
				JOptionPane.showMessageDialog(null, "You must select an Event");
			}else{
				try {
					calendarHandler.removeFromCalendar(toBeRemoved);
					// Clearing the shared selection keeps later view and edit actions from using
					// the removed event.
					CalendarHandler.setCurrentCelebratee(null);
					updateTableModel();
					setTableMeasures();
				} catch (DateInvalidException | JDOMException | IOException e2) {
					JOptionPane.showMessageDialog(null, 
							"An error occured while trying to "
							+ "delete the event. \n"
							+ "The task was not finished");
				}	
			}
		}
	}
	private class DeleteAllEventsAction extends AbstractAction {
		public DeleteAllEventsAction() {
			putValue(NAME, "Delete All");
			putValue(SHORT_DESCRIPTION, "Deletes all events.");
		}
		/**
		 * Removes every event without asking for confirmation, then clears the selection and
		 * refreshes the table.
		 */
		public void actionPerformed(ActionEvent arg0) {
			try {
				calendarHandler.removeAllFromCalendar();
				CalendarHandler.setCurrentCelebratee(null);
				updateTableModel();
				setTableMeasures();
			} catch (DateInvalidException | JDOMException | IOException e) {
				JOptionPane.showMessageDialog(null, 
						"An error occured while trying to "
						+ "delete the events. \n"
						+ "The task was not finished");
			}
		}
	}
	private class AddEventAction extends AbstractAction {
		public AddEventAction() {
			putValue(NAME, "Add");
			putValue(SHORT_DESCRIPTION, "Add a new event.");
		}
		public void actionPerformed(ActionEvent e) {
			// Clears the shared selection so no earlier event is current when the window opens.
			CalendarHandler.setCurrentCelebratee(null);
			AddEventWindow addEvent = new AddEventWindow();
			addEvent.addWindowListener(StartWindow.this);
			addEvent.setVisible(true);
		}
	}
	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Exit");
			putValue(SHORT_DESCRIPTION, "Exit the application.");
		}
		public void actionPerformed(ActionEvent e) {
			// Ends the program at once, including any open child windows.
			System.exit(0);
		}
	}

	private class CelebrateToday extends AbstractAction {
		public CelebrateToday() {
			putValue(NAME, "Celebrate Today");
			putValue(SHORT_DESCRIPTION, "Show reasons to celebrate today.");
		}

		public void actionPerformed(ActionEvent arg0) {
			// Requires a selected row even though the window opened below is not given that event
			// here.
			Celebratee toView = CalendarHandler.getCurrentCelebratee();
			if(toView == null){
				JOptionPane.showMessageDialog(null, "You must select an Event first");
			}else{
				// This window is not given StartWindow as a listener, so its deactivation does not
				// reload the table.
				CelebrateTodayWindow today = new CelebrateTodayWindow();
				today.setVisible(true);
			}
		}

	}
}
