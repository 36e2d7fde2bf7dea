/*
 * Shows the event held as CalendarHandler's current celebratee in a dialog: who, why, when, days
 * left and its image if it has one. setTexts reloads that event from the calendar by id, makes the
 * reloaded copy the current one and fills the labels. It runs once while the dialog is built and
 * again whenever an edit window opened from here is deactivated, because the dialog adds itself as
 * that window's listener. A current celebratee must be set before construction.
 */
package se.garvabex.celebrate.window;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jdom2.JDOMException;

import se.garvabex.celebrate.object.CalendarHandler;
import se.garvabex.celebrate.object.Celebratee;
import se.garvabex.celebrate.object.DateInvalidException;

public class ViewEventWindow extends JDialog implements WindowListener {

	private final JPanel contentPanel = new JPanel();
	private final Action cancelAction = new CancelAction();
	private final Action editEvent = new EditEventAction();
	private JLabel lblWho;
	private JLabel lblWhen;
	private JLabel lblWhy;
	private JLabel lblImage;
	private JLabel lblTimeLeft;
	/**
	 * The event most recently loaded by setTexts.
	 */
	private Celebratee toView;

	/**
	 * Standalone start; a current celebratee must already be set, since the constructor reads it.
	 */
	public static void main(String[] args) {
		try {
			ViewEventWindow dialog = new ViewEventWindow();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public ViewEventWindow() {
		setTitle("Event");
		setBounds(100, 100, 430, 241);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Text labels go on the east side, the image on the west and the buttons on the south.
		getContentPane().add(contentPanel, BorderLayout.EAST);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

		JPanel panelWho = new JPanel();
		contentPanel.add(panelWho);
		lblWho = new JLabel("Who");
		panelWho.add(lblWho);

		JPanel panelWhy = new JPanel();
		contentPanel.add(panelWhy);
		lblWhy = new JLabel("Why");
		panelWhy.add(lblWhy);

		JPanel panelWhen = new JPanel();
		contentPanel.add(panelWhen);
		lblWhen = new JLabel("When");
		panelWhen.add(lblWhen);

		JPanel panelTimeLeft = new JPanel();
		contentPanel.add(panelTimeLeft);

		lblTimeLeft = new JLabel("Time left");
		panelTimeLeft.add(lblTimeLeft);

		JPanel panelImage = new JPanel();
		getContentPane().add(panelImage, BorderLayout.WEST);

		lblImage = new JLabel();
		lblImage.setHorizontalAlignment(SwingConstants.CENTER);
		panelImage.add(lblImage); 

		// Runs after all labels exist, since it writes into each of them.
		setTexts();

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			JButton editButton = new JButton("Edit");
			editButton.setActionCommand("Edit");
			buttonPane.add(editButton);
			// Makes Enter trigger the edit action.
			getRootPane().setDefaultButton(editButton);
			editButton.setAction(editEvent);

		}
		{
			JButton cancelButton = new JButton("Cancel");
			cancelButton.setActionCommand("Cancel");
			buttonPane.add(cancelButton);
			cancelButton.setAction(cancelAction);

		}
	}

	private void setTexts() {
		try {
			// Uses a new CalendarHandler rather than the main window's instance, and any read
			// failure ends the program.
			toView = 
					new CalendarHandler().getFromCalendar(
							CalendarHandler.getCurrentCelebratee().getId());
		} catch (JDOMException | IOException | DateInvalidException e) {
			JOptionPane.showMessageDialog(null, "An error occured while trying to show details");
			System.exit(0);
		}
		// Storing the reloaded copy keeps later edits working on the event as it is now saved.
		CalendarHandler.setCurrentCelebratee(toView);
		setTitle("Let's celebrate " + toView.getWho());
		lblWho.setText("we are celebrating " + toView.getWho());
		lblWhy.setText(
				"because it's " + toView.getWho() + "'s " +
						toView.getWhy());
		lblWhen.setText("on " + toView.getWhen());
		lblTimeLeft.setText("and it's only " + toView.getDaysLeft() + " days left. Yay!");
		// The placeholder is set first and cleared only when an image exists, so an event without
		// one shows the text.
		lblImage.setText("No Image Loaded");
		if(toView.hasImage()){
		lblImage.setIcon(toView.getImage());
		lblImage.setText("");
		}
	}

	@Override
	public void windowActivated(WindowEvent e) {}
	@Override
	public void windowClosed(WindowEvent e) {}
	@Override
	public void windowClosing(WindowEvent e) {}
	/**
	 * Fires for edit windows opened from this dialog, refreshing the labels from the file.
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {
		setTexts();
	}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override
	public void windowOpened(WindowEvent e) {}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Cancel");
			putValue(SHORT_DESCRIPTION, "Cancel Dialog");
		}
		public void actionPerformed(ActionEvent e) {
			// Hides without disposing.
			setVisible(false);
		}
	}
	private class EditEventAction extends AbstractAction {
		public EditEventAction() {
			putValue(NAME, "Edit Event");
			putValue(SHORT_DESCRIPTION, "Edit this Event");
		}
		public void actionPerformed(ActionEvent arg0) {
			// Opens AddEventWindow while the current celebratee is still this event.
			AddEventWindow editEvent = new AddEventWindow();
			editEvent.addWindowListener(ViewEventWindow.this);
			editEvent.setVisible(true);
		}
	}
}
