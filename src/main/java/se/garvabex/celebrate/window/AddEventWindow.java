/*
 * A Swing dialog that adds a new celebration, or edits the one CalendarHandler currently holds if
 * getCurrentCelebratee() is not null at construction. The constructor builds the form rows top to
 * bottom: who, reason, year/month/day spinners, image path, browse button, preview and rotation
 * radios. In edit mode it then fills them from the current celebratee, and finally adds Save and
 * Cancel. Browsing picks a file that readImage scales, optionally rotates and re-encodes as a JPEG
 * preview; the rotation radios re-run readImage on that file and record the chosen rotation in a
 * field. SaveAction builds a Celebratee from the fields plus that rotation and passes it to
 * CalendarHandler to save or edit.
 */
package se.garvabex.celebrate.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.border.EmptyBorder;

import org.imgscalr.Scalr;
import org.jdom2.JDOMException;

import se.garvabex.celebrate.object.CalendarHandler;
import se.garvabex.celebrate.object.Celebratee;
import se.garvabex.celebrate.object.DateInvalidException;

/**
 * The purpose of this class is to let the user decide what he want to save to calendar or change in the calendar.
 * It can also edit
 *
 */
public class AddEventWindow extends JDialog {

	private final JPanel contentPanel = new JPanel();
	private JTextField whotextField;
	private JTextField imgURLtextField;
	private JFileChooser fileChooser;
	/**
	 * Holds only the preview icon built by readImage; SaveAction's local String named image is a
	 * different value.
	 */
	private ImageIcon image;
	private JSpinner whySpinner;
	private JSpinner yearSpinner;
	private JSpinner monthSpinner;
	private JSpinner dateSpinner;
	private CalendarHandler calendarHandler = new CalendarHandler();
	/**
	 * Starts true and is cleared by the constructor when no celebratee is current; it picks the
	 * title, whether the form is prefilled and whether Save edits or adds.
	 */
	private boolean editState = true;
	private JLabel lblImageLoaded;
	/**
	 * Set only in edit mode and stays null when adding, so every use of it sits behind an
	 * editState check.
	 */
	private Celebratee toEdit;
	/**
	 * Set only when Browse is approved; while it is null the rotation radios do nothing, so an
	 * image that was prefilled in edit mode cannot be rotated without browsing first.
	 */
	private File selectedFile;
	private ButtonGroup radioButtonGroup;
	/**
	 * Last rotation passed to readImage, where null means unrotated; SaveAction hands it to
	 * setImage or setImageByBytes.
	 */
	private Scalr.Rotation rotation;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The constructor reads CalendarHandler's current celebratee, so this standalone launch
		// opens in add mode unless one has already been set.
		try {
			AddEventWindow dialog = new AddEventWindow();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public AddEventWindow() {
		
		//editState was set to true by default, no need for else statement.
		//If currentCelebratee is null it is an add
		if(CalendarHandler.getCurrentCelebratee() == null) {
			editState = false;
		}
		
		//editState is changeable, toEdit should preferably only be created if the state is edit, but we don't have to worry about 
		//until we know which state we are in
		if(editState) {
			setTitle("Edit");
			toEdit = CalendarHandler.getCurrentCelebratee();
		}
		else {
			setTitle("Add");
		}
		setBounds(100, 100, 274, 384);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		{
			JPanel panelWho = new JPanel();
			contentPanel.add(panelWho);
			{
				JLabel lblWho = new JLabel("Who:");
				panelWho.add(lblWho);
			}
			{
				whotextField = new JTextField();
				panelWho.add(whotextField);
				whotextField.setColumns(18);
			}
		}
		{
			JPanel panelWhy = new JPanel();
			contentPanel.add(panelWhy);
			{
				JLabel lblWhy = new JLabel("Why:");
				panelWhy.add(lblWhy);
			}
			{
				whySpinner = new JSpinner();
				whySpinner.setPreferredSize(new Dimension(199, 20));
				panelWhy.add(whySpinner);
				whySpinner.setModel(new SpinnerListModel(new String[] {"Anniversary", "Birthday"}));
				DefaultEditor myEditor = (JSpinner.DefaultEditor)whySpinner.getEditor();
				JTextField textfield = myEditor.getTextField();
				// The text field is read-only, so the arrows are the only way to change the value
				// and getValue always returns one of the listed strings.
				textfield.setEditable(false);
			}
		}
		{
			JPanel panelFromWhen = new JPanel();
			contentPanel.add(panelFromWhen);
			{
				JLabel lblFromWhen = new JLabel("From When:");
				panelFromWhen.add(lblFromWhen);
			}
			{
				yearSpinner = new JSpinner();
				yearSpinner.setPreferredSize(new Dimension(50, 20));
				panelFromWhen.add(yearSpinner);
				// The years from this year down to 1900; setValue in edit mode throws
				// IllegalArgumentException for a year outside this range.
				int thisYear = Calendar.getInstance().get(Calendar.YEAR);
				// One entry per year from thisYear down to 1900; index i holds thisYear - i, so
				// index 0 is the current year and the last index is 1900.
				String[] years = new String[thisYear - 1899];
				for(int i = 0; i < years.length; i++) {
					years[i] = String.valueOf(thisYear - i);
				}
				yearSpinner.setModel(new SpinnerListModel(years));
				DefaultEditor myEditor = (JSpinner.DefaultEditor)yearSpinner.getEditor();
				JTextField textfield = myEditor.getTextField();
				textfield.setEditable(false);
			}
			{
				monthSpinner = new JSpinner();
				monthSpinner.setPreferredSize(new Dimension(50, 20));
				panelFromWhen.add(monthSpinner);
				// In edit mode setValue accepts only a string equal to one of these, so the month
				// from getDateArray must use the same two-digit form.
				monthSpinner.setModel(new SpinnerListModel(new String[] {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"}));
				DefaultEditor myEditor = (JSpinner.DefaultEditor)monthSpinner.getEditor();
				JTextField textfield = myEditor.getTextField();
				textfield.setEditable(false);
			}
			{
				dateSpinner = new JSpinner();
				dateSpinner.setPreferredSize(new Dimension(50, 20));
				panelFromWhen.add(dateSpinner);
				// Day 31 is offered for every month; an impossible combination such as 02-30 is
				// not rejected here, and SaveAction reports a DateInvalidException as an invalid
				// date.
				dateSpinner.setModel(new SpinnerListModel(new String[] {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"}));
				DefaultEditor myEditor = (JSpinner.DefaultEditor)dateSpinner.getEditor();
				JTextField textfield = myEditor.getTextField();
				textfield.setEditable(false);
			}
		}
		{
			JPanel panelBrowse = new JPanel();
			contentPanel.add(panelBrowse);
			{
				JLabel lblImage = new JLabel("Image:");
				panelBrowse.add(lblImage);
			}
			{
				imgURLtextField = new JTextField();
				panelBrowse.add(imgURLtextField);
				imgURLtextField.setColumns(17);
				// The path is filled only by Browse or by the edit prefill; SaveAction treats a
				// non-empty text as an image path to store.
				imgURLtextField.setEditable(false);
			}
		}
		{
			JPanel panel = new JPanel();
			FlowLayout flowLayout = (FlowLayout) panel.getLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			contentPanel.add(panel);
			{
				JButton btnBrowse = new JButton("Browse");
				// setAction replaces the button text with the action's NAME.
				btnBrowse.setAction(new LoadImageAction());
				panel.add(btnBrowse);
			}
		}
		{
			JPanel imagepanel = new JPanel();
			imagepanel.setPreferredSize(new Dimension(100, 100));
			contentPanel.add(imagepanel);
			{
				lblImageLoaded = new JLabel();
				lblImageLoaded.setText("No Image Loaded");
				imagepanel.add(lblImageLoaded);
			}
		}
		{
			JPanel panelRotation = new JPanel();
			FlowLayout flowLayoutRotation = (FlowLayout) panelRotation.getLayout();
			flowLayoutRotation.setAlignment(FlowLayout.RIGHT);
			contentPanel.add(panelRotation);
			{
				JLabel lblRotateImage = new JLabel("Rotate");
				panelRotation.add(lblRotateImage);
			}
			{
				radioButtonGroup = new ButtonGroup();
				JRadioButton radioButtonNone = new JRadioButton("none");
				panelRotation.add(radioButtonNone);
				radioButtonGroup.add(radioButtonNone);
				radioButtonNone.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Each radio re-reads the original file from disk with its own rotation,
						// so rotations never stack: choosing 90 and then 180 shows 180, not 270.
						if(selectedFile != null)
							readImage(selectedFile,null);
						
					}
					
				});
				JRadioButton radioButton90 = new JRadioButton("90");
				panelRotation.add(radioButton90);
				radioButtonGroup.add(radioButton90);
				radioButton90.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if(selectedFile != null)
							readImage(selectedFile,Scalr.Rotation.CW_90);
						
					}
					
				});
				JRadioButton radioButton180 = new JRadioButton("180");
				panelRotation.add(radioButton180);
				radioButtonGroup.add(radioButton180);
				radioButton180.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if(selectedFile != null)
							readImage(selectedFile,Scalr.Rotation.CW_180);
						
					}
					
				});
				JRadioButton radioButton270 = new JRadioButton("270");
				panelRotation.add(radioButton270);
				radioButtonGroup.add(radioButton270);
				radioButton270.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if(selectedFile != null)
							readImage(selectedFile,Scalr.Rotation.CW_270);
						
					}
					
				});
			}
		}
		// Prefilling needs every spinner to exist already; setValue throws
		// IllegalArgumentException if why, or a date part, is not in its list, such as a year
		// before 1900.
		if(editState) {
			whotextField.setText(toEdit.getWho());
			whySpinner.setValue(toEdit.getWhy());
			String[] date = toEdit.getDateArray(true);
			yearSpinner.setValue(date[0]);
			monthSpinner.setValue(date[1]);
			dateSpinner.setValue(date[2]);
			if(toEdit.hasImage()) {
				// Putting the stored URL in the field makes SaveAction see a non-empty path and
				// call setImage with it.
				imgURLtextField.setText(toEdit.getImageURL());
				lblImageLoaded.setIcon(toEdit.getImage());
				lblImageLoaded.setText("");
			}
		}

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton saveButton = new JButton("Save");
				saveButton.setActionCommand("Save");
				buttonPane.add(saveButton);
				// Pressing Enter anywhere in the dialog triggers Save.
				getRootPane().setDefaultButton(saveButton);
				saveButton.setAction(new SaveAction());
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
				cancelButton.setAction(new CancelAction());
			}
		}
		
	}
	
	private void readImage(File imageUrl, Scalr.Rotation rotationDegrees) {
		// Recorded before reading, so the chosen rotation is kept even if the file then fails to
		// load.
		rotation = rotationDegrees;
		BufferedImage bi;
		try {
			// ImageIO.read returns null for a format it cannot decode; the
			// IllegalArgumentException branch of the catch reports that case once the null reaches
			// Scalr.
			bi = ImageIO.read(imageUrl);
			//scale the image
			bi = Scalr.resize(bi, 150);
			if(rotationDegrees != null) 
				bi = Scalr.rotate(bi, rotationDegrees);
			// The JPEG writer refuses an alpha channel, so the image is first drawn onto an RGB one.
			BufferedImage rgbImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			// Drawing onto the RGB image with a white background turns transparent pixels white
			// instead of dropping them.
			rgbImage.createGraphics().drawImage(bi, 0, 0, Color.WHITE, null);
			ByteArrayOutputStream  baos = new ByteArrayOutputStream();
			ImageIO.write(rgbImage, "jpeg", baos);
			// The preview is built from the encoded JPEG bytes, so it shows what the compressed
			// image looks like.
			image = new ImageIcon(baos.toByteArray());
			lblImageLoaded.setIcon(image);
			lblImageLoaded.setText("");
		} 
		catch (IOException | IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(null, "The image could not be read, \n make sure the file exists and is an image");
		}
	}
	
	private class LoadImageAction extends AbstractAction {
		public LoadImageAction() {
			putValue(NAME, "Browse");
			putValue(SHORT_DESCRIPTION, "Browse and preview image from file");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			fileChooser = new JFileChooser();
			fileChooser.setCurrentDirectory(new File("."));
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setAcceptAllFileFilterUsed(false);			
			int returnVal = fileChooser.showOpenDialog(AddEventWindow.this);
			// A cancelled chooser leaves selectedFile, the path and the preview as they were.
			if (returnVal == JFileChooser.APPROVE_OPTION) {				
				selectedFile = fileChooser.getSelectedFile();
				imgURLtextField.setText(selectedFile.toString());		
				readImage(selectedFile,null);
			}
		}


	}
	
	private class SaveAction extends AbstractAction {
		public SaveAction() {
			putValue(NAME, "Save");
			putValue(SHORT_DESCRIPTION, "Save all changes to this event");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String who = whotextField.getText();
			// Joins year, month and day as year-month-day with the two-digit month and day
			// strings; because of the hyphens this string is never empty.
			String fromWhen = yearSpinner.getValue() + "-" + monthSpinner.getValue() + "-" + dateSpinner.getValue();
			String why = (String) whySpinner.getValue();
			String image = imgURLtextField.getText();
			try {
				// The why value is always a listed reason and fromWhen always holds hyphens, so in
				// practice only an empty who leads to the blank-fields message.
				if(!who.isEmpty() && !why.isEmpty() && !fromWhen.isEmpty()) {
					Celebratee toBeCelebrated = new Celebratee(who, why, fromWhen);
					if(!image.equals(""))
						toBeCelebrated.setImage(image, rotation);
					// When editing with no path in the field, the old celebratee's image bytes are
					// carried over with the current rotation; editInCalendar gets both the old and
					// the new object to replace one with the other.
					if(editState) {
						if(!image.equals("")) {
							toBeCelebrated.setImage(image, rotation);
						}
						else if(toEdit.hasImage()){
							toBeCelebrated.setImageByBytes(toEdit.getImageBytes(), rotation);
						}
						calendarHandler.editInCalendar(toEdit, toBeCelebrated);
					}
					else {
						calendarHandler.saveToCalendar(toBeCelebrated);
					}
					// The dialog is hidden only after a successful save; if an exception is thrown
					// it stays open with the entered values so they can be corrected.
					setVisible(false);
				}
				else {
					JOptionPane.showMessageDialog(null, "No fields can be left blank except the image");
				}
			} catch (DateInvalidException ex) {
				JOptionPane.showMessageDialog(null, "The date is invalid");
			} catch (ParseException | JDOMException | IOException ex) {
				JOptionPane.showMessageDialog(null, "An error occured while trying to save the event");
			}
		}
	}
	

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Cancel");
			putValue(SHORT_DESCRIPTION, "Cancel Dialog");
			
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Hides the dialog without saving, so nothing entered reaches CalendarHandler.
			setVisible(false);
		}
	}
}
