/*
 * Reads tm_settings.plist from the app's assets as soon as the object is constructed and collects
 * its entries into a flat map that get returns. SAX callbacks buffer the text of every element
 * except plist and dict. A key element sets the pending key, and the next value element is stored
 * under it: true and false become Booleans, and anything else is stored as its text. A parse error
 * is only logged, and the map keeps whatever entries were read before it.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.content.res.AssetManager;

import com.allalin.androidreader.extra.TMLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsPlistHandler extends DefaultHandler
{
	private HashMap <String, Object> props;
	private String tmpKey;
	private boolean isKey = true;
	
	public SettingsPlistHandler(Context c)
	{
		this.props = new HashMap<String, Object>();
		this.tmpKey = "";
		
		try
		{
			SAXParserFactory sf = SAXParserFactory.newInstance();
			SAXParser sp = sf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			xr.setContentHandler(this);
			
			AssetManager am = c.getAssets();
			InputStream is = am.open("tm_settings.plist");
			
			InputSource xmlInputSource = new InputSource(is);
			xmlInputSource.setEncoding("UTF-8");
			
			xr.parse(xmlInputSource);  
        }  
        catch (Exception e) 
        { 
        	TMLog.e(getClass(), e.getMessage());
        }
	}
	
	public Map<String, Object> get()
	{
		return props;
	}
	
	StringBuffer buff = null;
	boolean buffering = false;

	public void characters(char[] ac, int i, int j) throws SAXException
	{
		// Text can arrive in several chunks for one element, so it is appended until endElement.
		if (buffering) 
			buff.append(ac, i, j);
	}

	public void endElement(String s, String s1, String s2) throws SAXException
	{
		// Skipping dict means the keys of nested dictionaries land in the same map, and a repeated
		// key overwrites the earlier value.
		if (s1.equals("plist") || s1.equals("dict"))
			return;
		
		buffering = false;
		
		if (isKey)
		{
			tmpKey = buff.toString();
		}
		else
		{	
			switch (s1) 
			{
				case "true" :
					props.put(tmpKey, true); 
					break;
					
				case "false" :
					props.put(tmpKey, false);
					break;
					
				default : 
					String val = buff.toString();
					props.put(tmpKey, val); 
			}
		}
	}

	public void startElement(String s, String s1, String s2, Attributes attributes) throws SAXException
	{
		if (s1.equals("plist") || s1.equals("dict"))
			return;
		
		buffering = true;
		buff = new StringBuffer("");
		isKey = s1.equals("key") ? true : false;
	}
}
