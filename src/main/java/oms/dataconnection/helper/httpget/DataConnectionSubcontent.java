/*
 * Fetches an HTTP response through DataHttp and, when its Content-Type is multipart, splits the
 * body into parts. getResponseBody reads the raw body, takes the boundary from the Content-Type
 * and decodes a gzip or deflate body. getContentArray then calls getContent repeatedly: each call
 * parses one part's header with HttpHeader and its data with HttpEntity, and returns the offset of
 * the next part, or -1 at the closing delimiter or on error. The parts are stored in content,
 * which stays unassigned for a non-multipart reply or when no part parses.
 */
package oms.dataconnection.helper.httpget;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oms.dataconnection.helper.httpget.subcontent.HttpEntity;
import oms.dataconnection.helper.httpget.subcontent.HttpHeader;

public class DataConnectionSubcontent extends DataHttp
{
	public static final String TAG = "DataConnectionSubcontent";
	
	/**
	 * Parts in body order; assigned only when at least one part parsed, so callers must allow
	 * null.
	 */
	public HttpEntity[] content ;
	
	public DataConnectionSubcontent(String url, String accept, String user_agent)
	{
		super(url, accept, user_agent);
	}

	public DataConnectionSubcontent(String url, String accept, String user_agent,
			String proxy_host, int proxy_port)
	{
		super(url, accept, user_agent, proxy_host, proxy_port);
	}

	@Override
	public void getResponseBody() throws IOException
	{
		// Reads the whole raw body; content_type and content_encoding were already filled by
		// getResponseHeader, which connect calls before this method.
		super.getResponseBody();
		
		// A response without a Content-Type is not multipart.
		String contenttype_lowcase = content_type == null ? "" : content_type.toLowerCase()  ;
		
		if( !contenttype_lowcase.startsWith("multipart/") )
		{
			Log.d(TAG, "content-type: "+content_type+", url="+url);
			return ;
		}
		
		// Searching the lower-cased copy makes the parameter name case-insensitive, while the
		// substring below is taken from the original so the boundary keeps its case.
		int index = contenttype_lowcase.indexOf("boundary=") ;
		if( index <= 0 )
		{
			Log.d(TAG, "boundary not found");
			return ;
		}
		
		// Skips the 9 characters of "boundary=". A quoted boundary ends at its closing quote, a bare
		// one at the next parameter.
		String boundary = content_type.substring(index + 9) ;
		// Example: boundary="xy"; a=1 yields xy, and boundary=xy ; a=1 yields xy after the trim; a
		// bare boundary with no later parameter is kept whole.
		if( boundary.startsWith("\"") && boundary.indexOf('"', 1) > 0 )
		{
			boundary = boundary.substring(1, boundary.indexOf('"', 1)) ;
		}
		else if( boundary.indexOf(';') >= 0 )
		{
			boundary = boundary.substring(0, boundary.indexOf(';')).trim() ;
		}
		
		// A gzip or deflate body is decoded first, so the parts are searched in the plain bytes;
		// content_encoding is cleared because body no longer holds the encoded bytes.
		InputStream is = getResponseInputStream(null) ;
		// A null stream means the body is not gzip or deflate, so body is searched as received.
		if( is != null )
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream() ;
			byte[] tmp = new byte[4096] ;
			int len_read = is.read(tmp) ;
			while( len_read >= 0 )
			{
				os.write(tmp, 0, len_read) ;
				len_read = is.read(tmp) ;
			}
			body = os.toByteArray() ;
			content_encoding = null ;
		}
		
		getContentArray(boundary) ;
	}
	
	/**
	 * Walks body from offset 0, adding one part per getContent call until it returns a negative
	 * offset; a part that fails to parse ends the walk, but parts collected before it are kept.
	 */
	protected void getContentArray(String boundary)
	{
		Vector<HttpEntity> v = new Vector<HttpEntity>() ;
		
		int index = 0 ;
		while( index >= 0 )
		{
			index = getContent(index, boundary, v) ;
		}
		
		int length = v.size() ;
		if( length > 0 )
		{
			content = new HttpEntity[length] ;
			// Copies into a typed HttpEntity array, since Vector.toArray() returns Object[].
			System.arraycopy(v.toArray(), 0, content, 0, length) ;
		}
		else
		{
			Log.d(TAG, "getContent() return size 0");
		}
	}
	
	/**
	 * Parses one part starting at index and returns the offset just past its data, or -1. For
	 * every part after the first it skips up to two CR or LF bytes left after the previous data,
	 * then expects two dashes and the boundary; two more dashes right after that mark the final
	 * delimiter. Example with boundary ab: at offset 0, "--ab\r\n" moves index to 6, where header
	 * parsing starts.
	 */
	protected int getContent(int index, String boundary, 
			Vector<HttpEntity> v)
	{
		if( index > 0 )
		{
			if( index < body.length && HttpHeader.markCharacter(body[index]) == HttpHeader.MC_CR_OR_LF )
			{
				index ++ ;
			}
			if( index < body.length && HttpHeader.markCharacter(body[index]) == HttpHeader.MC_CR_OR_LF )
			{
				index ++ ;
			}
		}
		
		// Encoded with the platform default charset, as HttpEntity.parse does with its own search
		// pattern.
		byte[] delimiter = ("--" + boundary).getBytes() ;
		
		// A missing delimiter is not an error here; header parsing simply starts at the current
		// offset.
		if( HttpEntity.beginwith(body, index, delimiter) )
		{
			index += delimiter.length ;
			
			if( HttpEntity.beginwith(body, index, "--".getBytes()) )
			{
				return -1 ; // multipart end
			}
			
			if( index < body.length && HttpHeader.markCharacter(body[index]) == HttpHeader.MC_CR_OR_LF )
			{
				index ++ ;
			}
			if( index < body.length && HttpHeader.markCharacter(body[index]) == HttpHeader.MC_CR_OR_LF )
			{
				index ++ ;
			}
		}
		
		// parse header
		
		HttpHeader header = new HttpHeader() ;
		// Returns the offset just after the blank line that ends the part's headers, or -1.
		index = header.parse(body, index) ;
		if( index < 0 )
			return index ;
		
		HttpEntity entity = new HttpEntity() ;
		index = entity.parse(body, index, header, boundary) ;
		if( index < 0 )
			return index ;
		
		v.add(entity) ;
		
		return index ;
	}
}
