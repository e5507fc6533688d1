/*
 * Uses the request's server name as the sticky load-balance hash, so requests for the same host
 * name get the same key. A null request gives a null hash.
 */
package com.caucho.servlets;

import com.caucho.cloud.loadbalance.StickyRequestHashGenerator;

import javax.servlet.http.HttpServletRequest;

public class StickyHost implements StickyRequestHashGenerator {
	
public String getHash(Object httpRequestObj){
	HttpServletRequest httpReq = (HttpServletRequest)httpRequestObj;
	if(httpReq != null){
		return httpReq.getServerName();
    }
	else
    {
    	return null;
    }
  }
}
