package com.allalin.androidreader.util;

import android.content.res.AssetManager;
import android.os.Build;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Picks the publication XML variant that fits the screen and scales dimensions and file names by
 * its multiplier.
 */
public class PublicationUtil {

	public static enum XmlTypes {
		/**
		 * Sizes are logical; getWidth and getHeight multiply by the multiplier, so PHONE_L is
		 * 2208x1242 in pixels.
		 */
		PHONE_S(568, 320, 2, true), //
		PHONE_M(667, 375, 2, true), //
		PHONE_L(736, 414, 3, true), //
		TABLET_S(1024, 600, 1, false), //
		TABLET_M(1280, 800, 1, false), //
		TABLET_IPAD(1024, 768, 1, false); //

		private int width; // width of xml
		private int height; // height of xml
		private int multiplier; // 1 tablet, 2 or 3 phone
		private boolean isPhone; // If false, is tablet

		XmlTypes(int width, int height, int multiplier, boolean isPhone) {
			this.width = width;
			this.height = height;
			this.multiplier = multiplier;
			this.isPhone = isPhone;
		}

		public int getRawWidth() {
			return this.width;
		}

		public int getRawHeight() {
			return this.height;
		}

		public int getWidth() {
			return this.width * this.getMultiplier();
		}

		public int getHeight() {
			return this.height * this.getMultiplier();
		}

		public int getMultiplier() {
			return multiplier;
		}

		public String getName() {
			return width + "x" + height;
		}

		public String filename() {
      // The 1024x768 layout uses the unqualified name; every other type gets publication_WxH.xml.
      if (this.width == 1024 && this.height == 768) {
        return "publication.xml";
      }
      return "publication_" + this.getName() + ".xml";
    }

		public boolean isPhone() {
			return isPhone;
		}

	}

	private static XmlTypes publicationXml;

	/**
	 * Returns early leaving publicationXml null when no XML matches, so callers must handle a null
	 * type.
	 */
	public static void setCorrectXmlAndDimension() {
		TMLog.ed(PublicationUtil.class,"setCorrectXmlAndDimension");
		Iterable<XmlTypes> xmls = findAllPublicationXmls();

		publicationXml = determineBestFitPublicationXml(xmls);
		
		if (publicationXml == null) {
		TMLog.e(PublicationUtil.class, "determineBestFitPublicationXml failed to find an xml file");
		return;
		}
		
		TMLog.d(PublicationUtil.class, publicationXml.name());

		int width = publicationXml.getWidth();
		int height = publicationXml.getHeight();

		TMLog.d(PublicationUtil.class,"Set xml dimension " + width + " x " + height);
		if(ReaderApplication.readeractivity != null) {
		  ReaderApplication.readeractivity.setDimensions(publicationXml.getWidth(), publicationXml.getHeight());
		}
		
		String filename = publicationXml.filename();
		TMLog.d(PublicationUtil.class,"Set xml filename " + filename);
		TwixlReaderAndroidActivity.publicationFilename = publicationXml.filename();
		
		// Kiosk only: fetch the publication xml right away
    if(ReaderApplication.appType == Publication.Type.kiosk){
      FileLocator.getPathForUrl(TwixlReaderAndroidActivity.publicationFilename, ReaderApplication.readeractivity, 0 ,0 ,0 ,false);
    }
	}

	private static Iterable<XmlTypes> findAllPublicationXmls() {
		TMLog.ed(PublicationUtil.class,"findAllPublicationXmls");
		// Search for xml files and return them
		Collection<XmlTypes> foundXmls = new ArrayList<XmlTypes>();

		for (XmlTypes xmlType : XmlTypes.values()) {
			TMLog.d(PublicationUtil.class, xmlType.filename());
			if(ReaderApplication.appType == Publication.Type.magazine) { //in magazine we have them in the apk
			  AssetManager assetManager = ReaderApplication.getAppContext().getResources().getAssets();
			  try {
			    // Opening the asset only tests that it exists; the stream is closed straight away.
			    InputStream foo = assetManager.open("magazine/" +xmlType.filename());
			    
			    //If this does not exist the catch will be entered so we can safely add it.
			    foo.close();
          foundXmls.add(xmlType);
        } catch (IOException e) {//If fails, file not found.
        }
			} else {
  			File xmlFile = FileLocator.getPathForUrl(xmlType.filename(), ReaderApplication.readeractivity, 0, 0, 0, false);
  			String path = xmlFile.toString();
  			TMLog.d(PublicationUtil.class,"Checking: " + path);
  			if (xmlFile != null && xmlFile.exists()) {
  				String ok = xmlFile.toString();
  				TMLog.d(PublicationUtil.class,"Found: " + ok);
  				foundXmls.add(xmlType);
  			}
			}
		}
		return foundXmls;
	}
	
	/**
	 * Uses every type as if all XMLs existed, so the result depends only on the screen.
	 */
	public static XmlTypes determineBestFitPublicationXmlForDevice(){
	  TMLog.ed(PublicationUtil.class,"determineBestFitPublicationXmlForDevice");
	  List<XmlTypes> foundXmls = Arrays.asList(XmlTypes.values());
    String typesList = String.valueOf(foundXmls);
    TMLog.d(PublicationUtil.class,"typesList: " + typesList);
    return determineBestFitPublicationXml(foundXmls);
	}

	/**
	 * Determine which xml fits this device the best
	 * @param foundXmls list of xml types (phone_s, tablet_m)
	 * @return the chosen xml type
	 */
	public static XmlTypes determineBestFitPublicationXml(Iterable<XmlTypes> foundXmls) {
		TMLog.ed(PublicationUtil.class , "determineBestFitPublicationXml");
		int width = ReaderApplication.width;
		int height = ReaderApplication.height;
		
		// Determine the request size: x is largest side
		int x = width > height ? width : height;
		int y = width > height ? height : width;

		TMLog.d(PublicationUtil.class,"----------------------------");
		TMLog.d(PublicationUtil.class,"Determine best fit for : width = " + x + " ||  height = " + y);
		
		String foundXmlsString =  String.valueOf(foundXmls);
		TMLog.d(PublicationUtil.class, "foundXmls: " + foundXmlsString);

		XmlTypes chosenXml = findNearestXml(foundXmls, x, y);

		if (chosenXml != null) {
			String foundXml = chosenXml.filename();
			TMLog.d(PublicationUtil.class, "The chosen xml : " + foundXml);
		} else {
			TMLog.e(PublicationUtil.class, "While determine best publication xml, no publication xmls found");
		}
		TMLog.d(PublicationUtil.class,"----------------------------");
		return chosenXml;
	}
	
	/**
	 * Return an xml that is the best fit, independent of the type. Just find the xml where
	 * the difference between widths and heights is the smallest
	 * @param foundXmls List of found xml filenames
	 * @param width Requested width
	 * @param height Requested height
	 * @return the xml file that fits the device the closet.
	 */
	private static XmlTypes findNearestXml(Iterable<XmlTypes> foundXmls, int width, int height) {
	  TMLog.ed(PublicationUtil.class , "findNearestXml");
		
		double minDiff = Integer.MAX_VALUE;
		XmlTypes bestFit = null;
		
		TMLog.d(PublicationUtil.class, "Finding nearest xml for : " + width + "x" + height);
		
		Iterable<XmlTypes> allowedXmls = getAllowedXmls(foundXmls);
		
		for (XmlTypes allowedXml: allowedXmls) {
			  String name = allowedXml.name();
			  TMLog.d(PublicationUtil.class, "Allowed & found xml type : " + name);
		}
		
		// Loop through the available xmls and determine which one is the best fit
		for (XmlTypes xml : allowedXmls) {
			// The xml is the best fit when the difference between widths and heights is the smallest
			double diffX = Math.abs(width - xml.getWidth());
			double diffY = Math.abs(height - xml.getHeight());
			
			int xmlWidth = xml.getWidth();
			int xmlHeight = xml.getHeight();
			TMLog.d(PublicationUtil.class, "Xml  = width : " + xmlWidth + " || height = " + xmlHeight);
			TMLog.d(PublicationUtil.class, "Diff = width " + diffX + " || height " + diffY );
			TMLog.d(PublicationUtil.class, "---");
				
			
			// Only the closer of the two sides counts, so a type matching one side exactly wins
			// regardless of the other; ties keep the earlier enum order.
			if (Math.min(diffX, diffY) < minDiff) {
				bestFit = xml;
				minDiff = Math.min(diffX, diffY);
			}
		}
		// Return the xml that fits the best
		return bestFit;
	}

	/**
	 * Return the allowed xml types. Is a subset of foundxmls.
	 */
	private static Iterable<XmlTypes> getAllowedXmls(Iterable<XmlTypes> foundXmls) {
		TMLog.ed(PublicationUtil.class,"getAllowedXmls");
		boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
    
		if (Build.MODEL.equalsIgnoreCase("ASUS Transformer Pad TF300T") || Build.MODEL.indexOf("TF300T")>=0) {
			isTablet = true;
		}
		if (Build.MODEL.indexOf("SM-T520")>=0) {
			isTablet = true;
		}
		TMLog.d(PublicationUtil.class, "Device type is " + (isTablet ? "tablet" : "phone"));
		// Tablets only get tablet xmls, phones get phone xmls when there are any
		if (isTablet) {
			// Tablets get only tablet types and may end with an empty list, making findNearestXml
			// return null.
			return extractXmls(foundXmls, false);
		} else { 
			// Phones fall back to all found types when no phone type exists.
			return hasPhoneXmls(foundXmls)? extractXmls(foundXmls, true) : foundXmls;
		}
	}
	
	/**
	 * Return an array containing either tablet xmls (when isPhone is false)
	 * or phone xmls (when isPhone is true)
	 * @param foundXmls all found xmls
	 */
	private static List<XmlTypes> extractXmls(Iterable<XmlTypes> foundXmls,
			boolean isPhone) {
		TMLog.ed(PublicationUtil.class,"extractXmls");
		List<XmlTypes> xmls = new ArrayList<XmlTypes>();
		
		for (XmlTypes type : foundXmls) {
			if (type.isPhone() == isPhone) {
				xmls.add(type);
			}
		}
		return xmls;
	}

	/**
	 * Determine if the foundXmls has phone xmls included.
	 * If this returns false it only contains tablet xmls.
	 * @param foundXmls list of xml types (phone_s, tablet_m)
	 * @return true when there are phone xmls in foundXmls
	 */
	private static boolean hasPhoneXmls(Iterable<XmlTypes> foundXmls) {
		TMLog.ed(PublicationUtil.class,"hasPhoneXmls");
		for(XmlTypes type : foundXmls) {
			if(type.isPhone()) {
				return true;
			}
		}
		return false;
	}
	
	
	
	public static String getDeviceType(){
	  TMLog.ed(PublicationUtil.class,"getDeviceType");
	  // add replaces for string compatibility
    return determineBestFitPublicationXmlForDevice().name().toLowerCase().replaceAll("tablet_s","android7").replaceAll("tablet_m","android10").replaceAll("tablet_ipad","ipad");
	}

  public static String getQualifiedFilename(String filename) {
    TMLog.ed(PublicationUtil.class,"getQualifiedFilename");
    // Determines the XML lazily on first use, which may also start a fetch in kiosk mode.
    if(publicationXml == null){
      setCorrectXmlAndDimension();
    }
    
    if(FilenameUtils.getExtension(filename).equalsIgnoreCase("pdf")){
      return filename;
    }
    
    if(publicationXml != null && publicationXml.getMultiplier() > 1){
      if(filename.contains("@" + publicationXml.getMultiplier()+"x.")){
        //Filename already contains a qualifier
        return filename;
      }    
      // Add a qualifier
      int position = filename.lastIndexOf('.');
      if(position != -1){
        String nameWithoutExt = filename.substring(0, position);
        String qualifier = "@"+publicationXml.getMultiplier()+"x";
        filename = nameWithoutExt+qualifier+filename.substring(position);
      }
    }
    
    return filename;
  }

	/**
	 * Scales by the multiplier and rounds, e.g. 10.3 with multiplier 3 gives 31; without a chosen
	 * XML only rounds.
	 */
	public static int getEffectiveDimension(double dimension) {
	  TMLog.ed(PublicationUtil.class,"getEffectiveDimension");
	  if (publicationXml != null) {
	    return (int) Math.round(dimension * publicationXml.getMultiplier());
	  } else {
	    return (int) Math.round(dimension);
	  }
	}

  public static XmlTypes getPublicationXmlType() {
    return publicationXml;
  }

}
