/*
 * Builds an HTTP DELETE request that, unlike Apache HttpClient's HttpDelete, can carry an entity
 * body.
 */
package com.milerel.kclientlibv40;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBody 
  extends HttpEntityEnclosingRequestBase {

  public String getMethod() { return "DELETE"; }

  public HttpDeleteWithBody(String url) {
    super();
    setURI(URI.create(url));
  }

  public HttpDeleteWithBody() { super(); }

}
