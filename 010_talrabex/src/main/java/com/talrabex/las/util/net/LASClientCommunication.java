/*
 * Sends a text message to a server by HTTP POST and returns the response body as one string. The
 * URL string and Login come from the constructor or the setters. sendRequest calls init, which
 * opens a new connection, sets it to POST and adds the login's values as request headers through
 * addRequestProperties. These methods share the connection field, which is replaced on every
 * request, so both the URL and the login must be set before sendRequest is called.
 */
package com.talrabex.las.util.net;

import com.talrabex.las.LASException;
import com.talrabex.las.security.Login;
import com.talrabex.las.util.ExceptionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LASClientCommunication {
  
  /** A Logger. */
  protected final Log logger = LogFactory.getLog(getClass());
  
  /**
   * Supplies the values that addRequestProperties copies into request headers, so it must be set
   * before sendRequest.
   */
  protected Login lasLogin = null;
  
  /**
   * Must start with "http:" or "https:"; init rejects null and any other prefix.
   */
  protected String lasUrlString = null;
  
  /**
   * Replaced by init on each sendRequest, so it only holds the latest request's connection.
   */
  protected URLConnection connection = null;
  
  public LASClientCommunication() {
    
  }
  
  public LASClientCommunication(String theLasUrlString, Login theLasLogin) {
    this.lasUrlString = theLasUrlString;
    this.lasLogin = theLasLogin;
  }
  
  public void init() throws LASException {
    if (this.lasUrlString != null) {
      if (this.lasUrlString.startsWith("https:") || this.lasUrlString.startsWith("http:")) {
        try {
          URL url = new URL(this.lasUrlString);
          this.connection = url.openConnection();
          logger.debug("init(): connection class name: " + connection.getClass().getName());
          ((HttpURLConnection)connection).setRequestMethod("POST");
          // Headers are added here, before any stream is requested, because a URLConnection
          // refuses new request properties once it is connected.
          addRequestProperties();
          this.connection.setDoInput(true);
          this.connection.setDoOutput(true);
          this.connection.setUseCaches(false);
        } catch (MalformedURLException me) {
          ExceptionUtil.throwLASException("error.invalid-url", me.getMessage());
        } catch (IOException ie) {
          ExceptionUtil.throwLASException("error.url-connection", ie.getMessage());
        }
      } else {
        ExceptionUtil.throwLASException("error.invalid-protocol");
      }
    } else {
      ExceptionUtil.throwLASException("error.invalid-url");
    }

  }
  
  public void setLasLogin(Login theLasLogin) {
    this.lasLogin = theLasLogin;
  }
  
  public void setLasUrlString(String theLasUrlString) {
    this.lasUrlString = theLasUrlString;
  }
  
  /**
   * Each of the five login values is required. A null string, or a collection id below 1 such as
   * 0, is passed to ExceptionUtil under its own message key.
   */
  protected void addRequestProperties() throws LASException {
    String userName = lasLogin.getUserName();
    if (userName != null) {
      connection.addRequestProperty("userName", userName);
    } else {
      ExceptionUtil.throwLASException("error.user-name-required");
    }
    String password = lasLogin.getPassword();
    if (password != null) {
      connection.addRequestProperty("password", password);
    } else {
      ExceptionUtil.throwLASException("error.password-required");
    }
    String institutionId = lasLogin.getInstitutionId();
    if (institutionId != null) {
      connection.addRequestProperty("institutionId", institutionId);
    } else {
      ExceptionUtil.throwLASException("error.institution-id-required");
    }
    long collectionId = lasLogin.getCollectionId();
    if (collectionId >= 1L) {
      connection.addRequestProperty("collectionId", Long.toString(collectionId));
    } else {
      ExceptionUtil.throwLASException("error.collection-required");
    }
    String vcId = lasLogin.getVcId();
    if (vcId != null) {
      connection.addRequestProperty("vcId", vcId);
    } else {
      ExceptionUtil.throwLASException("error.vc-id-required");
    }
  }
  
  public String sendRequest(String message) throws LASException {
    String result = null;
    // Opens a fresh connection for each call, so the instance can be reused for several requests.
    init();
    // The value is the message's character count, or 0 for null; for example, "abc" gives "3".
    connection.setRequestProperty( "CONTENT_LENGTH", 
        ""+((message == null)?0:message.length()));
    
    OutputStream os = null;
    OutputStreamWriter osw = null;
    
    InputStream is = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    try {
      os = connection.getOutputStream();
      osw = new OutputStreamWriter(os);
      // Uses the platform default charset because no charset is passed to the writer.
      osw.write(message);
      osw.flush();
      
      is = connection.getInputStream();
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        if (result == null) {
          result = "";
        } else {
          result += line;
        }
      }
      
    } catch (IOException ie) {
      ie.printStackTrace();
    } finally {
      // Writers and readers are closed before the streams they wrap, and any failure while closing
      // is ignored.
      try {
        
        if (osw != null) {
          osw.close();
        }
        if (os != null) {
          os.close();
        }
        
        if (br != null) {
          br.close();
        }
        if (isr != null) {
          isr.close();
        }
        if (is != null) {
          is.close();
        }
      } catch (IOException ie) {
        
      }
    }
    
    return result;
  }
  
  
  public static void main(String[] args) {
    
  }
}
