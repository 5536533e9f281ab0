/*
 * Fetches one URL, given as a system property, through DataConnectionSubcontent, going through a
 * proxy when proxy_host is set, and prints progress from the onDataReceived override. Exceptions
 * from connect are turned into a result code with setResult, and the code reads that result back
 * before touching the response. Only on success does it print the content type, length and
 * encoding, the body as a string and any multipart parts. finalize comes last, after every field
 * of the response has been read.
 */
package oms.dataconnection.helper.httpget;

import static org.junit.Assert.assertNotNull;

import java.io.FileNotFoundException;
import java.io.IOException;

import oms.dataconnection.helper.httpget.subcontent.HttpEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library as an app uses it, with Robolectric as the Android host:
 * mvn -q test -Dtest=Example -Durl=http://localhost:8000/file.txt [-Dproxy_host=… -Dproxy_port=…]
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void fetch()
	{
		// Sends the library's Android log calls, which Robolectric captures, to standard output so
		// they show up next to the printed results.
		ShadowLog.stream = System.out ;
		
		String url = System.getProperty("url") ;
		assertNotNull("give -Durl=http://localhost:8000/file.txt", url) ;
		String proxy_host = System.getProperty("proxy_host") ;
		// Without -Dproxy_port the port is 0, and proxy_host stays null unless it is given.
		int proxy_port = Integer.parseInt(System.getProperty("proxy_port", "0")) ;
		
		DataConnectionSubcontent http = new DataConnectionSubcontent(url, "*/*", "Example",
				proxy_host, proxy_port)
		{
			@Override
			protected void onDataReceived(int len_read, int size, int total)
			{
				System.out.println("received " + len_read + " bytes, " + size + " of " + total) ;
			}
		} ;
		
		try
		{
			http.connect() ;
			http.setResult(DataConnection.RESULT_SUCCESS) ;
		}
		catch(FileNotFoundException e)
		{
			// FileNotFoundException extends IOException, so this clause has to stay before the
			// general one to be reached at all; HttpGetTest shows that a 404 ends up here.
			http.setResult(DataConnection.RESULT_FAILURE_SERVER) ;
		}
		catch(IOException e)
		{
			System.out.println(e) ;
			http.setResult(DataConnection.RESULT_FAILURE_NETWORK) ;
		}
		
		// The array is indexed by the result code, so its order has to follow the values of the
		// RESULT_ constants.
		String[] names = { "RESULT_SUCCESS", "RESULT_FAILURE_NETWORK", "RESULT_FAILURE_SERVER" } ;
		System.out.println("result: " + http.getResult() + " " + names[http.getResult()]) ;
		
		if( http.getResult() == DataConnection.RESULT_SUCCESS )
		{
			System.out.println("type: " + http.content_type + ", length: " + http.content_length
					+ ", encoding: " + http.content_encoding) ;
			System.out.println(http.getResponseString()) ;
			if( http.content != null )
			{
				for( HttpEntity part : http.content )
				{
					System.out.println("part type: " + part.type + ", id: " + part.id + ", data: "
							+ (part.data == null ? "" : new String(part.data))) ;
				}
			}
		}
		
		http.finalize() ;
	}
}
