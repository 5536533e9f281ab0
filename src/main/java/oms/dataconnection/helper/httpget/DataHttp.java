/*
 * Performs one HTTP request and keeps the whole reply in memory. connect() opens the link,
 * directly or through an HTTP proxy, applies the timeouts and sends Accept, User-Agent and
 * Accept-Encoding through setRequestHeader. For a 200 reply it then calls getResponseHeader and
 * getResponseBody, which subclasses may override. The raw, possibly compressed bytes stay in body
 * next to content_type, content_length and content_encoding, and getResponseInputStream and
 * getResponseString decode them on demand; finalize() disconnects.
 */
package oms.dataconnection.helper.httpget;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class DataHttp implements DataConnection
{	
	protected String proxy_host ;
	protected int proxy_port ;
	
	protected String user_agent ;
	protected String accept ;

	/**
	 * Only setResult changes it; connect leaves it alone, so it starts at 0, the value of
	 * RESULT_SUCCESS.
	 */
	protected int result ;
	
	public int getResult()
	{
		return result ;
	}
	
	public void setResult(int res)
	{
		result = res ;
	}
	
	public static final String CMWAP_PROXY_HOST = "10.0.0.172" ;
	public static final int CMWAP_PROXY_PORT = 80 ;
	
	/**
	 * Milliseconds, as HttpURLConnection's timeout setters expect: 30 s to connect and 90 s
	 * between reads.
	 */
	public static final int TIMEOUT_CONNECT = 30 * 1000 ;
	public static final int TIMEOUT_READ = 90 * 1000 ;
	
	public static final String TAG = "DataHttp";
	
	public String url ;
	
	protected HttpURLConnection connection ;
	
	/**
	 * When this is gzip or deflate, body holds the compressed bytes.
	 */
	public String content_encoding ; 
	
	public String content_type ;
	/**
	 * -1 when the server sent no length, which sends getResponseBody to its read-to-end branch.
	 */
	public int content_length ;
	public byte[] body ;
	
	public DataHttp(String url, String accept, String user_agent, 
			String proxy_host, int proxy_port)
	{
		this(url, accept, user_agent) ;
		this.proxy_host = proxy_host ;
		this.proxy_port = proxy_port ;
	}
	
	public DataHttp(String url, String accept, String user_agent)
	{
		this.url = url ;
		this.accept = accept ;
		this.user_agent = user_agent ;
	}
	
	/**
	 * Final so the order stays fixed: request headers must be set before connection.connect(), and
	 * the header fields must be filled before getResponseBody runs. A non-positive status throws
	 * IOException and any status other than 200 throws FileNotFoundException; in both cases no
	 * body is read.
	 */
	public final void connect() throws MalformedURLException, IOException
	{
		URL url = new URL(this.url) ;
	
		if( proxy_host != null && proxy_host.length() > 0 )
		{
			// A missing port falls back to CMWAP_PROXY_PORT and is written back to the field.
			if( proxy_port <= 0 )
				proxy_port = CMWAP_PROXY_PORT ;
			
			Proxy proxy = new Proxy(Proxy.Type.HTTP, 
					new InetSocketAddress(proxy_host, proxy_port)) ;
			
			connection = (HttpURLConnection)url.openConnection(proxy);
		}
		else
		{		
			connection = (HttpURLConnection)url.openConnection();
		}
		
		if( connection == null )
		{
			throw new IOException("URLConnection instance is null");
		}
		
		Log.d(TAG, "Open connection") ;
		connection.setConnectTimeout(TIMEOUT_CONNECT) ;
		connection.setReadTimeout(TIMEOUT_READ) ;
			

		setRequestHeader() ;
		
		connection.connect();
				
		int resp_code = connection.getResponseCode() ;
		if( resp_code <= 0 )
		{
			throw new IOException();
		}
		
		if( resp_code != HttpURLConnection.HTTP_OK )
		{
			throw new FileNotFoundException();
		}
		
		getResponseHeader() ;
		getResponseBody() ;		
	}
	
	/**
	 * Because the request accepts gzip and deflate, body may arrive compressed; content_encoding
	 * records which, and getResponseInputStream decodes it.
	 */
	public void setRequestHeader()
	{
		if( connection == null )
			return ;
		
		if( accept != null )
			connection.setRequestProperty("Accept", accept) ;
		
		if( user_agent != null )
			connection.setRequestProperty("User-Agent", user_agent) ;
		
		connection.setRequestProperty("Accept-Encoding", "gzip, deflate") ;
	}
	
	public void getResponseHeader()
	{		
		content_type = connection.getContentType() ;
		content_length = connection.getContentLength() ;
		
		content_encoding = connection.getContentEncoding() ;
	}
	
	/**
	 * With a known length it reads at most content_length bytes, capping each read to what
	 * remains, and stops early at end of stream, so body can be shorter than announced but never
	 * longer. Example: content_length 5000 gives reads of 2048, 2048 and 904. Without a length it
	 * reads to end of stream. Every chunk is reported to onDataReceived.
	 */
	public void getResponseBody() throws IOException
	{
		InputStream is = new BufferedInputStream(connection.getInputStream()) ;
		
		if( content_length > 0 )
		{
			// grow with the data actually received instead of trusting the announced length
			ByteArrayOutputStream os = new ByteArrayOutputStream() ;
			byte[] tmp = new byte[2048] ;
			int len_read_total = 0 ;
			while( len_read_total < content_length )
			{
				int len_read =  is.read(tmp, 0, Math.min(tmp.length, content_length - len_read_total)) ;
				if( len_read < 0 )
				{
					break ;
				}
				else
				{
					os.write(tmp, 0, len_read) ;
					len_read_total += len_read ;
					
					onDataReceived(len_read, len_read_total, content_length) ;
				}
			}
			body = os.toByteArray() ;
			os.close() ;
		}
		else
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream() ;
			byte[] tmp = new byte[2048] ;
			
			int len_read = is.read(tmp) ;
			while( len_read >= 0 )
			{
				if( len_read > 0 )
				{
					os.write(tmp, 0, len_read) ;					
				}
				
				// total -1 tells the callback that the full size is unknown; this call also
				// happens for zero-byte reads.
				onDataReceived(len_read, os.size(), -1) ;
				
				len_read = is.read(tmp) ;
			}
			
			body = os.toByteArray() ;		
			
			if( os != null )
			{
				os.close() ;
			}
		}
		
		if( is != null )
		{
			is.close() ;
		}
	}
	
	/**
	 * Progress hook, empty here; receives the chunk size, the bytes received so far and the
	 * announced total or -1.
	 */
	protected void onDataReceived(int len_read, int size, int total)
	{
		
	}
	
	/**
	 * Also the DataConnection release method; nulling connection makes a second call do nothing,
	 * and as an override of Object.finalize the garbage collector may run it too.
	 */
	@Override
	public void finalize()
	{
		if( connection != null )
		{
			Log.d(TAG, "Close connection") ;
			connection.disconnect() ;
			connection = null ; 
		}
	}
	
	public String getResponseString()
	{
		String charset = null ;
		
		if( content_type != null )
		{
			// Case-sensitive search; everything after "charset=" is taken, so "text/html;
			// charset=utf-8" gives "utf-8".
			int index = content_type.indexOf("charset=") ;
			if( index >= 0 )
				charset = content_type.substring(index + 8) ;
		}
		
		return getResponseString(charset) ;
	}
	
	/**
	 * Returns a decompressing stream over body for gzip or deflate and null otherwise, including
	 * for a null body or no encoding; charset is not used. A gzip body whose header cannot be read
	 * also gives null.
	 */
	public InputStream getResponseInputStream(String charset)
	{
		if( body == null )
		{
			return null ;
		}
		
		InputStream is = null ;
		
		if( content_encoding != null )
		{
			try
			{
				if( content_encoding.equalsIgnoreCase("gzip") )
				{
					is = new GZIPInputStream(new ByteArrayInputStream(body)) ;
				}
				else if( content_encoding.equalsIgnoreCase("deflate") )
				{
					is = new InflaterInputStream(new ByteArrayInputStream(body)) ;
				}
			}
			catch(IOException e)
			{
				e.printStackTrace() ;
			}
		}
		
		return is ;
	}
	
	/**
	 * A compressed body is inflated first, then converted with charset; a null or unsupported
	 * charset falls back to the platform default. A read error midway keeps the bytes decoded up
	 * to that point.
	 */
	public String getResponseString(String charset)
	{
		if( body == null )
		{
			return null ;
		}
		
		InputStream is = getResponseInputStream(charset) ;
		
		byte[] body_decoded = body ;

		if( is != null )
		{
			// Four times the compressed size as a first guess: a 1000-byte body starts with a
			// 4000-byte buffer, which still grows when needed.
			ByteArrayOutputStream os = new ByteArrayOutputStream(body.length << 2) ;		
			byte[] buff = new byte[4096] ;
			try
			{
				int size = is.read(buff) ;
				while( size >= 0 )
				{
					if( size > 0 )
					{
						os.write(buff, 0, size) ;
					}
					size = is.read(buff) ;
				}
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				os.flush() ;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			body_decoded = os.toByteArray() ;
		}
		
		String ret = null ;
		if( charset != null )
		{
			try
			{
				ret = new String(body_decoded, charset) ;
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace() ;
			}
			
		}
		
		if( ret == null )
		{
			ret = new String(body_decoded) ;
		}

		return ret ;
	}
}
