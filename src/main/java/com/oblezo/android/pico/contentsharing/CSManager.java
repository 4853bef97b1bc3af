/*
 * Talks to a content-sharing HTTP service: it uploads files as multipart requests, and it fetches
 * status, metadata, thumbnails and content or deletes items by access token and content id. One
 * shared instance holds the endpoint path, the credentials, the address list and the current index
 * into that list. Every request URL is built from the address at that index. After a response,
 * setNewIp moves to the next address when the device is connected and the status is 5xx or 0, so
 * the following request goes to another server. Methods return the HTTP status, with 0 meaning no
 * response code was obtained.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixlator.android.cmmsclient.http.AcceptAllTrustManager;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSManager 
{
	public static final String TAG = "CSManager";

	/**
	 * Creates the single instance on the first call and returns that same object afterwards, so
	 * values set by init are seen by every caller.
	 */
	public static CSManager getInstanec() 
	{
		if(instance == null)
		{
			instance = new CSManager();
		}
		
		return instance;
	}
	
	private static CSManager instance;
	
	//=================================================================
	private CSManager(){}
	//=================================================================

	private String endPoint;
	private int addressIndex;
	private List<IPHolder> adresses;
	private String userName;
	private String password;
	
	/**
	 * Must be called before any request, because getUrl reads adresses and endPoint. addressIndex
	 * is left as it was, so an earlier rotation still applies.
	 */
	public void init(String endPoint , List<IPHolder> adresses ,String userName ,String password)
	{
		this.endPoint = endPoint;
		this.userName = userName;
		this.password = password;
		this.adresses = adresses;
	}
	
	/**
	 * Uploads the file, then polls getStatus while the server answers 202, and fills msg only when
	 * an accessToken header came back and the address was not switched. Every other path returns
	 * 0. Example: the first getStatus returns 202, so the loop polls at most twice more with
	 * one-second pauses, for at most three getStatus calls; if the last one is still 202, 202 is
	 * returned.
	 */
	public int uploadContent(String fileLocation , String description , String ccId 
							, String contentType ,ContentSharingMessage.ContentSharingMessageDetails msg
							, MultipartUtility.ProgressListener listener)
    {
		Log.d(TAG, "uploadContent: "+fileLocation);
		int status = 0;
		File file = new File(fileLocation);
		Log.d(TAG, "file.length() "+file.length());
		try 
		{
			MultipartUtility client = new MultipartUtility(getConnection("uploadContent"), "UTF-8");
			client.addHeaderField("userName", userName);
			client.addHeaderField("password", password);
			// The null checks leave absent description, ccId and contentType out of the request
			// headers entirely.
			if (description != null) 
			{
				client.addHeaderField("description", description);
			}
			if (ccId != null) 
			{
				client.addHeaderField("type", ccId);
			} 
			if (contentType != null) 
			{
				client.addHeaderField("format", contentType);
			}
	
				client.connect();
			
			client.addFilePart("fileUpload", file , listener );
			
			status = client.finish();
			// The content id is the bare local file name, and later requests send it as the
			// fileName header.
			String contentId = file.getName();
			String accessToken = client.getHeaderResponse("accessToken");
			if(accessToken != null)
			{
				Log.d(TAG, "receieved status:"+status+" , accessToken:"+accessToken);
				// The upload status goes through setNewIp: 5xx or 0 rotates the address, skips
				// polling and leaves msg untouched, so the method returns 0.
				boolean changedIp = setNewIp(status);
				if(!changedIp)
				{
					if(accessToken!= null )
					{
						status = getStatus(accessToken, contentId);
						Log.d(TAG, "getStatus status  "+status);
					
						int picoSyncFileResultCounter = 0;
						while(picoSyncFileResultCounter<2 && status == HttpURLConnection.HTTP_ACCEPTED)
						{
							Thread.sleep(1000);
							status = getStatus(accessToken, contentId);
							Log.d(TAG, picoSyncFileResultCounter+": getStatus status  ="+status);
							picoSyncFileResultCounter++;
						}
					}
					msg.setContentId(contentId);
					msg.setAccessToken(accessToken);
					// The description field of msg receives ccId, the value sent as the type
					// header, not the description argument.
					msg.setDescription(ccId);
					return status;
				}
			}
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "eERRRROR", e);
		}  catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// Reached when no accessToken came back, when the address was switched, or after an
		// exception.
		return 0;
	}
	
	/**
	 * Sends a GET to getStatus with the token and content id as headers. If anything throws before
	 * the code is read, the result stays 0, which also makes setNewIp rotate while connected.
	 */
	public int getStatus(String accessToken,String contentId)
	{
		int status = 0;
		try
		{
			Log.d(TAG, "getStatus: "+contentId);
			HttpURLConnection connection = getConnection("getStatus");
			makeConnection(connection, "GET", accessToken, contentId);
			status = connection.getResponseCode();
			Log.d(TAG, "status: "+status );
			setNewIp(status);
			connection.disconnect();
		}
		catch(Exception e)
		{
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * Same flow as getStatus, but using the DELETE method against the deleteContent command.
	 */
	public int deleteContent(String accessToken,String contentId)
	{
		int status = 0;
		try 
		{
			Log.d(TAG, "deleteContent: "+contentId);
			HttpURLConnection connection = getConnection("deleteContent");
			makeConnection(connection, "DELETE", accessToken, contentId);
			status = connection.getResponseCode();
			setNewIp(status);
			Log.d(TAG, "status: "+status );
			connection.disconnect();
		}
		catch(Exception e)
		{
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * Reads the response body only when the address was kept, and returns just the status code.
	 */
	public int getMetaData(String accessToken,String contentId)
	{
		int status = 0;
		try
		{
			Log.d(TAG, "getMetaData: "+contentId);
			HttpURLConnection connection = getConnection("getMetaData");
			makeConnection(connection, "GET", accessToken, contentId);
			status = connection.getResponseCode();
			Log.d(TAG, "status: "+status );
			boolean changedIp = setNewIp(status);
			if(!changedIp)
			{
				String body = getBody(connection);
				bodyToJson(body);
			}
			connection.disconnect();
		}
		catch (Exception e)
		{
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * Stores the response bytes in holder.thumbnail only for a 200 response with the address kept;
	 * otherwise holder is untouched.
	 */
	public int getThumbnail(String accessToken,String contentId,CSThumbnailHolder holder)
	{
		int status = 0;
		try
		{
			Log.d(TAG, "getThumbnail: "+contentId);
			HttpURLConnection connection = getConnection("getThumbnail");
			makeConnection(connection, "GET", accessToken, contentId);
			status = connection.getResponseCode();
			Log.d(TAG, "status: "+status );
			boolean changedIp = setNewIp(status);
			if(!changedIp && status == HttpURLConnection.HTTP_OK)
			{
				InputStream inputStream = connection.getInputStream();
				holder.thumbnail = toByteArray(inputStream);
			}
			connection.disconnect();
		}
		catch(Exception e)
		{
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * With a holder, the whole body goes into holder.thumbnail. Without one, the body is written
	 * to filePath, and status becomes 0 if the file is missing afterwards.
	 */
	public int getContent(String accessToken,String contentId,String filePath
												,MultipartUtility.ProgressListener listener
												,CSThumbnailHolder holder)
	{
		int status = 0;
		try
		{
			Log.d(TAG, "getContent: "+contentId);
			HttpURLConnection connection = getConnection("getContent");
			makeConnection(connection, "GET", accessToken, contentId);
			status = connection.getResponseCode();
			Log.d(TAG, "status: "+status );
			boolean changedIp = setNewIp(status);
			if(!changedIp && status == HttpURLConnection.HTTP_OK)
			{
				InputStream inputStream = connection.getInputStream();
				if(holder != null)
				{
					holder.thumbnail = toByteArray(inputStream);
				}
				else
				{
					// getContentLength is -1 when the server gives no length, and that value is
					// passed on as the listener's total.
					saveInputStreamToFile(inputStream, filePath , listener , connection.getContentLength());
					if(!new File(filePath).exists())
					{
						status = 0;
					}
				}
			}
			connection.disconnect();
		}
		catch(Exception e)
		{
			setNewIp(status);
			Log.e(TAG, "ERROR", e);
		}
		return status;
	}
	
	/**
	 * Replaces any existing destination file and copies the stream in 1 KB chunks. On an IO
	 * failure it deletes the partial file, which is how getContent detects the failure. Example:
	 * reads of 1024, 1024 and 452 bytes report 1024, 2048 and 2500. The input stream is closed on
	 * every path.
	 */
	private void saveInputStreamToFile(InputStream inputStream
										,String destinationLocation
										,MultipartUtility.ProgressListener listener
										,long totalLength)
	{
		OutputStream out = null;
		try
		{
			File file = new File(destinationLocation);
			if(file.exists())
			{
				file.delete();
			}
			out = new FileOutputStream(file);
			
			final int bufferSize = 1024;
			byte[] bytes = new byte[bufferSize];
			int count;
			try
			{
				int totalCount = 0;
				while ((count = inputStream.read(bytes)) != -1) 
				{
					out.write(bytes, 0, count);
					if(listener!=null)
					{
						// The running total is only kept while a listener is present, since
						// nothing else reads it.
						totalCount+=count;
						listener.transferred(totalCount, totalLength);
					}
				}
				
				out.flush();
		
			} 
			finally 
			{
				try 
				{
					out.close();
				} catch (Exception e) 
				{
					Log.e(TAG, "ERROR",e);
				}
			}
		}
		catch (FileNotFoundException e1)
		{
			Log.e(TAG, "ERROR",e1);
			new File(destinationLocation).delete();
		}
		catch (IOException e2)
		{
			Log.e(TAG, "ERROR",e2);
			new File(destinationLocation).delete();
		}
		finally
		{
			try 
			{
				inputStream.close();
			} 
			catch (IOException e)
			{
				Log.e(TAG, "ERROR",e);
			}
		}
	}
	
	/**
	 * Reads until end of stream into memory; a large body is held whole in the returned array.
	 */
	private byte[] toByteArray(InputStream is) throws IOException 
	{ 
	    ByteArrayOutputStream out = new ByteArrayOutputStream(); 
	 	byte[] buffer = new byte[1024];
	    int count = 0;
	    while(count!=-1)
	    { 
	    	count = is.read(buffer);
	    	if(count!=-1)
	    	{
	    		out.write(buffer, 0, count);
	    	}
	    } 
	    out.close();
	    Log.d(TAG, "out.size() "+out.size());
	    return out.toByteArray();
	}
	
	/**
	 * Chooses the parser by the first character. A body starting with neither '[' nor '{' leaves
	 * json null, so null is returned, as it is on a parse error.
	 */
	private JSONObject bodyToJson(String body)
	{
		Log.d(TAG, "json body: "+body);
		Object json = null;
		try 
		{
			if(body.startsWith("["))
			{
				json = new JSONArray(body);
			}
			else if(body.startsWith("{"))
			{
				json = new JSONObject(body);
			}
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "ERROR", e);
			return null;
		}
		return (JSONObject) json;
	}
	
	/**
	 * Returns null when getInputStream throws, which HttpURLConnection does for error status
	 * codes.
	 */
	private String getBody(HttpURLConnection connection)
	{
		String body = null;
		try
		{
			InputStream inputStream = connection.getInputStream();
			body = readStream(inputStream);
		}catch (IOException e){}
		return body;
	}
	
	/**
	 * Joins lines without separators. A read error ends the loop and returns what was read so far.
	 */
	private String readStream(InputStream in) 
	{
	    BufferedReader reader = null;
	    StringBuffer response = new StringBuffer();
	    try 
	    {
	        reader = new BufferedReader(new InputStreamReader(in));
	        String line = "";
	        while ((line = reader.readLine()) != null) 
	        {
	            response.append(line);
	        }
	    } 
	    catch (IOException e) 
	    {
	        
	    } 
	    finally 
	    {
	        if (reader != null) 
	        {
	            try 
	            {
	                reader.close();
	            } 
	            catch (IOException e) 
	            {
	            }
	        }
	    }
	    return response.toString();
	}
	
	/**
	 * Calls CSUtils.initCS when the user name is empty; only then is the URL built from the
	 * current address.
	 */
	private HttpURLConnection getConnection(String command) throws IOException
    {
    	fixDetails();
    	URL url = new URL(getUrl(command));
    	HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    	
    	if(PicoUtils.getStringBoolean(R.string.cs_trust_all_certificates))
		{
	    	if(connection instanceof HttpsURLConnection)
	    	{
				try
				{					
					// Create a trust manager that does not validate certificate chains
					TrustManager[] trustAllCerts = new TrustManager[] { new AcceptAllTrustManager() };
	
					// Install the all-trusting trust manager
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, trustAllCerts, null);
					((HttpsURLConnection)connection).setSSLSocketFactory(sc.getSocketFactory());
					
					// Create all-trusting host name verifier
					HostnameVerifier allHostsValid = new HostnameVerifier() 
					{
						@Override
						public boolean verify(String hostname, SSLSession session) 
						{
							return true;
						}
					};
						((HttpsURLConnection)connection).setHostnameVerifier(allHostsValid);
						
						Log.d(TAG, "cs_trust_all_certificates");
				} 
				catch (KeyManagementException e) 
				{
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
		    }		
		}
    	
		return connection;
    }
	
    private String getUrl(String command)
    {
    	String url = adresses.get(addressIndex)+"/v1.0/" + endPoint + "/"+command;
    	Log.d(TAG, "adresses.get(addressIndex) "+url);
    	return url;
    }
    
    /**
     * Rotates only while the device reports a connection, so failures while offline do not cycle
     * addresses. Example: with three addresses, index 2 and status 503, the index becomes (2+1)%3
     * = 0.
     */
    private boolean setNewIp(int status)
    {
    	boolean changedIp = false;
    	ConnectivityManager manager = (ConnectivityManager)AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(NetworkUtils.isNetworkConnected(manager))
    	{
    		if((status>=500 && status<600) || status == 0)
    		{
    			addressIndex = (addressIndex+1) % adresses.size();
    			Log.d(TAG, "switch adress to: "+adresses.get(addressIndex).toString());
    			changedIp = true;
    		}
    	}
    	return changedIp;
    }
    
    private void fixDetails()
    {
    	if(userName==null||userName.equals(""))
    	{
    		CSUtils.initCS(AndroidAdapter.getContext());
    	}
    }
    
	/**
	 * Every call sends the credentials as headers, and the content id travels in the fileName
	 * header.
	 */
	private void makeConnection(HttpURLConnection connection
								,String method,String accessToken
								,String fileName)throws IOException
	{
		connection.setRequestMethod(method);
		connection.setRequestProperty("accessToken", accessToken);
		connection.setRequestProperty("fileName", fileName);
		connection.setRequestProperty("userName", userName);
		connection.setRequestProperty("password", password);
		connection.connect();
	}
	
}
