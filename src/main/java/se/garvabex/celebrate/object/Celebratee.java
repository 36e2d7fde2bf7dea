/*
 * Holds one celebration entry: who, why, the original date fromWhen as "yyyy-MM-dd", and the
 * derived next anniversary in when and whenDate. It can also hold an image, kept both as a Base64
 * JPEG string for the XML file and as an ImageIcon for display. The constructor parses fromWhen
 * strictly and works out the anniversary, throwing DateInvalidException for a bad or future date.
 * A static counter shared by all instances gives the default id, which CalendarHandler reads and
 * advances when saving.
 */
package se.garvabex.celebrate.object;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.codec.binary.Base64;
import org.imgscalr.Scalr;

public class Celebratee {
	private String who;
	private String why;
	private String when;
	private String fromWhen;
	private String imageURL;
	/**
	 * Filled as a side effect of isDateValid and then read by the constructor.
	 */
	private Date fromWhenDate;
	private Date whenDate;
	/**
	 * Shared by every instance; new objects take its current value as their id.
	 */
	private static int idCounter = 0;
	private int id;
	private ImageIcon image;
	private String imageBytes;

	public Celebratee(String who, String why, String fromWhen) throws DateInvalidException {
		this.who = who;
		this.why = why;
		// isDateValid must run before setWhen, because setWhen reads the fromWhenDate it fills.
		if(isDateValid(fromWhen)){
			this.fromWhen = fromWhen;
			this.setWhen(this.fromWhenDate);
			this.id = idCounter;
		}else{
			throw new DateInvalidException("Date Invalid");
		}
	}

	private void setWhen(Date fromWhenDate) throws DateInvalidException {
		Date today = new Date();
		// after() is strict, but fromWhen parses to midnight, so a fromWhen equal to today's date
		// still counts as past.
		if(today.after(fromWhenDate)){ //Date is in past
			int year;
			int month;
			int day;
			// With today 2024-06-10, fromWhen 1990-06-10 gives 2024-06-10, which is 0 days left.
			// fromWhen 1990-03-05 has an earlier month, so it gives 2025-03-05.
			if(fromWhenDate.getMonth() > today.getMonth() || (fromWhenDate.getMonth() == today.getMonth() && fromWhenDate.getDate() >= today.getDate())){ // Can occur this year.
				year = today.getYear() + 1900;
				month = fromWhenDate.getMonth() + 1; //Months started at 0 so need to add 1.
				day = fromWhenDate.getDate();
			}else{
				year = today.getYear() + 1901;
				month = fromWhenDate.getMonth() + 1;
				day = fromWhenDate.getDate();
			}
			// Date takes the year minus 1900 and a zero-based month.
			this.whenDate = new Date(year - 1900, month - 1, day);
			this.when = String.valueOf(year) + "-" + month + "-" + day;
			// Each later check overwrites the earlier string. For example month 3 and day 5 give
			// "2025-03-05", and month 12 and day 5 give "2025-12-05".
			if(month < 10){
				this.when = String.valueOf(year) + "-0" + month + "-" + day;
			}if(day < 10){
				this.when = String.valueOf(year) + "-" + month + "-0" + day;
			}if(month < 10 && day < 10){
				this.when = String.valueOf(year) + "-0" + month + "-0" + day;
			}
		}else{ // Date is in the future
			throw new DateInvalidException();
		}
	}

	private boolean isDateValid(String date){
		try {
			DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			// Non-lenient parsing rejects dates such as "2023-02-30" instead of rolling them into
			// March.
			dateformat.setLenient(false);
			this.fromWhenDate = dateformat.parse(date);
		}
		catch (ParseException e) {
			return false;
		}
		return true;
	}

	/**
	 * For example "2025-03-05" gives {"2025", "03", "05"}; true picks fromWhen, false picks when.
	 */
	public String[] getDateArray(boolean fromWhen){
		String[] date;
		if(fromWhen){
			date = this.fromWhen.split("-");
		} else {
			date = this.when.split("-");
		}
		return date;
	}

	public static int getIdCount() {
		return idCounter;
	}

	public int getDaysLeft(){
		Date today = new Date();
		// Counts from the start of today, as whenDate starts at midnight.
		today = new Date(today.getYear(), today.getMonth(), today.getDate());
		// whenDate is set whenever construction succeeds. For example, today 2025-03-02 and
		// whenDate 2025-03-05 give 72 hours, which is 3 days.
		long differenceInMilliSeconds = this.whenDate.getTime() - today.getTime();
		// Difference in days, rounded since a daylight saving change makes a day 23 or 25 hours.
		int hours = (int) (differenceInMilliSeconds / (60 * 60 * 1000));
		return Math.round(hours / 24f);
	}

	public String getWhen(){
		return this.when;
	}

	public String getFromWhen(){
		return this.fromWhen;
	}

	public void setFromWhen(String fromWhen) {
		this.fromWhen = fromWhen;
	}

	public String getWho() {
		return who;
	}

	public void setWho(String who) {
		this.who = who;
	}

	public String getWhy() {
		return why;
	}

	public void setWhy(String why) {
		this.why = why;
	}

	public String getImageURL() {
		return this.imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setImageIcon(ImageIcon image) {
		this.image = image;
	}

	public ImageIcon getImage() {
		return this.image;
	}

	public void setImage(String url, Scalr.Rotation rotationDegrees) throws IOException {
		this.setImageURL(url);
		File file = new File(url);
		BufferedImage bufferedImage = ImageIO.read(file);
		// imgscalr scales to fit 200 pixels while keeping the aspect ratio.
		bufferedImage = Scalr.resize(bufferedImage, 200);
		if(rotationDegrees != null){
			bufferedImage = Scalr.rotate(bufferedImage, rotationDegrees);
		}

		// The JPEG writer refuses an alpha channel, so the image is first drawn onto an RGB one.
		BufferedImage rgbImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgbImage.createGraphics().drawImage(bufferedImage, 0, 0, Color.WHITE, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();     
		ImageIO.write(rgbImage, "jpeg", baos); 
		// The string form and the icon come from the same bytes, so the stored and displayed
		// images match.
		this.imageBytes = Base64.encodeBase64String(baos.toByteArray());

		this.image = new ImageIcon(baos.toByteArray());
	}
	
	/**
	 * Decodes the stored Base64 image, then scales, optionally rotates and re-encodes it, so both
	 * the string and the icon reflect the new rotation.
	 */
	public void setImageByBytes(String imageBytes, Scalr.Rotation rotationDegrees) throws IOException {

		
		byte[] imageData = Base64.decodeBase64(imageBytes);
				
		InputStream in = new ByteArrayInputStream(imageData);
		BufferedImage bufferedImage = ImageIO.read(in);
		
		bufferedImage = Scalr.resize(bufferedImage, 200);
		if(rotationDegrees != null){
			bufferedImage = Scalr.rotate(bufferedImage, rotationDegrees);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();     
		ImageIO.write(bufferedImage, "jpeg", baos); 
		this.imageBytes = Base64.encodeBase64String(baos.toByteArray());

		this.image = new ImageIcon(baos.toByteArray());
	}
	
	/**
	 * Takes the string as it is, without scaling, when an entry is loaded from the XML file.
	 */
	public void setImageBytes(String imageBytes){
		this.imageBytes = imageBytes;
		byte[] imageData = Base64.decodeBase64(this.imageBytes );

		this.image = new ImageIcon(imageData);
	}
	
	public String getImageBytes() {
		return this.imageBytes;
	}
	
	/**
	 * Depends only on imageBytes; CalendarHandler uses it to decide whether to write image
	 * elements.
	 */
	public boolean hasImage(){
		if(this.imageBytes == null){
			return false;
		}
		return true;
	}

	public static void setIdCount(int idCount) {
		Celebratee.idCounter = idCount;
	}

	/**
	 * An instance method, but it raises the counter shared by all instances.
	 */
	public void addToIdCount() {
		Celebratee.idCounter++;
		
	}

	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

}
