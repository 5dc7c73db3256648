/*
 * Sends JSON-RPC invocations to the server and turns the replies into strings or exceptions. Every
 * post overload funnels into the seven-argument form. That form builds the RPC URL, fills zero
 * timeouts from the connector and stamps an id on the invocation. It then hands the invocation to
 * StreamUtils, either as a request body or, when an exclude filter is given, URL-encoded in the
 * query string. A reply holding an error object raises TxtrException, but an
 * invalid-authentication error first goes to handleTxtrException, which may swap in a fresh
 * anonymous token, call post again and return the replay's result instead.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.CommonConnector;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TXTRServer
{
	/**
	 * Query prefix that carries the URL-encoded invocation when a filter string is passed to post.
	 */
	public static final String	JSON_FILTER		= "?json=";
	/**
	 * Cheap text test on the raw reply; only replies containing it are parsed as JSON to look for
	 * an error object.
	 */
	public static final String	ERROR_MARKER	= "\"error\":{";
	
	/**
	 * Mutable switch; when true, post logs the method name before the call, and the elapsed time
	 * and full reply after it.
	 */
	public static boolean CONNECTOR_TRACE = true;

	public static final String	JSON_RPC = "/json/rpc";

	/**
	 * The varargs overloads use only strings[0], as the exclude filter; the zero timeouts passed
	 * on tell the full form to use the connector's defaults.
	 */
	public static String post(CommonConnector connector, String endpoint, JSONObject invocation, String... strings) throws IOException
	{
		return post(connector, endpoint, null, invocation, 0,0,strings);
	}
	
	public static String post(CommonConnector connector, String endpoint, String apiversion, JSONObject invocation, String... strings) throws IOException
	{
		return post(connector, endpoint, apiversion, invocation, 0,0, strings);
	}
	
	public static String post(CommonConnector connector, String endpoint, JSONObject invocation) throws IOException
	{
		return post(connector, endpoint, null, invocation, 0,0);
	}
	
	public static String post(CommonConnector connector, String endpoint, String apiversion, JSONObject invocation) throws IOException
	{
		return post(connector, endpoint, apiversion, invocation, 0,0);
	}
	
	public static String post(CommonConnector connector, String endpoint, JSONObject invocation, int connectTimeout, int readTimeout, String... strings) throws IOException
	{
		return post(connector, endpoint, null, invocation, connectTimeout, readTimeout, strings);
	}
	
	public static String post(CommonConnector connector, String endpoint, String apiversion, JSONObject invocation, int connectTimeout, int readTimeout, String... strings) throws IOException
	{
		long begin = 0;
		if (CONNECTOR_TRACE)
		{
			connector.getLogger().info("Server Invocation (" + endpoint + "): " + invocation.optString("method"));
			begin = System.currentTimeMillis();
		}
		String url = endpoint;
		if(apiversion != null && apiversion.length() != 0) {
			url += "/api/"+apiversion+"/rpc";
		} else {
			url += JSON_RPC;
		}

		if ( connectTimeout == 0) {
			// use default connection timeout
			connectTimeout = connector.getConnectionTimeout();
		}

		if ( readTimeout == 0) {
			// use default readTimeout
			readTimeout = connector.getReadTimeout();
		}

		String result = null;
		try{
			// This mutates the caller's invocation, so the id stays set on it, including for a
			// replay.
			invocation.put("id", 0);

			// Filtered form: the whole invocation and strings[0] travel URL-encoded in the query
			// string and no body is passed; any later strings are ignored.
			if (strings != null && strings.length > 0)
			{
				StringBuffer builder = new StringBuffer();
				builder.append(url + JSON_FILTER);
				String encodedInvocation = URLEncoder.encode(invocation.toString(), "UTF-8");
				builder.append(encodedInvocation);
				builder.append("&exclude=");
				String encodedFilter = URLEncoder.encode(strings[0], "UTF-8");
				builder.append(encodedFilter);
				url = builder.toString();
				connector.getLogger().info("Server Invocation  " + invocation.optString("method"));
				result = StreamUtils.post(url, null, connectTimeout, readTimeout, connector.getDeviceInfo());
			}
			else
			{
				connector.getLogger().info("Server Invocation (" + url + ") " + invocation.optString("method"));
				result = StreamUtils.post(url, invocation.toString(),connectTimeout, readTimeout, connector.getDeviceInfo());
			}

		}catch(JSONException e){
			// A JSONException from put is only printed; the server is never contacted, result
			// stays null and the method returns null.
			e.printStackTrace();
		}
		catch(ConnectTimeoutException e) {

			// Both timeout kinds are logged with the effective limit and rethrown as
			// TimeoutTxtrException, which keeps the original stack trace.
			connector.getLogger().info("The server did not handle the connection before the timeout "+connectTimeout
					+ " byte transferred: " + e.bytesTransferred);
			throw new TimeoutTxtrException(e);
		}
		catch (SocketTimeoutException e) {

			connector.getLogger().info("The server did not server the connection before the read timeout "+readTimeout
					+ " byte transferred: " + e.bytesTransferred);
			throw new TimeoutTxtrException(e);
		}
		catch (IOException io)
		{
			io.printStackTrace();
			throw io;
		}

		if (CONNECTOR_TRACE)
		{
			long end = System.currentTimeMillis();
			connector.getLogger().info("Server response " + (end - begin) + " ms : " + result);
		}
		// Any reply with an error object ends in an exception, except after a successful
		// authentication replay, whose result is returned in place of this one.
		if (result != null && result.contains(ERROR_MARKER))
		{
			try
			{
				JSONObject json = new JSONObject(result);
				JSONObject error = json.optJSONObject("error");
				if (error != null)
				{
					// optString with a null default, plus the constant on the left of equals,
					// makes a missing code simply not match.
					boolean isAuthenticationError = "AUTHENTICATION_INVALID".equals(error.optString("reaktorErrorCode",  null));	
					if (isAuthenticationError)
					{	
						AuthenticationInvalidTxtrException e = new AuthenticationInvalidTxtrException(result);
						//handle the exception
						String replayed = handleTxtrException(e, connector, endpoint, apiversion, invocation, connectTimeout, readTimeout);
						// null means no replay happened or it failed, so the original
						// authentication exception is thrown.
						if (replayed == null)
						{
							throw e;
						}
						return replayed;
					}
					
				}
			}
			catch (JSONException ex){};
			throw new TxtrException(result);
		}
		return result;
	}

	/**
	 * Replays the invocation once with a fresh anonymous token. This happens only when the stored
	 * anonymous token appears in the invocation text. Returns the replay's result, or null when
	 * there was no replay or it threw.
	 */
	private static String handleTxtrException(TxtrException exception, CommonConnector connector, String endpoint, String apiversion, JSONObject invocation, int connectTimeout, int readTimeout)
	{
		if (exception.getErrorCode() == TxtrException.ErrorCode.AUTHENTICATION_INVALID)
		{
			connector.getLogger().info("Authentication issue detected - try to check the anonymous token");
			
			String anonymousToken = connector.getAuthentificationManager().getStoredAnonymousToken();
			
			// This matches against the whole invocation text, so the token may sit anywhere in it,
			// but the loop below swaps only top-level params entries equal to it.
			if (anonymousToken != null && invocation.toString().contains(anonymousToken))
			{
				connector.getLogger().info("Authentication issue - Anonymous token found");
				//ok, we have an anonymous and we did send it over -> need to reset and replay
				connector.getAuthentificationManager().resetAnonymousToken();
				
				try
				{
					// The stored token is reset before a new one is requested; if this or the
					// replay throws IOException or JSONException, the error is logged and null is
					// returned.
					String newToken = connector.getAuthentificationManager().authenticateAnonymous();
					
					JSONArray params = invocation.optJSONArray("params");
					for (int i=0; params != null && i < params.length(); i++)
					{
						if (anonymousToken.equals(params.opt(i)))
						{
							params.put(i, newToken);
						}
					}
					invocation.put("params", params);
					// The replay passes the already resolved timeouts and no filter, so it always
					// goes as a request body, even if the first call used the exclude query.
					connector.getLogger().info("Authentication issue - Anonymous replaced: " + params.toString());
					
					//execute request with the new anonymous
					return post(connector, endpoint, apiversion, invocation, connectTimeout, readTimeout);
				}
				catch (IOException e)
				{
					connector.getLogger().error("Cannot replace the anonymous token in the invocation", e);
				}
				catch (JSONException e) 
				{
					connector.getLogger().error("Cannot replace the anonymous token in the invocation", e);
				}	
			}
			
		}
		
		return null;
	}
}
