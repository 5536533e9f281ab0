/*
 * Declares a fetch that is run by connect() and released by finalize(), with a result code that
 * callers set and read; the three constants are the possible result codes.
 */
package oms.dataconnection.helper.httpget;

import java.io.IOException;
import java.net.MalformedURLException;

public interface DataConnection
{
	public static final int RESULT_SUCCESS = 0 ;
	public static final int RESULT_FAILURE_NETWORK = 1 ;
	public static final int RESULT_FAILURE_SERVER = 2 ;
	
	public int getResult() ;
	public void setResult(int res) ;
	
	public void connect() throws MalformedURLException, IOException ;
	public void finalize() ;
}
