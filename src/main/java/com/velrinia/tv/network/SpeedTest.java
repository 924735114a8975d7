/*
 * Estimates download speed on a background thread. It fetches eight small images one after
 * another, times the whole run with elapsedRealtime, and returns a SpeedResults, or null if any
 * step throws. onPostExecute does nothing with the result. A separate helper, getJSONData, issues
 * a GET or POST through Apache's DefaultHttpClient, using the method and params fields.
 */
package com.velrinia.tv.network;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.velrinia.tv.model.SpeedResults;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SpeedTest extends AsyncTask<Object, Object, Object> {
	private long downloadSpeed;
	
	private HttpURLConnection _conn; 


    
    /**
     * Returns the entity's content stream still open, or null after any exception, which is
     * printed and not rethrown.
     */
    public InputStream getJSONData(String url){
        DefaultHttpClient httpClient = new DefaultHttpClient();
        URI uri;
        InputStream data = null;
        try {
            uri = new URI(url);
            HttpResponse response;
            if (method.equalsIgnoreCase("POST")){
            	addParam("os","android");
		        HttpPost postMethod = new HttpPost(uri);
		        postMethod.setEntity(new UrlEncodedFormEntity(params));
		        response = httpClient.execute(postMethod);
            } else {
                HttpGet getMethod = new HttpGet(uri);
		        response = httpClient.execute(getMethod);            	
            }
            data =response.getEntity().getContent();

        } catch(Exception ex){
        	ex.printStackTrace();
        }
        return data;
    }	
    
    protected String method="GET";
    /**
     * Sent only when method is POST, as a URL-encoded form body.
     */
    protected List<NameValuePair> params = new ArrayList<NameValuePair>(2);

    public void setMethod(String method){
        this.method=method;
    }
    
    public String getMethod(){
        return method;
    }
    
    public void addParam(String parameter, String value){
        params.add(new BasicNameValuePair(parameter, value));
    }

	
	@Override
    protected Object doInBackground(Object... nothing) {
		SpeedResults results=null;
		InputStream inputStream = null;
		try{

			_conn = null;
			long lastTime = SystemClock.elapsedRealtime();
			long fileSize=0;
			int count=0;
			int dI=0;
			// dI picks the file suffix, so eight passes fetch suffixes 0 through 7.
			while(count<8) {
				if(dI==10) dI=0; 
	 			_conn = (HttpURLConnection) (new URL("http://www.videoportal.example/images/speedtest64k_" + dI + ".jpg")).openConnection();
	 			dI++;
	 			_conn.setDoInput(true);
	 			_conn.connect();      	
	 			inputStream = _conn.getInputStream();
	 			// The body is read in full so the download is timed; the byte count is
	 			// assumed, not measured.
	 			byte[] buf = new byte[8192];
	 			// Drains the body so that the elapsed time covers the whole download.
	 			while (inputStream.read(buf) != -1) { }
	 			inputStream.close();
				_conn.disconnect();
				_conn=null;
				count++;
				// Each pass adds a fixed 66524 bytes, so eight passes total 532192.
				fileSize+=66524;
			}
			long diffTime=SystemClock.elapsedRealtime() - lastTime;
			Log.v("Speed Test Lapsed:" + diffTime, "Download size : " + fileSize);
			Log.v("Speed Test :", "Download time : " + diffTime + " milliseconds.");
			// Integer math runs left to right. For 532192 bytes in 4000 ms: 532192/4000 = 133,
			// times 1000 = 133000, /1024 = 129, times 8 = 1032 kilobits per second. A zero elapsed
			// time throws ArithmeticException, which the outer catch turns into a null result.
			downloadSpeed=fileSize/diffTime*1000/1024*8;
			results= new SpeedResults();
			try{		
				results.size=fileSize;
				results.speed=downloadSpeed;
				results.status=true;
			}catch(Exception e){};			
			_conn=null;

		}catch(Exception e){
			// a failed download leaves no results
		}
		
		// Null whenever any connection, read or calculation step threw.
		return results;
	}
	@Override
	protected void onPostExecute(Object results) {
	}	
    
}
