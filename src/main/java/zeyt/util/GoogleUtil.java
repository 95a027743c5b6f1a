/*
 * Builds map geocoding request URLs for an address and turns the fetched response into
 * GoogleMapPoint objects, caching successful lookups per address in a static map.
 */
package zeyt.util;

import java.util.HashMap;
import java.util.Map;

public class GoogleUtil{
    public static String getGoogleMapURL(String addr, String key){
        final String googleURL="http://maps."+"google.com/maps/geo?" + "q=" + Encoder.URL.encode(addr) + "&" + "output=json&" + "key=" + key;
        return(googleURL);
    }
    public static String getGoogleMapURL(String addr){
        final String googleURL="http://maps."+"google.com/maps/geo?" + "q=" + Encoder.URL.encode(addr) + "&" + "output=json";
        return(googleURL);
    }
    
    /**
     * Downloads the URL's text and passes the raw response to the GoogleMapPoint constructor
     * through the package-visible subclass.
     */
    protected static GoogleMapPoint doQuery(String sReq){
    	String sRes = StringUtils.loadStringFromURL(sReq);
    	MyGoogleMapPoint result=new MyGoogleMapPoint(sRes);
    	return(result);
    }
    
    static class MyGoogleMapPoint extends GoogleMapPoint{
    	MyGoogleMapPoint(String sRes){
    		super(sRes);
    	}
    }

    static Map<String, GoogleMapPoint> addrToPoint=new HashMap<>();
    
    /**
     * Only results without hasError() are cached, so a failed lookup is retried on the next call
     * while repeated good addresses skip the network.
     */
    public static GoogleMapPoint getPoint(String address){
    	if(addrToPoint.containsKey(address)){
    		return(addrToPoint.get(address));
    	}
		String sReq=getGoogleMapURL(address,"");
		GoogleMapPoint gp=GoogleUtil.doQuery(sReq);
		if(gp!=null && !gp.hasError()){
			addrToPoint.put(address,gp);
		}
    	return(gp);
    }
}
