/*
 * Sends an HTTP DELETE to a given URL as a RoboSpice request and reports success with an empty
 * string result.
 */
package ru.ixleno.eRSL.requests;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class LogoutRequest extends SpringAndroidSpiceRequest<String> {

	private String url = "";
	
	public LogoutRequest(String url) {
		// Registers String as the result type the spice framework expects from
		// loadDataFromNetwork.
		super(String.class);
		this.url = url;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		RestTemplate restTemplate = new RestTemplate();
		HttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
		HttpMessageConverter<String> stringHttpMessageConverter = new StringHttpMessageConverter();
		restTemplate.getMessageConverters().add(formHttpMessageConverter);
		restTemplate.getMessageConverters().add(stringHttpMessageConverter);
		try {
			// DELETE yields no body, so success is shown only by the empty string; any failure,
			// including an HTTP error status, is rethrown as a SpiceException so the request
			// listener sees a failure.
			restTemplate.delete(url);
			return "";
		} catch (Exception e) {
			throw new SpiceException(e);
		}
	}

}
