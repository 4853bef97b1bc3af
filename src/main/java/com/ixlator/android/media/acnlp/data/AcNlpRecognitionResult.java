package com.ixlator.android.media.acnlp.data;

import java.util.List;

/**
 * Recognition outcome; every getter returns the raw field, so any of them may give null.
 */
public class AcNlpRecognitionResult
{

	private int	                       operation;
	private String	                   model;
	private String	                   osVersion;
	private String	                   audioroute;
	private String	                   audioenv;
	private List<AcNlpUserResult>	   results;

	/**
	 * Get number of results
	 * 
	 * @return number of results
	 */
	public int getNumOfResults()
	{
		if( results != null )
		{
			return results.size();
		}
		return 0;
	}

	/**
	 * Get operation
	 * 
	 * @return operation
	 */
	public int getOperation()
	{
		return operation;
	}

	/**
	 * 
	 * @return model
	 */
	public String getModel()
	{
		return model;
	}

	/**
	 * Get OS version
	 * 
	 * @return OS version
	 */
	public String getOsVersion()
	{
		return osVersion;
	}

	/**
	 * Get list of results
	 * 
	 * @return list of results
	 */
	public List<AcNlpUserResult> getResults()
	{
		return results;
	}

	/**
	 * Get audio route
	 * 
	 * @return audio route
	 */
	public String getAudioRoute()
	{
		return audioroute;
	}

	/**
	 * Get audio environment
	 * 
	 * @return audio environment
	 */
	public String getAudioEnv()
	{
		return audioenv;
	}

	/**
	 * Get spoken name.
	 * The name is taken from the first entry in the results
	 * 
	 * @return name if found, empty string otherwise
	 */
	public String getSpokenName()
	{
		// Empty results give an empty string; null name parts appear as the text "null", e.g.
		// "John null".
		String fullName = "";
		if( results != null && results.size() > 0 )
		{
			AcNlpUserResult result = results.get( 0 );
			fullName = result.firstname + " " + result.lastname;
		}
		return fullName;
	}

	/**
	 * Get all entries
	 * 
	 * @return entries as string
	 */
	public String getObjectAsString()
	{
		StringBuilder result = new StringBuilder();

		// A null results list is reported as 0 contacts, as in getNumOfResults.
		result.append( "Nr of contacts found(" + getNumOfResults() + ")" );
		result.append( "\r\n\r\n" );

		result.append( "Spoken name: " + getSpokenName() );
		result.append( "\r\n\r\n" );

		if( results != null )
		for( AcNlpUserResult ur : results )
		{
			// Null entries and entries without options are skipped entirely, so their name is not
			// printed either.
			if( ur != null && ur.options != null )
			{
				result.append( "---------------------\r\n" );
				result.append( "found contact: name: " + ur.getFullName() + "\r\n" );
				for( AcNlpUserOption uo : ur.options )
				{
					result.append( "found contact: extension: " + uo.extension + "\r\n" );

					// Home, mobile and department lines are printed only when the value is
					// non-empty; extension is always printed, even when null.
					if( uo.home != null && !uo.home.equals( "" ) )
					{
						result.append( "found contact: home: " + uo.home + "\r\n" );
					}

					if( uo.mobile != null && !uo.mobile.equals( "" ) )
					{
						result.append( "found contact: mobile: " + uo.mobile + "\r\n" );
					}

					if( uo.department != null && !uo.department.equals( "" ) )
					{
						result.append( "found contact: department: " + uo.department + "\r\n" );
					}

					result.append( "---------------------" );
					result.append( "\r\n" );
				}
			}
		}

		return result.toString();
	}

	@Override
	public String toString() 
	{
		return "AcNlpRecognitionResult{" +
				"operation=" + operation +
				", model='" + model + '\'' +
				", osVersion='" + osVersion + '\'' +
				", audioroute='" + audioroute + '\'' +
				", audioenv='" + audioenv + '\'' +
				", results=" + results +
				'}';
	}




}
