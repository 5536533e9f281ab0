/*
 * Holds one part of a multipart body: its Content-Type, Content-Id and data bytes. parse finds
 * where the data ends, from the part's Content-Length or by searching for CRLF followed by the
 * delimiter, copies the bytes and returns the offset just past them. match and beginwith are the
 * byte searches used here and by DataConnectionSubcontent.
 */
package oms.dataconnection.helper.httpget.subcontent;

public class HttpEntity
{
	public String type ;
	public String id ;
	public byte[] data ;
	
	/**
	 * Returns -1 when the end lies past body, the transfer encoding is unsupported or no delimiter
	 * follows. Example: data at 100, no Content-Length and "\r\n--ab" found at 140 give length 40
	 * and return 140; a zero-length part leaves data null.
	 */
	public int parse(byte[] body, int index, HttpHeader header, String boundary)
	{		
		type = header.getHeader("Content-Type") ;
		id = header.getHeader("Content-Id") ;
		
		int length = -1 ;
		int index_data_end ;
		
		String str_length = header.getHeader("Content-Length") ;
		if( str_length != null )
		{
			try
			{
				// A non-numeric value is ignored, so the delimiter search is used instead.
				length = Integer.parseInt(str_length) ;
			}
			catch(Exception e)
			{
				
			}
		}
		
		if( length > 0 )
		{
			index_data_end = index + length ;
		}
		else
		{
			index_data_end = match(body, index, ("\r\n--" + boundary).getBytes()) ;
			if( index_data_end >= 0 )
			{
				length = index_data_end - index ;
			}
		}
		
		if( index_data_end < 0 || index_data_end > body.length )
		{
			return -1 ;
		}
		
		// Any transfer encoding other than the identity ones (binary, 7bit, 8bit) fails the part,
		// which ends the whole multipart loop.
		String transfer_encoding = header.getHeader("Content-Transfer-Encoding") ;
		if( transfer_encoding != null && 
				(transfer_encoding.compareToIgnoreCase("binary") != 0)
				&& (transfer_encoding.compareToIgnoreCase("7bit") != 0)
				&& (transfer_encoding.compareToIgnoreCase("8bit") != 0) )
		{
			return -1 ; // not supported
		}
		
		
		if( length > 0 )
		{
			data = new byte[length] ;
			System.arraycopy(body, index, data, 0, length) ;
		}
		
		if( length >= 0 )
			return index + length ;
		
		return -1 ;
	}
	
	public static int match(byte[] body, int index, byte[] match)
	{
		int len = body.length ;
		int len_match = match.length ;
		
		// Returns the first offset at or after index where every byte of match lines up, or -1.
		for( int i = index, i_len = (len - len_match + 1) ; i < i_len; i++ )
		{
			int j = 0 ;
			int k = i ;
			while( j < len_match && body[k] == match[j] )
			{
				k++ ;
				j++ ;
			}
			if( j == len_match) // all match
			{
				return i ;
			}
		}
		
		return -1 ;
	}
	
	public static boolean beginwith(byte[] body, int index, byte[] match)
	{
		// The length check first keeps body[i + index] within range.
		int len = body.length - index ;
		int len_match = match.length ;
		
		if( len < len_match )
		{
			return false ;
		}
		
		for( int i = 0 ; i < len_match; i++ )
		{
			if( match[i] != body[i + index] )
				return false ;
		}
		
		return true ;
	}
}
