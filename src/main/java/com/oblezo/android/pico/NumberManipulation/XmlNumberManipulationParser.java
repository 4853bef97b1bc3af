/*
 * Parses NumberManipulation.xml from the app's database directory as UTF-8 with a new
 * XmlNumberManipulationHandler, whose endDocument publishes the result to
 * NumberManipulationManager. Any error, including a missing file, is only logged.
 */
package com.oblezo.android.pico.NumberManipulation;

import android.util.Log;
import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.FileInputStream;

public class XmlNumberManipulationParser {

	private static final String TAG = "XmlNumberManipulationParser";
	public static String xmlfileName = AndroidAdapter.getContext().getDatabasePath("NumberManipulation.xml").getPath();

	public void parse (){
		try{
			XmlNumberManipulationHandler xmlNumberManipulationHander = new XmlNumberManipulationHandler();
			Xml.parse(new FileInputStream(xmlfileName), Xml.Encoding.UTF_8, xmlNumberManipulationHander);
		}
		catch(Exception ex){
			Log.e(TAG, "" + ex);
		}
	}
	
}
