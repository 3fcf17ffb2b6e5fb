/*
 * Synchronous HTTP client whose failure hook returns null, discarding the error and any content.
 */
package com.cyvolio.common.member3rd.base;

import com.cyvolio.common.httpclient.SyncHttpClient;

public class XlkSynHttpClient extends SyncHttpClient {
	@Override
    public String onRequestFailed(Throwable error, byte[] content) {
		return null;
	}
	
}
