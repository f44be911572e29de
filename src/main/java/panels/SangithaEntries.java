package panels;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The raaga data of /Resources/raaga.xml: Chakra, Raaga (the melakarta) and Janya elements with
 * Name attributes, each Janya holding its Arohana and Avarohana. The file is parsed once, here.
 */
public class SangithaEntries {

	private final Document document;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public SangithaEntries() throws SAXException, ParserConfigurationException, IOException {
		try (InputStream in = SangithaEntries.class.getResourceAsStream("/Resources/raaga.xml")) {
			if (in == null) {
				throw new IOException("/Resources/raaga.xml ದೊರೆಯಲಿಲ್ಲ");
			}
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	/**
	 * The names for one combo box. Level 1 gives the chakras, 2 the melas of the chakra, 3 the
	 * janyas of that chakra's mela. An unknown name gives an empty list.
	 */
	public List<String> getComboboxList(int level, String chakra, String raaga) {
		String path;
		if (level == 1) {
			path = "/Sangitha/Chakra/@Name";
		} else if (level == 2) {
			path = "/Sangitha/Chakra[@Name='" + chakra + "']/Raaga/@Name";
		} else {
			path = "/Sangitha/Chakra[@Name='" + chakra + "']/Raaga[@Name='" + raaga + "']/Janya/@Name";
		}
		List<String> names = new ArrayList<String>();
		try {
			NodeList nodes = (NodeList) xpath.evaluate(path, document, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				names.add(nodes.item(i).getNodeValue());
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return names;
	}

	/**
	 * The arohana (index 0) and avarohana (index 1) of the first Janya the XPath finds; two empty
	 * strings when it finds none.
	 */
	public List<String> getArohaAvarohana(String strPath) throws XPathExpressionException {
		List<String> swaras = new ArrayList<String>();
		Element janya = (Element) xpath.evaluate(strPath, document, XPathConstants.NODE);
		swaras.add(janya == null ? "" : xpath.evaluate("Arohana", janya).trim());
		swaras.add(janya == null ? "" : xpath.evaluate("Avarohana", janya).trim());
		return swaras;
	}
}
