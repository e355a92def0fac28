/*
 * Sends an upload request carrying a ticket built from a per-user private key. Before each send,
 * requestPrivateKey posts the username, encrypted with the shared secret, to the ticket URL until
 * the returned key passes UploaderSecurityService validation, and generateTicket builds the ticket
 * from username and key. The form constructor pairs with execute, which sends through the supplied
 * RestTemplate and returns its ResponseEntity. The MultipartEntity constructor pairs with
 * executeMultipartRequest, which posts through a new Apache HttpClient and returns the response
 * body as text.
 */
package com.talrabex.uploader.client.http;

import com.selmevia.inscribe.service.UploaderSecurityService;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class TicketedHttpRequest {
	private MultiValueMap<String, Object> form = null;
	private RestTemplate restTemplate = null;
	private HttpMethod httpMethod = null;
	private String url = null;
	private Class<?> responseType = null;
	/**
	 * Defaults to true, so execute sets multipart/form-data unless setMultipart(false) is called
	 * first; executeMultipartRequest does not read it.
	 */
	private boolean isMultipart = true;
	/**
	 * The same secret encrypts the username for the key request and is passed to the check on the
	 * returned key.
	 */
	private String sharedSecretKey = null;
	private String ticketRequestUrl = null;
	private String username = null;
	private MultipartEntity multipartEntity = null;

	/** Logger for this class and subclasses */
	protected final Log logger = LogFactory.getLog(getClass());


	public TicketedHttpRequest(MultiValueMap<String, Object> form, RestTemplate restTemplate, HttpMethod httpMethod,
			String url, Class<?> responseType, String sharedSecretKey, String ticketRequestUrl, String username) {

		this.form = form;
		this.restTemplate = restTemplate;
		this.httpMethod = httpMethod;
		this.url = url;
		this.responseType = responseType;
		this.sharedSecretKey = sharedSecretKey;
		this.ticketRequestUrl = ticketRequestUrl;
		this.username = username;
	}

	public TicketedHttpRequest(MultipartEntity entity, String url, String sharedSecretKey, String ticketRequestUrl, RestTemplate restTemplate, String username) {
		this.multipartEntity = entity;
		this.restTemplate = restTemplate;
		this.url = url;
		this.sharedSecretKey = sharedSecretKey;
		this.ticketRequestUrl = ticketRequestUrl;
		this.username = username;
	}

	public ResponseEntity<?> execute() {
		return execute(null);
	}

	public ResponseEntity<?> execute(HttpHeaders addHeaders) {

		if (form == null) {
			form = new LinkedMultiValueMap<String, Object>();
		}

		String privateKey = requestPrivateKey(username);
		// A new key and ticket are obtained on every call, and form.add appends, so a second
		// execute on the same instance sends two ticket values in the form.
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

		// the ticket is sent both in the form and in the header
		form.add("ticket", ticket);

		// Caller-supplied headers are changed in place: they receive the ticket header and
		// possibly the content type, so reusing them adds another ticket each time.
		HttpHeaders headers = null;
		if (addHeaders == null) {
			headers = new HttpHeaders();
		} else {
			headers = addHeaders;
		}

		headers.add("ticket", ticket);

		if (this.isMultipart) {
			headers.setContentType(new MediaType("multipart", "form-data"));
		}

		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);

		// Nothing here catches errors, so exceptions from the exchange reach the caller.
		ResponseEntity<?> httpResponse = restTemplate.exchange(url, httpMethod, request, responseType);

		return httpResponse;
	}

	public String executeMultipartRequest() {
		// Returns null when no entity was given, as with the form constructor.
		if (multipartEntity != null) {
			String privateKey = requestPrivateKey(username);
			String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);


			HttpPost postRequest = new HttpPost(url);

			// Each call adds another ticket part to the stored entity; if StringBody cannot encode
			// it, the trace is printed and the request goes out with only the ticket header.
			try {
				multipartEntity.addPart("ticket", new StringBody(ticket));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			postRequest.setEntity(multipartEntity);
			postRequest.setHeader("ticket", ticket);

			return executeRequest(postRequest);
		}

		return null;
	}

	/**
	 * Both send paths pass the username as clearText; it is encrypted and sent as requestString,
	 * and each reply body is accepted only when isPrivateKeyValid approves it for that same
	 * username and secret.
	 */
	protected String requestPrivateKey(String clearText) {
		String privateKey = "";

		boolean isPrivateKeyValid = false;

		String requestString =  PasswordEncryptUtils.encrypt(clearText, sharedSecretKey, null);

		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();

		form.add("requestString", requestString);
		form.add("algorithm", "PBEWithMD5AndDES");

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));

		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		ResponseEntity<String> httpResponse = null;

		// request the key again until a valid one is returned, at most 10 attempts
		int n=0;
		// With three invalid replies and then a valid one, n ends at 4 and the fourth body is
		// returned; ten invalid replies throw once n reaches 10. An exception from the exchange or
		// the check stops the loop at once, with no further attempt.
		while(!isPrivateKeyValid) {

			try {
				httpResponse = restTemplate.exchange(ticketRequestUrl, HttpMethod.POST, request, String.class);

				privateKey = httpResponse.getBody();


				isPrivateKeyValid = UploaderSecurityService.isPrivateKeyValid(privateKey, clearText, sharedSecretKey);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("Could not obtain private key from " + ticketRequestUrl, e);
			}

			if (++n>=10 && !isPrivateKeyValid) {
				throw new IllegalStateException("No valid private key received after " + n + " attempts");
			}
		}


		return privateKey;
	}

	/**
	 * A new DefaultHttpClient is made per call and its connection manager is shut down afterwards.
	 * Lines are read in the platform default charset and rejoined with the platform separator, so
	 * a trailing line break is dropped and an empty body gives the empty string.
	 */
	private String executeRequest(HttpRequestBase requestBase) {
		String responseString = "";

		InputStream responseStream  = null;

	    HttpClient client = new DefaultHttpClient();

	    try {
		    	logger.info("Sending request to: " + String.valueOf(requestBase.getURI()));
		    	HttpResponse response = client.execute(requestBase);

		    	logger.info("Response from server: " + (response!=null?response.toString():"null"));

		        if (response != null) {
		            org.apache.http.HttpEntity responseEntity = response.getEntity();

		            if (responseEntity!=null) {
		            	responseStream = responseEntity.getContent();
		                if (responseStream!=null) {
		                	 BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
		                     String responseLine = br.readLine();

		                     String tempResponseString = "";
		                     for (; responseLine != null ;responseLine = br.readLine() ) {
		                         if (tempResponseString.length() > 0) {
		                             tempResponseString += System.getProperty("line.separator");
		                         }
		                         tempResponseString += responseLine;
		                     }

		                     br.close();
		                     if (tempResponseString.length() > 0) {
		                         responseString = tempResponseString;
		                     }
		                }
		            }
		        }
	    	}
	    	catch (UnsupportedEncodingException e) {
	    		// UnsupportedEncodingException and ClientProtocolException extend IOException, so
	    		// they must be caught before it; these and IllegalStateException return the empty
	    		// string, since responseString is set only after a full read.
	    		logger.error("Error in executeRequest(...)", e);
	    		e.printStackTrace();
	    	}
	    	catch (ClientProtocolException e) {
	    		logger.error("Error in executeRequest(...)", e);
	    		e.printStackTrace();
	    	}
	    	catch (IllegalStateException e) {
	    		logger.error("Error in executeRequest(...)", e);
	    		e.printStackTrace();
	    	}
	    	catch (IOException e) {
	    		logger.error("Error in executeRequest(...)", e);
	    		e.printStackTrace();
	    		// Any other IOException returns null rather than the empty string.
	    		responseString = null;
	    	}
	    	finally {
		        if (responseStream!=null) {
		    			try {
		        		responseStream.close();
		        	}
		    			catch (IOException e) {
		    				logger.error("Error in executeRequest(...)", e);
		    		    	e.printStackTrace();
		        	}
		        }

		        // Frees the connection held by the request once the stream is closed, whether or
		        // not the read succeeded.
		        requestBase.releaseConnection();
	        }


		client.getConnectionManager().shutdown();
		return responseString;
	}

	public boolean isMultipart() {
		return isMultipart;
	}

	public void setMultipart(boolean isMultipart) {
		this.isMultipart = isMultipart;
	}
}
