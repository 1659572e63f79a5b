/*
 * Parses a local XML file with an XmlPullParser in one of two ways: readFile walks the events and
 * prints each start tag, end tag and escaped text run to standard output, while readXMLArray walks
 * the same kinds of events to fill dorvetixMetaData records and returns them as a list. In the
 * list path, each start tag records its name in a shared field. Tags whose names begin with
 * dorvetix also open a record at the start tag and close it at the end tag. The next text event is
 * converted and stored in the record field that the recorded name selects. The parser, the current
 * record, the current name and the result list are instance state, so one reader should parse one
 * file at a time.
 */
package com.dorvetix;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class reads XML data from a local file and builds an array list of
 * image metadata entries
 */
public class XMLReader {

	/**
	 * Result of the latest readXMLArray call; replaced by a new empty list at the start of each
	 * call, so the reader never adds to a list it returned earlier.
	 */
	ArrayList<dorvetixMetaData> al = null;

	/**
	 * Single parser reused for every file; stays null if the factory fails in the constructor, in
	 * which case both read methods skip parsing.
	 */
	XmlPullParser xpp = null;

	/**
	 * Record that text is written into. It is created here so text before the first dorvetix
	 * element has somewhere to go, but that record is never added to the list.
	 */
	dorvetixMetaData imd = null;

	public XMLReader() {

		try {

			// Note: System property org.xmlpull.v1.XmlPullParserFactory is
			// checked before default property
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(
					System.getProperty(XmlPullParserFactory.PROPERTY_NAME),
					null);

			// With namespace processing on, getName returns the local name and getNamespace the
			// element's URI, which the two print methods show in braces before the name.
			factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

			xpp = factory.newPullParser();

			System.out.println("parser implementation class is "
					+ xpp.getClass());

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		imd = new dorvetixMetaData();

	}

	public void readFile(String input) {

		if (xpp != null) {
			try {

				// try-with-resources closes the reader once parsing ends or throws; each exception
				// is only printed, so a missing or malformed file ends parsing without the caller
				// being told.
				try (FileReader reader = new FileReader(input)) {
					xpp.setInput(reader);

					processDocument(xpp);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reused out-parameter for getTextCharacters: index 0 receives the start offset and index 1
	 * the length of the current text inside the returned buffer.
	 */
	int[] holderForStartAndLength = new int[2];

	public void processDocument(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		int eventType = xpp.getEventType();

		// A do-while, so the event current at entry, START_DOCUMENT right after setInput, is
		// handled before the first next(); the loop stops once next() returns END_DOCUMENT.
		do {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				System.out.println("Start document");

			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				System.out.println("End document");

			} else if (eventType == XmlPullParser.START_TAG) {
				processStartElement(xpp);

			} else if (eventType == XmlPullParser.END_TAG) {
				processEndElement(xpp);

			} else if (eventType == XmlPullParser.TEXT) {
				processText(xpp);
			}
			eventType = xpp.next();

		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	public void processStartElement(XmlPullParser xpp) {
		String name = xpp.getName();
		String uri = xpp.getNamespace();
		if ("".equals(uri))
			System.out.println("Start element: " + name);
		else
			System.out.println("Start element: {" + uri + "}" + name);
	}

	public void processEndElement(XmlPullParser xpp) {
		String name = xpp.getName();
		String uri = xpp.getNamespace();

		if ("".equals(uri))
			System.out.println("End element: " + name);
		else
			System.out.println("End element:   {" + uri + "}" + name);
	}

	/**
	 * 
	 * Note: In order to avoid creating new strings we obtain underlying
	 * character array and process characters
	 * 
	 * @param xpp
	 * @throws XmlPullParserException
	 */
	public void processText(XmlPullParser xpp) throws XmlPullParserException {
		char ch[] = xpp.getTextCharacters(holderForStartAndLength);
		int start = holderForStartAndLength[0];
		int length = holderForStartAndLength[1];

		System.out.print("Characters:    \"");

		// Only the slice from start for length characters belongs to this event. Backslash, quote,
		// newline, carriage return and tab are escaped, so the text a"b followed by a line break
		// prints as a\"b\n inside the quotes.
		for (int i = start; i < start + length; i++) {
			switch (ch[i]) {
			case '\\':
				System.out.print("\\\\");
				break;
			case '"':
				System.out.print("\\\"");
				break;
			case '\n':
				System.out.print("\\n");
				break;
			case '\r':
				System.out.print("\\r");
				break;
			case '\t':
				System.out.print("\\t");
				break;
			default:
				System.out.print(ch[i]);
				break;
			}

		}

		System.out.print("\"\n");

	}

	/**
	 * Read XML from file and return array of image metadata entries
	 */
	public ArrayList<dorvetixMetaData> readXMLArray(String input) {

		// New list on every call, so records from an earlier file never mix in; if the parser is
		// missing or the file cannot be opened or parsed, the list returned holds only the records
		// closed before the failure, possibly none.
		al = new ArrayList<dorvetixMetaData>();

		if (xpp != null) {
			try {

				try (FileReader reader = new FileReader(input)) {
					xpp.setInput(reader);

					processXMLDocument(xpp);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return al;

	}

	public void processXMLDocument(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		int eventType = xpp.getEventType();

		// Same loop shape as processDocument, but text goes into records instead of to standard
		// output.
		do {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				// Document boundaries are ignored
				;

			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				;

			} else if (eventType == XmlPullParser.START_TAG) {
				processXMLStartElement(xpp);

			} else if (eventType == XmlPullParser.END_TAG) {
				processXMLEndElement(xpp);

			} else if (eventType == XmlPullParser.TEXT) {
				processXMLText(xpp);
			}

			eventType = xpp.next();

		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Name of the open field: the most recent start tag, cleared at its end tag so that the
	 * whitespace between fields matches none. processXMLText matches text against it.
	 */
	String name = null;

	public void processXMLStartElement(XmlPullParser xpp) {
		name = xpp.getName();
		// Any element whose local name begins with dorvetix starts a new record, and its end tag
		// adds that record to the list.
		if (name.startsWith("dorvetix")) {
			// Fresh record for each dorvetix element; fields absent from the XML keep what the
			// dorvetixMetaData constructor gives them. The prefix test is case-sensitive, unlike
			// the field names matched in processXMLText.
			imd = new dorvetixMetaData();
			System.out.println("Start element: " + name);
		}
	}

	public void processXMLEndElement(XmlPullParser xpp) {
		name = xpp.getName();
		if (name.startsWith("dorvetix")) {
			// The record is added at its end tag, not at its start, so it enters the list only
			// after all its field texts have been stored.
			al.add(imd);
			System.out.println("End element: " + name);
		}
		// Cleared to empty rather than null so processXMLText can still call equalsIgnoreCase on
		// it for the text between elements.
		name = "";
	}

	String text = null;

	/**
	 * Stores the text of the current element in the matching metadata field
	 * 
	 * @param xpp
	 * @throws XmlPullParserException
	 */
	public void processXMLText(XmlPullParser xpp) throws XmlPullParserException {

		// getText returns the raw text of the event; string fields store it untrimmed, and numeric
		// fields go through the parse helpers.
		text = xpp.getText();

		if (imd != null) {
			// Field names are compared ignoring case, so ROW_ID and row_id fill the same field; a
			// name with no branch, including the dorvetix element itself, leaves the text unused.
			if (name.equalsIgnoreCase("row_id")) {
				imd.row_id = getLongValue(text);
			} else if (name.equalsIgnoreCase("clock_datetime")) {
				// Datetime fields hold milliseconds since the epoch as a long; text that does not
				// parse becomes 0, giving a Date at the epoch rather than an error.
				imd.clock_datetime = new Date(getLongValue(text));
			} else if (name.equalsIgnoreCase("image_uri")) {
				imd.image_uri = text;
			} else if (name.equalsIgnoreCase("image_path")) {
				imd.image_path = text;
			} else if (name.equalsIgnoreCase("image_file_name")) {
				imd.image_file_name = text;
			} else if (name.equalsIgnoreCase("image_checksum")) {
				imd.image_checksum = text;
			} else if (name.equalsIgnoreCase("camera_parameters")) {
				imd.camera_parameters = text;			
			} else if (name.equalsIgnoreCase("hd_image_uri")) {
				imd.hd_image_uri = text;
			} else if (name.equalsIgnoreCase("hd_image_path")) {
				imd.hd_image_path = text;
			} else if (name.equalsIgnoreCase("hd_image_file_name")) {
				imd.hd_image_file_name = text;
			} else if (name.equalsIgnoreCase("hd_image_checksum")) {
				imd.hd_image_checksum = text;				
			} else if (name.equalsIgnoreCase("sequence_name")) {
				imd.sequence_name = text;
			} else if (name.equalsIgnoreCase("sequence_number")) {
				imd.sequence_number = getIntValue(text);
			} else if (name.equalsIgnoreCase("gps_latitude")) {
				imd.gps_latitude = getFloatValue(text);
			} else if (name.equalsIgnoreCase("gps_longitude")) {
				imd.gps_longitude = getFloatValue(text);
			} else if (name.equalsIgnoreCase("gps_altitude")) {
				imd.gps_altitude = getFloatValue(text);
			} else if (name.equalsIgnoreCase("gps_bearing")) {
				imd.gps_bearing = getFloatValue(text);
			} else if (name.equalsIgnoreCase("gps_speed")) {
				imd.gps_speed = getFloatValue(text);
			} else if (name.equalsIgnoreCase("gps_accuracy")) {
				imd.gps_accuracy = getFloatValue(text);
			} else if (name.equalsIgnoreCase("gps_datetime")) {
				imd.gps_datetime = new Date(getLongValue(text));
			} else if (name.equalsIgnoreCase("net_latitude")) {
				imd.net_latitude = getFloatValue(text);
			} else if (name.equalsIgnoreCase("net_longitude")) {
				imd.net_longitude = getFloatValue(text);
			} else if (name.equalsIgnoreCase("net_accuracy")) {
				imd.net_accuracy = getFloatValue(text);
			} else if (name.equalsIgnoreCase("net_datetime")) {
				imd.net_datetime = new Date(getLongValue(text));
			} else if (name.equalsIgnoreCase("accelerometer_x")) {
				imd.accelerometer_x = getFloatValue(text);
			} else if (name.equalsIgnoreCase("accelerometer_y")) {
				imd.accelerometer_y = getFloatValue(text);
			} else if (name.equalsIgnoreCase("accelerometer_z")) {
				imd.accelerometer_z = getFloatValue(text);				
			} else if (name.equalsIgnoreCase("magnetic_field_x")) {
					imd.magnetic_field_x = getFloatValue(text);
			} else if (name.equalsIgnoreCase("magnetic_field_y")) {
					imd.magnetic_field_y = getFloatValue(text);
			} else if (name.equalsIgnoreCase("magnetic_field_z")) {
					imd.magnetic_field_z = getFloatValue(text);
			} else if (name.equalsIgnoreCase("orientation_x")) {
					imd.orientation_x = getFloatValue(text);
			} else if (name.equalsIgnoreCase("orientation_y")) {
					imd.orientation_y = getFloatValue(text);
			} else if (name.equalsIgnoreCase("orientation_z")) {
					imd.orientation_z = getFloatValue(text);
			} else if (name.equalsIgnoreCase("light")) {
				imd.light = getFloatValue(text);
		    } else if (name.equalsIgnoreCase("proximity")) {
					imd.proximity = getFloatValue(text);
			} else if (name.equalsIgnoreCase("temperature")) {
				imd.temperature = getFloatValue(text);
			}

		}

	}

	/**
	 * Parse helpers return 0 instead of throwing when the text is not a number, so a bad value and
	 * a real 0 look the same in the record.
	 */
	private int getIntValue(String p) {
		int i = 0;

		try {
			i = Integer.parseInt(p);
		} catch (NumberFormatException e) {
		}

		return i;

	}

	private long getLongValue(String p) {
		long i = 0;

		try {
			// Long.parseLong accepts only digits with an optional sign, so text with surrounding
			// whitespace falls to 0, whereas Float.parseFloat ignores leading and trailing
			// whitespace.
			i = Long.parseLong(p);
		} catch (NumberFormatException e) {
			// There was an error parsing the value - so do nothing here
		}

		return i;

	}

	private float getFloatValue(String p) {
		float i = 0.0f;

		try {
			i = Float.parseFloat(p);
		} catch (NumberFormatException e) {
		}

		return i;
	}

}
