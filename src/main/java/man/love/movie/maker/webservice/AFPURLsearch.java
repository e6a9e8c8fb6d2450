/*
 * Calls a SOAP 1.1 service for the URL list of a theme name, sent as one "name" parameter, and
 * turns each property of the response object into a string. Transport errors return null, while a
 * fault or an unexpected response returns an empty array, so callers can tell an unreachable
 * service from an empty answer.
 */
package man.love.movie.maker.webservice;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class AFPURLsearch {

	/**
	 * Shared by all instances and applied to the calling thread on each request, so network I/O is
	 * permitted even on the main thread.
	 */
	static StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

	public AFPURLsearch() {
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String[] get_url_as_asked(String themeName) {

		StrictMode.setThreadPolicy(policy);
		String SOAP_ACTION = "ns_moviemaker_themes/get_themelist_bythemename";
		String METHOD_NAME = "get_themelist_bythemename";
		String NAMESPACE = "ns_moviemaker_themes";

		String URL = "http://www.themes-service.example/moviemaker/ws_moviemaker_themes.asmx";
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

		PropertyInfo nameProperty = new PropertyInfo();
		nameProperty.setName("name");
		nameProperty.setValue(themeName);
		request.addProperty(nameProperty);

		envelope.setOutputSoapObject(request);
		// Makes ksoap2 encode the request the way .NET services expect.
		envelope.dotNet = true;
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

		try {

			androidHttpTransport.call(SOAP_ACTION, envelope);

		} catch (SocketTimeoutException se) {
			// SocketTimeoutException is an IOException, so a timeout gets the same null result.
			se.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		}

		String[] urls;

		try
		{
			// Example: a response with three properties gives a three-element array in the same
			// order; a null or non-object response throws into the generic catch.
			SoapObject result = (SoapObject) envelope.getResponse();
			urls = new String[result.getPropertyCount()];
			for (int i = 0; i < result.getPropertyCount(); i++) {
				urls[i] = result.getProperty(i).toString();
			}

		} catch (SoapFault fault) {
			urls = new String[0];

		} catch (Exception e) {
			urls = new String[0];
		}
		return urls;
	}
}
