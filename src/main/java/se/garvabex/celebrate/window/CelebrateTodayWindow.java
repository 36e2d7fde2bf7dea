package se.garvabex.celebrate.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.garvabex.celebrate.graphic.Fireworks;
import se.garvabex.celebrate.object.CalendarHandler;
import se.garvabex.celebrate.object.Celebratee;

/**
 * This class displays the celebratee together with fireworks.
 */
public class CelebrateTodayWindow extends JDialog {

	// Inner class to handle the http connection to the site anniversarator
	private class URLWorker extends SwingWorker<String, Void> {

		private URL url;

		public URLWorker(URL url) {
			this.url = url;
		}

		// The actual http request and parsing of the string is executed in this method.
		// In doInBackground we need to have the return value String even though we don't use the String here
		@Override
		protected String doInBackground() throws Exception {
			// Get reader from url
			BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
			
			// A null from an empty response becomes the text "null" in the label.
			String line = br.readLine();
			br.close();
			// Only the first line is shown, escaped so the response can't inject markup into the label
			String text = line == null ? null : line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			// The label is set on the event dispatch thread, not on this worker thread.
			SwingUtilities.invokeLater(() -> lblAnniversarator.setText("<html><p style=\"width:120px\">" + text + "</p></html>"));
			return "";
		}
	}

	private final JPanel contentPanel = new JPanel();
	/**
	 * Read once when the dialog is created; a null current celebratee makes the constructor fail
	 * at getWho.
	 */
	private Celebratee toView = CalendarHandler.getCurrentCelebratee();
	private JLabel lblAnniversarator;
	private Fireworks fireworks;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			CelebrateTodayWindow dialog = new CelebrateTodayWindow();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public CelebrateTodayWindow() {

		setBounds(100, 100, 350, 300);
		getContentPane().setLayout(new BorderLayout());
		setTitle("Let's celebrate " + toView.getWho() + " today!");
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		
		{
			JPanel panelHeader = new JPanel();
			getContentPane().add(panelHeader, BorderLayout.NORTH);
			{
				JLabel lblWho = new JLabel("Who");
				panelHeader.add(lblWho);
				lblWho.setText(toView.getWho());
			}
			{
				JLabel lblWhen = new JLabel("From When");
				panelHeader.add(lblWhen);
				lblWhen.setText(toView.getFromWhen());
			}
		}
		{
			JPanel panelFireworks = new JPanel();
			getContentPane().add(panelFireworks, BorderLayout.CENTER);
			{
				fireworks = new Fireworks();
				// Sized from the dialog bounds set above, so setBounds must come first; the
				// 350x300 window gives fireworks 175 by 280 pixels.
				fireworks.setBounds(0,0,getWidth()/2, getHeight()-20);
				panelFireworks.setSize(new Dimension(100, 250));
				// A null layout lets fireworks keep the bounds set above instead of being resized
				// by a layout manager.
				panelFireworks.setLayout(null);
				panelFireworks.add(fireworks);
			}

		}
		{
			JPanel panelReason = new JPanel();
			getContentPane().add(panelReason, BorderLayout.EAST);
			panelReason.setSize(new Dimension(200, 250));
			{
				lblAnniversarator = new JLabel();
				panelReason.add(lblAnniversarator);
			}

			String why = toView.getWhy();
			String[] dateArray = toView.getDateArray(true);

			/*
			 * Asks the anniversarator site for a text about the reason for celebration
			 * and the given month, date and year. The text is displayed on the label
			 * next to the fireworks.
			 */
			String urlString = "http://anniversarator.com/?t=" + URLEncoder.encode(why.toLowerCase(), StandardCharsets.UTF_8) + "&m=" + dateArray[1] + "&d="
					+ dateArray[2] + "&y=" + dateArray[0] + "&format=text";
			// Try to open the url 
			try {
				URL url = new URL(urlString);
				URLWorker urlWorker = new URLWorker(url);
				// The request runs in the background so the dialog shows at once; network errors
				// thrown inside doInBackground are not reported anywhere.
				urlWorker.execute();
			} catch (MalformedURLException ex) {
				JOptionPane.showMessageDialog(null, "A problem occured with the connection");
			}
		}

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("Ok");
				okButton.setActionCommand("Ok");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
				okButton.setAction(new CancelAction());
			}
			{
				JButton fireworksButton = new JButton("Fireworks");
				fireworksButton.setActionCommand("Fireworks");
				buttonPane.add(fireworksButton);
				fireworksButton.setAction(new FireworksAction());
			}
		}

	}
	private class FireworksAction extends AbstractAction {
		public FireworksAction() {
			putValue(NAME, "Fireworks!");
			putValue(SHORT_DESCRIPTION, "This calls for Fireworks!");
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// The same button both starts and stops the animation depending on its current state.
			if(fireworks.isRunning()) {
				fireworks.stopAnimation();
			}
			else {
				fireworks.startAnimation();
			}
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Ok");
			putValue(SHORT_DESCRIPTION, "Cancel Dialog");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			fireworks.stopAnimation();
			dispose();
		}
	}

}
