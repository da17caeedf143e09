/*
 * Looks up Play in-app product details for magazine covers and special issues through the billing
 * service held statically on BaseActivity, and reads the list of owned purchases. Both lookup
 * methods turn their items into product ids, send them to getSkuDetails in batches, and build one
 * result object from each JSON detail string that comes back, keeping its product id and price.
 * They return null when the context or service is missing, when the input list is empty, or when a
 * batch comes back with a non-zero response code, so the service must be bound before any call.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;

import org.json.JSONObject;

public class BillingInfo {

	/**
	 * get Payable Covers
	 */
	public static ArrayList<PublicationDate> getPayableCovers(Context mContext, ArrayList<PublicationDate> allTheCoversOfYear) {
		// Returns null rather than an empty list when nothing can be queried; with a non-null
		// context and service, a null cover list throws here.
		if (mContext != null && BaseActivity.billingService != null && allTheCoversOfYear.size() != 0) { 
            ArrayList<String> allTheCoversIdsList = new ArrayList<String>();
            for (PublicationDate pDate : allTheCoversOfYear) {
            	// Each cover's product id is the key of its first publication in lower case; a
            	// cover with no publications throws IndexOutOfBoundsException here, before any
            	// query and outside the try block.
            	allTheCoversIdsList.add(pDate.getPublicationList().get(0).getPublicationKey().toLowerCase());
			}
            
            ArrayList<PublicationDate> payableCovers = new ArrayList<PublicationDate>();
            while(allTheCoversIdsList.size() > 0) {
            	// At most 19 ids go into each request: 45 covers give batches of 19, 19 and 7, so
            	// getSkuDetails is called three times.
            	ArrayList<String> packageList = new ArrayList<String>(allTheCoversIdsList.subList(0, Math.min(19, allTheCoversIdsList.size())));
            	// removeAll drops every equal string, so an id that appears twice is queried only
            	// once; the list still shrinks on each pass, which is what ends the loop.
            	allTheCoversIdsList.removeAll(packageList);
	            Bundle querySkus = new Bundle();
	            querySkus.putStringArrayList("ITEM_ID_LIST", packageList);
	        	
	            try {
					Bundle skuDetails;
					// Uses version 3 of the in-app billing API and asks for one-time ("inapp")
					// products of this app's package.
					skuDetails = BaseActivity.billingService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
					if (skuDetails == null) return null;
	            	
		            int response = skuDetails.getInt("RESPONSE_CODE");
		            // Response code 0 means success; any other code abandons the remaining batches
		            // and returns null, discarding results already collected.
		            if (response == 0) {
		                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						
						if(responseList!=null){
			                // Only products the store knows come back, so the result can have
			                // fewer entries than there are covers, in the order the responses list
			                // them.
			                for (String thisResponse : responseList) {
			                    JSONObject object;
								object = new JSONObject(thisResponse);
			                    String sku = object.getString("productId");
			                    String price = object.getString("price");
								PublicationDate pubDate = new PublicationDate("", new ArrayList<Publication>());
								
								// Strips a euro sign at the end or the start, then turns decimal
								// commas into dots and removes plain and non-breaking spaces:
								// "4,99 €" and "€ 4,99" both become "4.99".
								if(price!= null && price.length() > 0 && price.charAt(price.length()-1)=='€'){
									pubDate.setPrice(price.substring(0,price.length()-1).replace(",", ".").replace(" ", "").replace("\u00a0", ""));
								}else if(price!= null && price.length() > 0 && price.charAt(0)=='€'){
									pubDate.setPrice(price.substring(1,price.length()).replace(",", ".").replace(" ", "").replace("\u00a0", ""));
								}else{
									// A price with no euro sign gets only the comma and space
									// cleanup, so any other currency symbol stays in the string.
									pubDate.setPrice(price.replace(",", ".").replace(" ", "").replace("\u00a0", ""));
								}
								// The date key holds the product id in upper case, while the
								// queries were sent in lower case.
								pubDate.setPublicationDateKey(sku.toUpperCase());
								payableCovers.add(pubDate);
				    		}
		                }
		            } else {
		            	return null;
		            }
				} catch (Exception e) {
					// Any failure, such as a remote-call error or malformed JSON, also makes the
					// whole lookup return null.
					return null;
				}
	        
			}
            return payableCovers;
            
		}
		return null;
	}
	
	/**
	 * get Payable ExtraCovers
	 */
	public static ArrayList<Publication> getPayableExtraCovers(Context mContext, ArrayList<Publication> allTheExtraCoversOfYear) {
		// The SKU details are queried in batches of at most 19 ids
		
		if (mContext != null && BaseActivity.billingService != null && allTheExtraCoversOfYear.size() != 0) { 
            ArrayList<String> allTheExtraCoversIdsList = new ArrayList<String>();
			for (Publication pub : allTheExtraCoversOfYear) {
				// Special-issue product ids are "lvspecials" followed by the publication date
				// exactly as the publication returns it.
				allTheExtraCoversIdsList.add("LV".toLowerCase()+"specials"+pub.getPublicationDate());
			}
	        ArrayList<Publication> payableExtraCovers = new ArrayList<Publication>();
	        while(allTheExtraCoversIdsList.size() > 0) {
	        	
	            ArrayList<String> packageList = new ArrayList<String>(allTheExtraCoversIdsList.subList(0, Math.min(19, allTheExtraCoversIdsList.size())));
	        	
	            allTheExtraCoversIdsList.removeAll(packageList);
	        	
	            Bundle querySkus = new Bundle();
	            querySkus.putStringArrayList("ITEM_ID_LIST", packageList);
	            try {
	                // The reply is not checked for null here; a null Bundle throws inside the try
	                // and is caught below.
	                Bundle skuDetails = BaseActivity.billingService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
	            	
		            int response = skuDetails.getInt("RESPONSE_CODE");
		            if (response == 0) {
		                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						if(responseList!=null){
			                for (String thisResponse : responseList) {
			                    JSONObject object;
								object = new JSONObject(thisResponse);
			                    String sku = object.getString("productId");
			                    String price = object.getString("price");
			                    // The raw price string and product id are passed on unchanged,
			                    // without the euro and comma cleanup that cover prices get.
			                    payableExtraCovers.add(new Publication(price, sku));
				    		}
		                }
		            } else {
		            	return null;
		            }
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        
			}
            return payableExtraCovers;
		}
		return null;
	}
	
	public static void getPurchases(Context mContext){
		try {
		    // BaseActivity.billingService is not checked for null here, so this call needs the
		    // service to be bound.
		    Bundle ownedItems = BaseActivity.billingService.getPurchases(3, mContext.getPackageName(), "inapp", null);

		    int response = ownedItems.getInt("RESPONSE_CODE");
		    if (response == 0) {
		       ArrayList<String> ownedSkus =
		          ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		       ArrayList<String>  purchaseDataList =
		                       ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		       ArrayList<String>  signatureList =
		                       ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		       String continuationToken =
		                       ownedItems.getString("INAPP_CONTINUATION_TOKEN");

		       for (int i = 0; i < purchaseDataList.size(); ++i) {
		          String purchaseData = purchaseDataList.get(i);
		          String signature = signatureList.get(i);
		          String sku = ownedSkus.get(i);
		          
		       }
		    }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
