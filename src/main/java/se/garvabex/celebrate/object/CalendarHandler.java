/*
 * Keeps celebratees in an XML file whose root "calendar" holds an "id" counter element and one
 * "event<N>" element per entry. Each entry has who, why, when, fromWhen, id and optional image and
 * imageUrl children. setCalendarPath must run first: it sets the static path shared by every
 * handler and creates the file if it is absent. Each other file method parses the file again with
 * JDOM, with DOCTYPE declarations refused, then reads or changes the tree and rewrites the whole
 * file pretty-printed.
 */
package se.garvabex.celebrate.object;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class CalendarHandler {

	/**
	 * Rebuilt from scratch on each getCalendar call.
	 */
	ArrayList<Celebratee> calendar;
	/**
	 * Static, so every handler instance sees the same current celebratee.
	 */
	static Celebratee currentCelebratee = null;
	Element xmlcalendar = new Element("calendar");
	/**
	 * Empty "calendar" document, which removeAllFromCalendar writes out as the cleared file.
	 */
	Document doc = new Document(xmlcalendar);
	/**
	 * Static, so all handlers use whichever path was set last.
	 */
	static String path;

	public void setCalendarPath(String path) {
		CalendarHandler.path = path;
		// For example "party" becomes "party.xml".
		if(!path.endsWith(".xml")){
			CalendarHandler.path += ".xml";
		}
		File file = new File(CalendarHandler.path);
		// An existing file is left as it is; a write failure is only printed, not thrown.
		if(file.exists() == false){
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(CalendarHandler.path));
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><calendar> </calendar>");
				out.close();
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Parses the file and turns every root child except the "id" counter into a Celebratee. The
	 * constructor derives the next anniversary from fromWhen, so the stored "when" text is never
	 * read. A fromWhen that fails to parse or lies in the future aborts the whole load with
	 * DateInvalidException.
	 */
	public ArrayList<Celebratee> getCalendar() throws DateInvalidException, JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		File xmlFile = new File(CalendarHandler.path);
		Document document = builder.build(xmlFile);
		Element rootNode = document.getRootElement();
		List<Element> list = rootNode.getChildren();
		this.calendar = new ArrayList<Celebratee>();
		for(Element element : list){
			if(!element.getName().equals("id")){
				Celebratee cel = new Celebratee(element.getChildText("who"), element.getChildText("why"), element.getChildText("fromWhen"));
				// Overrides the id the constructor took from the static counter.
				cel.setId(Integer.parseInt(element.getChildText("id")));
				
				// imageUrl is only read when an image is stored.
				if(element.getChildText("image") != null){
					cel.setImageBytes(element.getChildText("image"));
					cel.setImageURL(element.getChildText("imageUrl"));
				}
				
				this.calendar.add(cel);
			}
		}
		return this.calendar;
	}

	public static Celebratee getCurrentCelebratee() {
		return currentCelebratee;
	}

	public static void setCurrentCelebratee(Celebratee currentCelebratee) {
		CalendarHandler.currentCelebratee = currentCelebratee;
	}

	public void removeFromCalendar(Celebratee toBeRemoved) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		File xmlFile = new File(CalendarHandler.path);
		Document document = builder.build(xmlFile);
		Element rootNode = document.getRootElement();
		// Removes the element named after the id; if there is none, the file is rewritten
		// unchanged.
		rootNode.removeChild("event" + toBeRemoved.getId());
		XMLOutputter output = new XMLOutputter();
		output.setFormat(Format.getPrettyFormat());
		try (FileOutputStream out = new FileOutputStream(CalendarHandler.path)) {
			output.output(document, out);
		}
	}

	public void removeAllFromCalendar() throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		File xmlFile = new File(CalendarHandler.path);

		// Parsing first means a malformed file throws before anything is overwritten.
		Document document = builder.build(xmlFile);
		document.removeContent();
		XMLOutputter output = new XMLOutputter();
		output.setFormat(Format.getPrettyFormat());
		// Overwrites the file with the empty calendar document.
		try (FileOutputStream out = new FileOutputStream(CalendarHandler.path)) {
			output.output(doc, out);
		}
	}

	public Celebratee getFromCalendar(int id) throws JDOMException, IOException, DateInvalidException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		File xmlFile = new File(CalendarHandler.path);
		Celebratee toBeCelebrated = null;
		Document document = builder.build(xmlFile);
		// Lookup is by element name; an unknown id leaves element null and the next line throws
		// NullPointerException.
		Element element = document.getRootElement().getChild("event"+id);
		toBeCelebrated = new Celebratee(element.getChildText("who"), element.getChildText("why"), element.getChildText("fromWhen"));
		toBeCelebrated.setId(Integer.parseInt(element.getChildText("id")));
		
		if(element.getChildText("image") != null){
			toBeCelebrated.setImageBytes(element.getChildText("image"));
			toBeCelebrated.setImageURL(element.getChildText("imageUrl"));
		}
		
		return toBeCelebrated;
	}

	public void saveToCalendar(Celebratee toBeCelebrated) throws ParseException, IOException, JDOMException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		File xmlFile = new File(CalendarHandler.path);

		System.out.println(xmlFile);
		Document doc = builder.build(xmlFile);
		System.out.println(doc);

		// The "id" element holds the last id handed out. In a file without it, the current counter
		// is stored and the entry keeps its own id. Worked case: the stored value is 4, so the
		// counter becomes 5, the entry gets id 5 and the element is set to 5.
		Element id = doc.getRootElement().getChild("id");
		if(id == null){
			id = new Element("id").setText(String.valueOf(Celebratee.getIdCount()));
			doc.getRootElement().addContent(id);
		}else{
			int i = Integer.parseInt(id.getText());
			Celebratee.setIdCount(i + 1);
			toBeCelebrated.setId(Celebratee.getIdCount());
			id.setText(String.valueOf(Celebratee.getIdCount()));
		}
		
		// Moves the shared counter past the id just used, to 6 in the example above.
		toBeCelebrated.addToIdCount();
		
		// The id in the element name is how remove, get and edit find the entry.
		Element event = new Element("event" + toBeCelebrated.getId());
		event.addContent(new Element("who").setText(toBeCelebrated.getWho()));
		event.addContent(new Element("why").setText(toBeCelebrated.getWhy()));
		event.addContent(new Element("when").setText(toBeCelebrated.getWhen()));
		event.addContent(new Element("fromWhen").setText(toBeCelebrated.getFromWhen()));
		event.addContent(new Element("id").setText(String.valueOf(toBeCelebrated.getId())));
		// Image children are only written when image bytes are set.
		if(toBeCelebrated.hasImage()){
			event.addContent(new Element("image").setText(toBeCelebrated.getImageBytes()));
			event.addContent(new Element("imageUrl").setText(toBeCelebrated.getImageURL()));
		}

		doc.getRootElement().addContent(event);

		XMLOutputter output = new XMLOutputter();
		output.setFormat(Format.getPrettyFormat());
		try (FileOutputStream out = new FileOutputStream(xmlFile)) {
			output.output(doc, out);
		}
	}

	/**
	 * Finds the event by the id of toBeEdited; the id of edited is ignored. Only the text children
	 * that differ are rewritten. A missing who, why, when or fromWhen child throws outside the
	 * handler below.
	 */
	public void editInCalendar(Celebratee toBeEdited, Celebratee edited) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		File xmlFile = new File(CalendarHandler.path);
		Document doc = builder.build(xmlFile);

		Element event = doc.getRootElement().getChild("event" + toBeEdited.getId());

		if(!event.getChildText("who").equals(edited.getWho())){
			event.getChild("who").setText(edited.getWho());
		}
		if(!event.getChildText("why").equals(edited.getWhy())){
			event.getChild("why").setText(edited.getWhy());
		}
		if(!event.getChildText("when").equals(edited.getWhen())){
			event.getChild("when").setText(edited.getWhen());
		}
		if(!event.getChildText("fromWhen").equals(edited.getFromWhen())){
			event.getChild("fromWhen").setText(edited.getFromWhen());
		}
		
		// A missing image or imageUrl element ends up in the NullPointerException handler, which
		// writes both anew.
		try {
			event.getChild("image");
			if(!event.getChildText("image").equals(edited.getImageBytes())){
				event.getChild("image").setText(edited.getImageBytes());
				
			}
			
			if(!event.getChildText("imageUrl").equals(edited.getImageURL())){
				event.getChild("imageUrl").setText(edited.getImageURL());
			}
		}catch(NullPointerException e) {
			
			// If edited has no image, nothing changes here, so an event stored without an image
			// stays without one.
			if(edited.hasImage()){
				// Drops whichever of the pair exists, so a lone leftover child is not duplicated.
				event.removeChild("image");
				event.removeChild("imageUrl");
				event.addContent(new Element("image").setText(edited.getImageBytes()));
				event.addContent(new Element("imageUrl").setText(edited.getImageURL()));
			}
		}

		XMLOutputter output = new XMLOutputter();
		output.setFormat(Format.getPrettyFormat());
		try (FileOutputStream out = new FileOutputStream(CalendarHandler.path)) {
			output.output(doc, out);
		}
	}

}
