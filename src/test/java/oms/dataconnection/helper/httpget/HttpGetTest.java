/*
 * Starts an HttpServer on a free loopback port before each test and stops it after. Its single
 * handler answers every path with the status, Content-Type, Content-Encoding and body held in the
 * instance fields, and it stores the request headers and URI for later assertions. Each test sets
 * those fields, drives DataHttp or DataConnectionSubcontent through connect and, where needed,
 * finalize, and then checks the parsed fields, the progress callbacks, the request form sent to a
 * proxy and the failure path. The last two tests call HttpHeader.parse, HttpEntity.parse and
 * HttpEntity.match directly on byte arrays, without the server.
 */
package oms.dataconnection.helper.httpget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import oms.dataconnection.helper.httpget.subcontent.HttpEntity;
import oms.dataconnection.helper.httpget.subcontent.HttpHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the library against an HTTP server on loopback, which answers every request with the
 * fields below and records what it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpGetTest
{
	private HttpServer server ;
	private String base ;
	
	/**
	 * JUnit makes a new instance for each test method, so every test starts from these defaults:
	 * 200, text/plain, no Content-Encoding, body "hello", fixed length.
	 */
	private int status = 200 ;
	private String type = "text/plain" ;
	private String encoding ;
	private byte[] response = "hello".getBytes() ;
	private boolean chunked ;
	
	/**
	 * The handler sets these on the server's thread, and the tests read them only after connect
	 * has returned.
	 */
	private Headers request_headers ;
	private String request_uri ;
	
	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is why base is built afterwards from the
		// address the server actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0) ;
		server.createContext("/", exchange ->
		{
			request_headers = exchange.getRequestHeaders() ;
			request_uri = exchange.getRequestURI().toString() ;
			// A null type or encoding sends no header at all, which the non-multipart case of
			// multipartFillsContent relies on.
			if( type != null )
				exchange.getResponseHeaders().set("Content-Type", type) ;
			if( encoding != null )
				exchange.getResponseHeaders().set("Content-Encoding", encoding) ;
			// With HttpServer a length of 0 means chunked transfer with no Content-Length, which
			// is why the client then reports a content_length of -1.
			exchange.sendResponseHeaders(status, chunked ? 0 : response.length) ;
			try( OutputStream os = exchange.getResponseBody() )
			{
				os.write(response) ;
			}
		}) ;
		server.start() ;
		base = "http://127.0.0.1:" + server.getAddress().getPort() ;
	}
	
	@After
	public void stopServer()
	{
		server.stop(0) ;
	}
	
	/**
	 * Connects and finalizes before returning, so callers only read fields that have already been
	 * filled.
	 */
	private DataHttp fetch() throws Exception
	{
		DataHttp http = new DataHttp(base + "/file", "text/*", "test-agent") ;
		http.connect() ;
		http.finalize() ;
		return http ;
	}
	
	@Test
	public void fetchHoldsWhatWasServed() throws Exception
	{
		// Runs once with a fixed length (content_length 5) and once chunked (content_length -1),
		// while the body bytes stay the same.
		for( boolean c : new boolean[] { false, true } )
		{
			chunked = c ;
			encoding = "identity" ;
			DataHttp http = fetch() ;
			
			assertEquals("text/*", request_headers.getFirst("Accept")) ;
			assertEquals("test-agent", request_headers.getFirst("User-Agent")) ;
			// The client always offers gzip and deflate, which is why the decoding test can send
			// compressed bodies without being asked.
			assertEquals("gzip, deflate", request_headers.getFirst("Accept-Encoding")) ;
			assertEquals("text/plain", http.content_type) ;
			assertEquals(c ? -1 : 5, http.content_length) ;
			assertEquals("identity", http.content_encoding) ;
			assertArrayEquals("hello".getBytes(), http.body) ;
		}
	}
	
	@Test
	public void responseStringUsesCharsetAndDecodes() throws Exception
	{
		type = "text/plain; charset=UTF-16BE" ;
		response = "h\u00e9".getBytes("UTF-16BE") ;
		assertEquals("h\u00e9", fetch().getResponseString()) ;
		
		type = "text/plain" ;
		ByteArrayOutputStream gzip = new ByteArrayOutputStream() ;
		try( OutputStream os = new GZIPOutputStream(gzip) )
		{
			os.write("zipped".getBytes()) ;
		}
		ByteArrayOutputStream deflate = new ByteArrayOutputStream() ;
		try( OutputStream os = new DeflaterOutputStream(deflate) )
		{
			os.write("deflated".getBytes()) ;
		}
		encoding = "gzip" ;
		response = gzip.toByteArray() ;
		assertEquals("zipped", fetch().getResponseString()) ;
		encoding = "deflate" ;
		response = deflate.toByteArray() ;
		assertEquals("deflated", fetch().getResponseString()) ;
	}
	
	@Test
	public void proxyGetsAbsoluteForm() throws Exception
	{
		// Nothing listens on port 1: only the proxy can answer.
		DataHttp http = new DataHttp("http://127.0.0.1:1/via", null, null,
				"127.0.0.1", server.getAddress().getPort()) ;
		http.connect() ;
		http.finalize() ;
		// The server acted as the proxy, so it got the whole target URL as the request URI rather
		// than just the path "/via".
		assertEquals("http://127.0.0.1:1/via", request_uri) ;
		assertArrayEquals("hello".getBytes(), http.body) ;
	}
	
	@Test
	public void progressReportsRunningSizeAndTotal() throws Exception
	{
		response = new byte[5000] ;
		for( boolean c : new boolean[] { false, true } )
		{
			chunked = c ;
			List<int[]> steps = new ArrayList<int[]>() ;
			DataHttp http = new DataHttp(base + "/big", null, null)
			{
				@Override
				protected void onDataReceived(int len_read, int size, int total)
				{
					steps.add(new int[] { len_read, size, total }) ;
				}
			} ;
			http.connect() ;
			http.finalize() ;
			
			// Each callback's size must equal the running sum of len_read, and total is the
			// Content-Length (5000) or -1 when chunked; the sizes together must reach 5000.
			int size = 0 ;
			for( int[] step : steps )
			{
				size += step[0] ;
				assertEquals(size, step[1]) ;
				assertEquals(c ? -1 : 5000, step[2]) ;
			}
			assertEquals(5000, size) ;
		}
	}
	
	@Test
	public void multipartFillsContent() throws Exception
	{
		// The first part declares Content-Length 4, so its data is "one\n" with the newline; the
		// second has none, so its data stops before the CRLF that precedes the next boundary and
		// comes out as "two".
		String plain = "--XyZ\r\nContent-Type: text/plain\r\nContent-Id: <a>\r\nContent-Length: 4\r\n\r\n"
				+ "one\n\r\n--XyZ\r\nContent-Type: image/png\r\nContent-Id: <b>\r\n\r\n"
				+ "two\r\n--XyZ--\r\n" ;
		ByteArrayOutputStream deflate = new ByteArrayOutputStream() ;
		try( OutputStream os = new DeflaterOutputStream(deflate) )
		{
			os.write(plain.getBytes()) ;
		}
		// Bare, quoted or followed by a parameter, the boundary is XyZ; the last body is deflated.
		String[] types = { "multipart/mixed; boundary=XyZ", "multipart/related; boundary=\"XyZ\"; type=\"text/plain\"",
				"multipart/mixed; boundary=XyZ ; charset=x", "multipart/mixed; boundary=XyZ" } ;
		for( int i = 0 ; i < types.length ; i++ )
		{
			type = types[i] ;
			encoding = (i == 3) ? "deflate" : null ;
			response = (i == 3) ? deflate.toByteArray() : plain.getBytes() ;
			DataConnectionSubcontent multi = new DataConnectionSubcontent(base + "/m", null, null) ;
			multi.connect() ;
			
			assertEquals(2, multi.content.length) ;
			assertEquals("text/plain", multi.content[0].type) ;
			assertEquals("<a>", multi.content[0].id) ;
			assertArrayEquals("one\n".getBytes(), multi.content[0].data) ;
			assertEquals("image/png", multi.content[1].type) ;
			assertEquals("<b>", multi.content[1].id) ;
			assertArrayEquals("two".getBytes(), multi.content[1].data) ;
			// Splitting into parts leaves getResponseString as the whole body, decompressed in the
			// deflate case.
			assertEquals(plain, multi.getResponseString()) ;
		}
		
		// Not multipart, or no Content-Type at all: content stays unset.
		encoding = null ;
		response = plain.getBytes() ;
		for( String t : new String[] { "text/plain", null } )
		{
			type = t ;
			DataConnectionSubcontent multi = new DataConnectionSubcontent(base + "/t", null, null) ;
			multi.connect() ;
			assertNull(multi.content) ;
			assertArrayEquals(plain.getBytes(), multi.body) ;
		}
	}
	
	@Test
	public void otherStatusThrowsAndFinalizeClosesOnce() throws Exception
	{
		status = 404 ;
		DataHttp http = new DataHttp(base + "/missing", null, null) ;
		try
		{
			http.connect() ;
			fail("404 must throw") ;
		}
		catch(FileNotFoundException e)
		{
		}
		// Clearing the log before the two finalize calls means the single entry counted under TAG
		// shows that the second call logs nothing.
		ShadowLog.clear() ;
		http.finalize() ;
		http.finalize() ;
		assertEquals(1, ShadowLog.getLogsForTag(DataHttp.TAG).size()) ;
	}
	
	@Test
	public void headerLinesAndBlankLine()
	{
		// The tab-indented line continues A, and the two pieces are joined as "onetwo". The block
		// is 8+7+5+2+4 = 26 bytes, so the return value 22 is the index where "DATA" starts.
		byte[] block = "A: one\r\n\t two\r\nB:x\r\n\r\nDATA".getBytes() ;
		HttpHeader header = new HttpHeader() ;
		assertEquals(block.length - 4, header.parse(block, 0)) ;
		assertEquals("onetwo", header.getHeader("A")) ;
		assertEquals("x", header.getHeader("B")) ;
		
		// No blank line before the data ends: -1.
		assertEquals(-1, new HttpHeader().parse("A: one\r\n".getBytes(), 0)) ;
	}
	
	@Test
	public void entityEndSearchAndTransferEncoding()
	{
		byte[] body = "data\r\n--XyZ--".getBytes() ;
		HttpHeader header = new HttpHeader() ;
		HttpEntity entity = new HttpEntity() ;
		// The return value 4 is the length of "data", which ends at the CRLF before "--XyZ"; with
		// a boundary that never occurs, parse returns -1.
		assertEquals(4, entity.parse(body, 0, header, "XyZ")) ;
		assertArrayEquals("data".getBytes(), entity.data) ;
		assertEquals(-1, new HttpEntity().parse(body, 0, header, "Other")) ;
		// match returns the index where the pattern is found, here 2 for "--" in "ab--".
		assertEquals(2, HttpEntity.match("ab--".getBytes(), 0, "--".getBytes())) ;
		
		// BINARY, 7bit and 8bit, in either case, leave the data as it is; the same body under
		// base64 makes parse return -1.
		for( String identity : new String[] { "BINARY", "7bit", "8bit" } )
		{
			header.parse(("Content-Transfer-Encoding: " + identity + "\r\n\r\n").getBytes(), 0) ;
			assertEquals(4, new HttpEntity().parse(body, 0, header, "XyZ")) ;
		}
		header.parse("Content-Transfer-Encoding: base64\r\n\r\n".getBytes(), 0) ;
		assertEquals(-1, new HttpEntity().parse(body, 0, header, "XyZ")) ;
	}
}
