/*
 * Loads one language's strings from data/languages.xml into a map, and returns a key's text or the
 * key itself when none is loaded. The singleton tries the default locale's string, such as en_US,
 * and falls back to en_UK when no language element is named exactly that. Every load re-reads and
 * re-parses the whole file.
 */
package net.brateto.text;

import com.badlogic.gdx.Gdx;

import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Localization
{
	private static Localization instance = null;
	private HashMap<String, String> strings = null;
	private String locale = null;
	private Localization()
	{
		strings = new HashMap<String, String>();
		locale = Locale.getDefault().toString();
		if (!loadLanguage(locale))
		{
			loadLanguage("en_UK");
			locale = "en_UK";
		}
	}
	public static Localization getInstance()
	{
		if (instance == null) instance = new Localization();
		return instance;
	}
	public final String translate(String key)
	{
		String s = null;
		if (strings != null)
		{
			if ((s = strings.get(key)) != null) return s;
		}
		
		return key;
	}
	private boolean loadLanguage(String language)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(Gdx.files.internal("data/languages.xml").read());
			Element root = doc.getDocumentElement(); 
			NodeList languageList = root.getElementsByTagName("language");
			for (int i = 0, n = languageList.getLength(); i < n; i++)
			{
				Node language_node = languageList.item(i);
				NamedNodeMap attributes = language_node.getAttributes();
				
				String name = attributes.getNamedItem("name").getTextContent();
				if (name.equals(language))
				{
					// Clearing happens only after a name matches, so a failed load leaves earlier
					// strings in place.
					strings.clear();
					Element element = (Element)language_node; 
					NodeList stringList = element.getElementsByTagName("string");
					for (int p = 0, pn = stringList.getLength(); p < pn; p++)
					{
						Node string_node = stringList.item(p);
						attributes = string_node.getAttributes();
						String key = attributes.getNamedItem("key").getTextContent();
						String value = attributes.getNamedItem("value").getTextContent();
						// Both the literal <br /> text and the XdX marker become newline
						// characters.
						value = value.replace("<br />", "\n").replace("XdX", "\n");
						
						strings.put(key, value);
					}
					return true;
				}
			}
		}
		catch (Exception err)
		{
			// A read or parse error ends the load with false. So does a language or string element
			// that lacks its name, key or value attribute.
			return false;
		}
		return false;
	}
}
