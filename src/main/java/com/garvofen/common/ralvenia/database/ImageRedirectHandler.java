package com.garvofen.common.ralvenia.database;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/** Image downloads follow every redirect status (301, 302, 303, 307) to its Location, relative ones against the request's address. */
@SuppressWarnings("deprecation")
public class ImageRedirectHandler implements RedirectHandler {

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		int status = response.getStatusLine().getStatusCode();
		return status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
				|| status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT;
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		Header location = response.getFirstHeader("Location");
		if (location == null) {
			throw new ProtocolException("Redirect without a Location");
		}
		try {
			URI target = new URI(location.getValue());
			HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			if (target.isAbsolute() || request == null) {
				return target;
			}
			URI base = new URI(request.getRequestLine().getUri());
			HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			return base.isAbsolute() || host == null ? base.resolve(target) : new URI(host.toURI()).resolve(base).resolve(target);
		} catch (URISyntaxException e) {
			throw new ProtocolException("Bad Location: " + location.getValue(), e);
		}
	}
}
