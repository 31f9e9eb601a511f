/*
 * Wraps each call to a remote HTTP API in a static, blocking method. Each method opens an
 * HttpURLConnection and, where needed, sets a sessionid cookie taken from ModelDelegate. It then
 * writes form-encoded parameters built by getQuery, reads the reply line by line and parses the
 * JSON with org.json and Gson. Results come back as return values or through ModelDelegate setters
 * (auth and search tokens, favourites, top performers, stream filter, search results), so the
 * order of calls matters: the signup, login and social-login methods capture the session id that
 * later requests send. Most replies carry a head.errcode read by parseErrorCode, and these methods
 * treat 610 as success. Most methods log their own failures after the request is written and
 * return a default (null, false, 0, an empty list or an empty string) instead of throwing.
 */
package ru.alrelia.util;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.alrelia.data.DateOfBirth;
import ru.alrelia.data.GenericStream;
import ru.alrelia.data.Performer;
import ru.alrelia.data.SearchResult;
import ru.alrelia.data.Song;
import ru.alrelia.data.StreamFilter;
import ru.alrelia.data.User;
import ru.alrelia.data.UserData;

/**
 * Has no fields of its own; all state shared between calls lives in ModelDelegate, and the nested
 * classes are private helpers.
 */
public class ServInt {

	/**
	 * Registers an account and returns a pair whose first value is the HTTP status and whose
	 * second is a server code. On status 200, head.errcode 610 gives (200, 610); errcode 400 with
	 * error.login 402 gives (200, 402); errcode 500 with error.login 401 or 504 gives (200, 401)
	 * or (200, 504). Any other combination throws UnsupportedOperationException, which the catch
	 * below logs, so the method returns null. A non-200 status gives (errorResponseCode, 0), e.g.
	 * a 404 gives (404, 0).
	 */
	public static Pair<Integer, Integer> userSignUp(String name, String email, String pass )  throws Exception
	{
		// Stays null unless one of the recognised outcomes is reached, so callers must be ready
		// for null.
		Pair<Integer, Integer> response = null;

        InputStream stream = null;

        String url_address = "http://media-api.example/auth/signupx_login.api";
        
        URL url = new URL(url_address);

        // Builds a one-line device description from android.os.Build fields and the os.version
        // system property, with each segment introduced by '|| '; it is sent as device_info.
        String info = "Infos:";
        info += "|| "+"Device: "+Build.DEVICE;
        info += "|| "+"Model (and Product): "+Build.MODEL+" ("+Build.PRODUCT+")";
        info += "|| "+"OS Version: "+System.getProperty("os.version")+"("+Build.VERSION.INCREMENTAL+")";
        info += "|| "+"OS API Level: "+Build.VERSION.SDK_INT;

        // Cache, output and method are set before getOutputStream is called, because opening the
        // output stream connects and fixes the request settings.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
 
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        
        // getQuery keeps the order of this list, so the fields appear in the body in this order.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("username", name));
        params.add(new Pair<String, String>("login", email));
        params.add(new Pair<String, String>("password", pass));
        params.add(new Pair<String, String>("type", Integer.toString(2)));
        params.add(new Pair<String, String>("device_info", info));

        
        // The body is written and closed outside the try, so a failure to connect or write reaches
        // the caller as an exception instead of being logged like later failures.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        try
        {
	        // For statuses of 400 or more the reply is on the error stream, because getInputStream
	        // throws for those.
	        stream =  conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
	        
            InputStreamReader isReader = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            String responseCookie = "";
            
            // All Set-Cookie headers are joined with ';' and split again, so attributes and
            // cookies become separate pieces. Example: 'sessionid=abc123; Path=/' yields the
            // pieces 'sessionid=abc123' and ' Path=/', and only the first one matches.
            List<String> cookie = conn.getHeaderFields().get("Set-Cookie");
            for(int index = 0; cookie != null && index < cookie.size(); index++){
                responseCookie += cookie.get(index)+";";
            }
            String[] params2 = responseCookie.split(";");
            for(String param : params2)
        	{
            	if (param.toLowerCase().contains("sessionid".toLowerCase()))
                {
                	// Takes the text between the first and second '=' of the matching piece, so
                	// 'sessionid=abc123' stores abc123. If several pieces match, each match
                	// overwrites the token and the last one wins. The cookie is stored whatever
                	// the status.
                	String sessionId = param.split("=")[1];
                	ModelDelegate.setAuthToken(sessionId);
                }
        	}
            
            // The body is only read for status 200; other statuses are classified by
            // errorResponseCode without reading the body.
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;
			    // head.errcode picks the branch first; for the error branches a second parse of
			    // the error object gives the detailed code that goes into the pair.
			    int errorode = ServInt.parseErrorCode(responseString);
			    switch (errorode) {
				   	case 400:
				   		int login_error_code = ServInt.parseLogin(responseString);
				   		switch(login_error_code){
				   		case 402:response = new Pair<Integer, Integer>(200, 402);break;
				   		default:
				   			throw new UnsupportedOperationException();
				   		}
				   		break;
				   	case 500:
				   		int login_error_code2 = ServInt.parseLogin(responseString);
				   		switch(login_error_code2){
				   		case 401:response = new Pair<Integer, Integer>(200, 401);break;
				   		case 504:response = new Pair<Integer, Integer>(200, 504);break;
				   		default:
				   			throw new UnsupportedOperationException();
				   		}
				   		break;
				   	case 610:
		               response = new Pair<Integer, Integer>(200, 610);
		               break;
		           default: 
		        		throw new UnsupportedOperationException(); 
		        }
            } else {           		    	
               // A second value of 0 marks a pair built from the HTTP status rather than from a
               // server code.
               response=new Pair<Integer, Integer>(errorResponseCode(conn), 0);
            }
            
            br.close();
        }
        catch (Exception e)
        {
            // The exception is logged and swallowed, so response keeps whatever it held at the
            // moment of failure, normally null.
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, so the stream is closed and the connection dropped even when
            // parsing failed part way.
            if (stream != null) 
            	stream.close();
            conn.disconnect();
   
        }
        return response;
	}

    /**
     * Logs in with login, password and type 2, and returns a pair in the same form as userSignUp.
     * The combined codes tell which field failed: under errcode 400, error.login 401 gives 4011
     * and error.password 401 gives 4012; under errcode 500, login 501 gives 5011 and password 501
     * gives 5012. Errcode 610 gives (200, 610). Unrecognised codes end in null, and a non-200
     * status gives (errorResponseCode, 0).
     */
    public static Pair<Integer, Integer> userLogin( String email, String pass )  throws Exception
    {
        Pair<Integer, Integer> response = null;
        
        InputStream stream = null;
        
        String url_address = "http://media-api.example/auth/loginx.api";
        
        URL url = new URL(url_address);
        
        String info = "Infos:";
        info += "|| "+"Device: "+Build.DEVICE;
        info += "|| "+"Model (and Product): "+Build.MODEL+" ("+Build.PRODUCT+")";
        info += "|| "+"OS Version: "+System.getProperty("os.version")+"("+Build.VERSION.INCREMENTAL+")";
        info += "|| "+"OS API Level: "+Build.VERSION.SDK_INT;

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("password", pass));
        params.add(new Pair<String, String>("login", email));
        params.add(new Pair<String, String>("type", Integer.toString(2)));
        params.add(new Pair<String, String>("device_info", ""));


        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        try
        {
            stream =  conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();

            InputStreamReader isReader = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            String responseCookie = "";

            // Uses the same cookie capture as signup: any sessionid piece in Set-Cookie becomes
            // the auth token before the status is checked.
            List<String> cookie = conn.getHeaderFields().get("Set-Cookie");
            for(int index = 0; cookie != null && index < cookie.size(); index++){
                responseCookie += cookie.get(index)+";";
            }
            String[] params2 = responseCookie.split(";");
            for(String param : params2)
            {
                if (param.toLowerCase().contains("sessionid".toLowerCase()))
                {
                    String sessionId = param.split("=")[1];
                    ModelDelegate.setAuthToken(sessionId);
                }
            }

            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorode = ServInt.parseErrorCode(responseString);

                switch (errorode)
                {
                   	case 400:
                        // parseLogin throws JSONException when the error object has no login key,
                        // and that is what sends control to the password branch. An unexpected
                        // code throws UnsupportedOperationException, which this inner catch does
                        // not take, so it reaches the outer catch and the method returns null.
                        try
                        {
                            int login_error_code = ServInt.parseLogin(responseString);
                            switch(login_error_code){
                                case 401:response = new Pair<Integer, Integer>(200, 4011);break;
                                default:
                                    throw new UnsupportedOperationException();
                            }
                            // This break leaves the switch, not just the try, so control never
                            // falls through into the 500 case.
                            break;
                        }
                        catch (JSONException e)
                        {
                            int password_error_code = ServInt.parsePassword(responseString);
                            switch(password_error_code){
                                case 401:response = new Pair<Integer, Integer>(200, 4012);break;
                                default:
                                    throw new UnsupportedOperationException();
                            }
                            break;
                        }
                    case 500:
                        try
                        {
                            int login_error_code = ServInt.parseLogin(responseString);
                            switch(login_error_code){
                                case 501:response = new Pair<Integer, Integer>(200, 5011);break;
                                default:
                                    throw new UnsupportedOperationException();
                            }
                            break;
                        }
                        catch (JSONException e)
                        {
                            // If the error object has neither a login nor a password key, this
                            // second parse also throws JSONException, and the outer catch leaves
                            // the result null.
                            int password_error_code = ServInt.parsePassword(responseString);
                            switch(password_error_code){
                                case 501:response = new Pair<Integer, Integer>(200, 5012);break;
                                default:
                                    throw new UnsupportedOperationException();
                            }
                            break;
                        }
                    case 610:
                        response = new Pair<Integer, Integer>(200, 610);
                        break;
                    default:
                        throw new UnsupportedOperationException();
		        }
            }
            else
            {
               // Mapped the same way as in signup, e.g. a 403 gives (403, 0).
               response=new Pair<Integer, Integer>(errorResponseCode(conn), 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stream != null)
                stream.close();
            conn.disconnect();
        }
        return response;
    }

    /**
     * Fetches the profile for the session id passed in (not the one in ModelDelegate) and maps it
     * onto UserData with Gson. Returns null for a non-200 status or when the reply cannot be read
     * or parsed. If only the favourites step fails, the already parsed UserData is still returned,
     * because it was assigned first.
     */
    public static UserData getUserData(String sessionId)  throws Exception
    {
        UserData userData = null;
        
        InputStream stream = null;
        String url_address = "http://media-api.example/stream/profile.api";
        
        URL url = new URL(url_address);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
 
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
		conn.setRequestProperty("Cookie", "sessionid=" + sessionId);
        
        try
        {
            int status = conn.getResponseCode();

            // Statuses of 400 or more are read from the error stream, but only a 200 body is
            // parsed below.
            if (status >= 400)
            {
            	stream = conn.getErrorStream();
            }
            else
            {
                stream = conn.getInputStream();
            }
            
            InputStreamReader isReader = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200)
            {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                Gson gson = new Gson();
                userData = gson.fromJson(responseString, UserData.class);
                
                // The favourites are parsed again from the raw JSON so that performers and streams
                // can be stored in ModelDelegate as one list, performers first. A null or empty
                // favorites field skips this block and leaves the earlier ModelDelegate favourites
                // untouched.
                JSONObject jsonObject = new JSONObject(responseString);
                if ((userData.favorites != null) && (userData.favorites.size() > 0)){
	                JSONArray performers = jsonObject.getJSONObject("favorites").getJSONArray("performers");
	                JSONArray streams = jsonObject.getJSONObject("favorites").getJSONArray("streams");
	                // The token type is ArrayList<SearchResult>, so the elements are SearchResult
	                // objects even though the variables are declared as GenericStream lists.
	                Type listType = new TypeToken<ArrayList<SearchResult>>() {}.getType();
	                ArrayList<GenericStream> favoritePerformers = new Gson().fromJson(performers.toString(), listType);
	                ArrayList<GenericStream> favoriteStreams = new Gson().fromJson(streams.toString(), listType);
                    ArrayList<GenericStream> favorites = new ArrayList<GenericStream>(
                            favoritePerformers);
                    favorites.addAll(favoriteStreams);
	                ModelDelegate.setFavouriteStreams(favorites);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stream != null) 
            	stream.close();
            conn.disconnect();
        }
        return userData;
    }

    /**
     * Asks the server whether the stored auth token is still valid and returns the JSON
     * authenticated flag. A status above 400 that still yields a readable stream gives false.
     * Unlike most methods here, every exception is rethrown to the caller.
     */
    public static boolean isUserLogin()  throws Exception
    {
        boolean isLogin = false;

        InputStream stream = null;
        String url_address = "http://media-api.example/auth/is_authenticated.api";

        URL url = new URL(url_address);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        // A null token is concatenated as the text 'null', so the Cookie header is always sent.
        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        try
        {
            int status = conn.getResponseCode();

            if (status > 400)
            {
                stream = conn.getErrorStream();
            }
            else
            {
                stream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200)
            {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                JSONObject jsonObject = new JSONObject(responseString);
                // JSONObject.get returns a JSON boolean as Boolean; any other JSON type here makes
                // the cast throw ClassCastException, which the catch rethrows.
                isLogin = (Boolean) jsonObject.get("authenticated");
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (stream != null)
                stream.close();
            conn.disconnect();
        }
        return isLogin;
    }

    /**
     * Requests a password restore for the given login with type 2. Returns true only for a 200
     * body whose head.errcode is 610. Errcode 500 quietly returns false; any other code throws
     * UnsupportedOperationException, which is logged and also leaves false.
     */
    public static boolean recoverPass( String email ) throws Exception{
		boolean success = false;
		
        InputStream inputStream = null;
        String url_address = "http://media-api.example/auth/restorex.api";
        
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        
        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("login", email));
        paramsArray.add(new Pair<String, String>("type", Integer.toString(2)));
        
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();
        try
        {
	        // getInputStream throws IOException for statuses of 400 or more, so those end in the
	        // catch with success still false.
	        inputStream =  conn.getInputStream();	        
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;
                
 			    int errorode = ServInt.parseErrorCode(responseString);
 			    switch (errorode) {
	 			   	case 500: break;
	 			   	case 610:success = true;break;
	 			   	default: 
	 			   		throw new UnsupportedOperationException(); 
 			   }
            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null) 
            	inputStream.close();
            conn.disconnect();
        }
        return success;
	}
	
	/**
	 * Sends the id and the new and current passwords with the auth cookie. Returns true only when
	 * a 200 body has errcode 610; every other code, status or failure leaves false.
	 */
	public static boolean changePass(int id, String password_new, String password )  throws Exception{
		boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/auth/change_password.api";
                
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
		
		String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);
        
        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("id", Integer.toString(id)));
        paramsArray.add(new Pair<String, String>("password_new", password_new));
        paramsArray.add(new Pair<String, String>("password", password));
        
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();

        
        try
        {
	        inputStream =  conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;
                
 			    int errorode = ServInt.parseErrorCode(responseString);
 			    if (errorode == 610) {
 			    	success = true;
 			    }
            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null) 
            	inputStream.close();
            conn.disconnect();
        }
        return success;
	}
	
	/**
	 * Posts username and gender, plus denyExplicit only when it is true and date_of_birth only
	 * when a DateOfBirth is given. Returns true as soon as a 200 body parses as JSON, without
	 * looking at head.errcode; anything else gives false. A null gender or denyExplicit throws
	 * NullPointerException (from toString or unboxing) before the connection is opened for
	 * writing, and it reaches the caller.
	 */
	public static boolean editProfile(
			String userName,
			Integer gender,
			Boolean denyExplicit,
			DateOfBirth dateOfBirth
			)  throws Exception{
		boolean success = false;
		
		InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/profile/edit.api";
                
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
		
		String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);
        
        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("username", userName));
        paramsArray.add(new Pair<String, String>("gender", gender.toString()));
        if (denyExplicit){
        	paramsArray.add(new Pair<String, String>("denyExplicit", denyExplicit.toString()));
        }
        
        if (dateOfBirth != null){
	        // Joined as day-month-year with '-' and no padding added here; fields 5, 3 and 1990
	        // become 5-3-1990.
	        paramsArray.add(new Pair<String, String>("date_of_birth",
	        		dateOfBirth.day + "-" + dateOfBirth.month + "-" + dateOfBirth.year));
        }
        
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();

        
        try
        {
	        inputStream =  conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                // Only checks that the body is valid JSON; a parse error goes to the catch and the
                // result stays false.
                new JSONObject(responseString);
                // Returning inside the try still runs the finally block, so the stream is closed
                // and the connection dropped.
                return true;
            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null) 
            	inputStream.close();
            conn.disconnect();
        }
		
		return success;
	}
	
	/**
	 * Posts to the logout endpoint with the current auth cookie and returns true for status 200.
	 * No body is written or read, and this method does not change the stored auth token.
	 */
	public static boolean logOut() throws Exception{
		boolean success = false;
		
		String url_address = "http://media-api.example/auth/logoutx.api";
                
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
			
		String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);
        
        try
        {
	        if (conn.getResponseCode() == 200) {
                success = true;
            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
           conn.disconnect();
        }
		
		return success;
	}
	
	/**
	 * Runs a search for the pattern and returns nothing; results reach callers only through
	 * ModelDelegate. The session_search value becomes the search token, and performers followed by
	 * songs become the search performer list. Steps are stored in order, so if the songs array is
	 * missing the search token is already updated but the list is not.
	 */
	public static void searchQuery(String pattern) throws Exception{
		InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/search.api";
              
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
		
		String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);
        
        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("query", pattern));
        
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();
        
        try
        {
	        inputStream =  conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                
                JSONObject response = new JSONObject(responseString);	

                String sessionToken = response.getString("session_search");
                
                ModelDelegate.setSearchToken(sessionToken);
                
                JSONArray performers = response.getJSONArray("performers");
                // Performer elements go into a GenericStream list and SearchResult elements are
                // appended, so the stored list mixes both kinds, performers first.
                Type listType = new TypeToken<ArrayList<Performer>>() {}.getType();
                ArrayList<GenericStream> list = new Gson().fromJson(performers.toString(), listType);
                
                JSONArray songs =  response.getJSONArray("songs");
                ArrayList<SearchResult> listS = new Gson().fromJson(songs.toString(), new TypeToken<ArrayList<SearchResult>>() {}.getType());
                list.addAll(listS);
                ModelDelegate.setSearchPerformers(list);
            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null) 
            	inputStream.close();
            conn.disconnect();
        }

	}
	
	/**
	 * Loads the songs of a performer's stream, filters them through formListWithNonemptyMP4Field
	 * and stores top_performers in ModelDelegate. Returns an empty list when the status is not 200
	 * or the songs cannot be parsed. If only top_performers fails, the filtered songs are still
	 * returned.
	 */
	public static ArrayList<Song> getStreamByPerformer(int performerId) throws Exception{
		
		ArrayList<Song> result = new ArrayList<Song>(); 
		InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/performerstreams/"+performerId+".api";
                
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("GET");
        // Uses the search token unless a non-empty auth token exists. With no auth token and
        // search token s1 the header is sessionid=s1; with auth token a1 it is sessionid=a1
        // whatever the search token.
        String token;
		token = ModelDelegate.getSearchToken();
		if (ModelDelegate.getAuthToken() != null && !ModelDelegate.getAuthToken().equals("")) {
			token = ModelDelegate.getAuthToken();
		}
		conn.setRequestProperty("Cookie", "sessionid=" + token);

        try
        {
	        // A status of 400 or more makes getInputStream throw, which lands in the catch and
	        // returns the empty list created above.
	        inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;
                
                JSONObject jsonObject = new JSONObject(responseString);
                
                JSONArray jsonArray = jsonObject.getJSONArray("songs");
                Type listType = new TypeToken<ArrayList<Song>>() {}.getType();
                result = new Gson().fromJson(jsonArray.toString(), listType);
                // If the filter throws, for example on a non-numeric mark, result still holds the
                // unfiltered Gson list, and that list is returned after the catch logs the error.
                result = formListWithNonemptyMP4Field(result);
                
                if (result == null)
                        result = new ArrayList<Song>();

                // Runs after result is assigned, so a missing top_performers array does not lose
                // the songs.
                JSONArray topPerformersArray = jsonObject.getJSONArray("top_performers");
                Type listPerformer = new TypeToken<ArrayList<Performer>>() {}.getType();
                ArrayList<GenericStream> topPerformers = new Gson().fromJson(topPerformersArray.toString(),
                        listPerformer);
                ModelDelegate.setTopPerformers(topPerformers);

            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null) 
            	inputStream.close();
            conn.disconnect();
        }
        
        return result;
	}

    /**
     * Fetches the stream catalogue with the auth cookie and returns the raw body, leaving all
     * parsing to the caller. Returns an empty string for a non-200 status or any failure after the
     * request is written.
     */
    public static String getStreamsData() throws Exception
    {
        InputStream inputStream = null;

        String responseString = "";
        String url_address = "http://media-api.example/stream/streamsandroid.api";
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("GET");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        try
        {
            int status = conn.getResponseCode();

            if (status >= 400)
            {
                inputStream = conn.getErrorStream();
            }
            else
            {
                inputStream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String line;

            if (conn.getResponseCode() == 200)
            {
                // readLine drops line terminators, so the body comes back as its lines joined with
                // nothing between them.
                while(( line = br.readLine()) != null)
                {
                    responseString += line;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            conn.disconnect();
        }
        return responseString;
    }

    /**
     * Runs sendToServer on an AsyncTask worker thread, so execute returns at once. Only params[0]
     * is used, and any failure is logged and dropped.
     */
    private static class SendToServerAsync extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String stacktrace = params[0];

            try {
                ServInt.sendToServer(stacktrace);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Returns a new list holding only the songs that have a non-empty file_mp4 and whose marks fit
     * within timestudy. The input is copied first and never modified. Ids of songs without
     * file_mp4 are reported on a background task. A NumberFormatException from a non-numeric mark
     * is not caught here and goes to the caller.
     */
    private static ArrayList<Song> formListWithNonemptyMP4Field(List<Song> list){
        List<Song> songList = new ArrayList<Song>(list);
        ArrayList<Song> result = new ArrayList<Song>();

        List<Integer> failedIndexes = new ArrayList<Integer>();

        for (Song song : songList){
            // TextUtils.isEmpty treats both null and the empty string as empty.
            if (!TextUtils.isEmpty(song.file_mp4)){
                result.add(song);
            }  else {
                failedIndexes.add(song.getId());
            }
        }

        // The report ends with a comma: ids 12 and 15 give 'failed song indexes :12,15,'.
        if (failedIndexes.size() > 0) {
            String error = "failed song indexes :";
            for (Integer integer : failedIndexes) {
                error += integer.toString() + ",";
            }
            // A new task instance is created for each report, since an AsyncTask can be executed
            // only once.
            new SendToServerAsync().execute(error);
        }

        ArrayList<Song> songs = new ArrayList<Song>();
        for (Song song : result) {
            // marks is a comma-separated list: its first value is the start and its last value the
            // end, so the duration is end minus start. With fewer than two values both stay 0.
            String[] marks = song.getMarks().split(",");
            int wowzaplaystart = 0;
            int wowzaplayduration = 0;
            if (marks.length >= 2) {
                wowzaplaystart = Integer.parseInt(marks[0]);
                wowzaplayduration = Integer.parseInt(marks[marks.length - 1]) - wowzaplaystart;
            }
            // Example: marks '30,45,200' give start 30 and duration 170, so the song is kept when
            // timestudy is 170 or more and dropped at 150. With one mark or none, any timestudy of
            // 0 or more keeps the song.
            if (wowzaplaystart <= song.timestudy && wowzaplayduration <= song.timestudy) {
                songs.add(song);
            }
        }

        return songs;
    }

	/**
	 * Loads a station's stream with the auth cookie and returns the filtered songs. It also stores
	 * top_performers and the first stream filter in ModelDelegate. An empty streamfilters array
	 * stores null, replacing any earlier filter.
	 */
	public static ArrayList<Song> getStreamByStation(int id) throws Exception{
		ArrayList<Song> result = new ArrayList<Song>(); 
		
		InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/streams/"+id+".api";
                
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("GET");
		
		String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);
        
        try
        {
	        // This call completes the request; its value is discarded, and the later
	        // getResponseCode returns the same cached status.
	        conn.getResponseCode();
	        
	        inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;
                
                JSONObject jsonObject = new JSONObject(responseString);
                
                JSONArray jsonArray = jsonObject.getJSONArray("songs");
                Type listType = new TypeToken<ArrayList<Song>>() {}.getType();
                result = new Gson().fromJson(jsonArray.toString(), listType);
                result = formListWithNonemptyMP4Field(result);
                if (result == null)
                        result = new ArrayList<Song>();

                JSONArray topPerformersArray = jsonObject.getJSONArray("top_performers");
                Type listPerformer = new TypeToken<ArrayList<Performer>>() {}.getType();
                ArrayList<GenericStream> topPerformers = new Gson().fromJson(topPerformersArray.toString(),
                        listPerformer);
                ModelDelegate.setTopPerformers(topPerformers);

                // Parsed after top performers are stored, so a missing streamfilters array leaves
                // the earlier filter in place while the songs and top performers are already
                // updated.
                JSONArray streamFiltersArray = jsonObject.getJSONArray("streamfilters");
                Type listStreamFilter = new TypeToken<ArrayList<StreamFilter>>() {}.getType();
                ArrayList<StreamFilter> streamFilters = new Gson().fromJson(streamFiltersArray.toString(),
                        listStreamFilter);

                StreamFilter filter = null;
                if(streamFilters != null && !streamFilters.isEmpty())
                    filter = streamFilters.get(0);

                ModelDelegate.setStreamFilter(filter);

            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null) 
            	inputStream.close();
            conn.disconnect();
        }
				
		return result;
	}
	
	/**
	 * Works like the performer loader but sends no cookie and reads only the songs array, so it
	 * stores nothing in ModelDelegate. The filter step may still send a report for songs without
	 * file_mp4.
	 */
	public static ArrayList<Song> getStreamBySong(int id) throws Exception{
        ArrayList<Song> result = new ArrayList<Song>(); 
		
		InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/songstreams/"+id+".api";
                
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("GET");
        
        try
        {
	        inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                	responseString += line;
                
                JSONObject jsonObject = new JSONObject(responseString);
                
                JSONArray jsonArray = jsonObject.getJSONArray("songs");
                Type listType = new TypeToken<ArrayList<Song>>() {}.getType();
                result = new Gson().fromJson(jsonArray.toString(), listType);
                result = formListWithNonemptyMP4Field(result);
                if (result == null)
                	result = new ArrayList<Song>();
            } 
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null) 
            	inputStream.close();
            conn.disconnect();
        }
				
		return result;
	}

    /**
     * Signs in through a social provider by posting the profile fields, type 2, and a key built by
     * getMD5Hash from the user id and provider. Any sessionid cookie in the reply becomes the auth
     * token. Returns true only for a 200 body with errcode 610. userId must be a decimal integer
     * string, otherwise getMD5Hash throws NumberFormatException while the parameters are built,
     * outside the try, and it reaches the caller.
     */
    public static boolean userLoginSocial(
	        String name,
	        String email,
	        String provider,
	        String userId,
	        String photoUrl)  throws Exception{
        boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/auth/socloginx.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("name", name));
        paramsArray.add(new Pair<String, String>("email", email));
        paramsArray.add(new Pair<String, String>("provider", provider));
        paramsArray.add(new Pair<String, String>("uid", userId));
        paramsArray.add(new Pair<String, String>("avatar", photoUrl));
        paramsArray.add(new Pair<String, String>("type", Integer.toString(2)));
        paramsArray.add(new Pair<String, String>("key", getMD5Hash(userId, provider)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();


        try
        {
            int status = conn.getResponseCode();

            if (status > 400)
            {
                inputStream = conn.getErrorStream();
            }
            else
            {
                inputStream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            String responseCookie = "";

            // Uses the same cookie capture as the password login, done before the status is
            // checked.
            List<String> cookie = conn.getHeaderFields().get("Set-Cookie");
            for(int index = 0; cookie != null && index < cookie.size(); index++){
                responseCookie += cookie.get(index)+";";
            }
            String[] params2 = responseCookie.split(";");
            for(String param : params2)
            {
                if (param.toLowerCase().contains("sessionid".toLowerCase()))
                {
                    String sessionId = param.split("=")[1];
                    ModelDelegate.setAuthToken(sessionId);
                }
            }

            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610) {
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }
        return success;
    }

    /**
     * Marks a song as liked in a stream and returns the song list from the reply. Unlike the
     * stream loaders, it does not pass the songs through formListWithNonemptyMP4Field. Stores
     * top_performers in ModelDelegate, and returns an empty list for a non-200 status or when the
     * songs cannot be parsed.
     */
    public static ArrayList<Song> likeTrack(
            int song_id,
            int stream_type,
            int stream_id )  throws Exception
    {
        ArrayList<Song> result = new ArrayList<Song>();

        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/like.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        // The triple mediafile_id, stream_type and stream_id is the same one sent by the ban,
        // skip, start, heard and favourite calls.
        paramsArray.add(new Pair<String, String>("mediafile_id", Integer.toString(song_id)));
        paramsArray.add(new Pair<String, String>("stream_type", Integer.toString(stream_type)));
        paramsArray.add(new Pair<String, String>("stream_id", Integer.toString(stream_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();

        try
        {
            inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                JSONObject jsonObject = new JSONObject(responseString);

                JSONArray jsonArray = jsonObject.getJSONArray("songs");
                Type listType = new TypeToken<ArrayList<Song>>() {}.getType();
                result = new Gson().fromJson(jsonArray.toString(), listType);
                if (result == null)
                    result = new ArrayList<Song>();

                JSONArray topPerformersArray = jsonObject.getJSONArray("top_performers");
                Type listPerformer = new TypeToken<ArrayList<Performer>>() {}.getType();
                ArrayList<GenericStream> topPerformers = new Gson().fromJson(topPerformersArray.toString(),
                        listPerformer);
                ModelDelegate.setTopPerformers(topPerformers);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }

        return result;
    }

    /**
     * Reports a ban of a song within a stream. Returns true only for a 200 body with errcode 610;
     * other codes, statuses or failures give false.
     */
    public static boolean banTrack(
            int song_id,
            int stream_type,
            int stream_id )  throws Exception
    {
        boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/ban_song.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("mediafile_id", Integer.toString(song_id)));
        paramsArray.add(new Pair<String, String>("stream_type", Integer.toString(stream_type)));
        paramsArray.add(new Pair<String, String>("stream_id", Integer.toString(stream_id)));


        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();


        try
        {
            int status = conn.getResponseCode();

            if (status >= 400)
            {
                inputStream = conn.getErrorStream();
            }
            else
            {
                inputStream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610) {
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }
        return success;
    }

    /**
     * Reports that a song was skipped, with the same triple and the same success rule as the ban
     * call: true only for status 200 with errcode 610.
     */
    public static boolean skipTrack(
            int song_id,
            int stream_type,
            int stream_id )  throws Exception
    {
        boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/skip_song.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("mediafile_id", Integer.toString(song_id)));
        paramsArray.add(new Pair<String, String>("stream_type", Integer.toString(stream_type)));
        paramsArray.add(new Pair<String, String>("stream_id", Integer.toString(stream_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();


        try
        {
            int status = conn.getResponseCode();

            if (status >= 400)
            {
                inputStream = conn.getErrorStream();
            }
            else
            {
                inputStream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610) {
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }
        return success;
    }

    /**
     * Reports that a song started playing. A status of 400 or more makes getInputStream throw,
     * which is logged and leaves false; only errcode 610 gives true.
     */
    public static boolean startTrack(
            int song_id,
            int stream_type,
            int stream_id )  throws Exception
    {
        boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/start_song.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("mediafile_id", Integer.toString(song_id)));
        paramsArray.add(new Pair<String, String>("stream_type", Integer.toString(stream_type)));
        paramsArray.add(new Pair<String, String>("stream_id", Integer.toString(stream_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();

        try
        {
            inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610) {
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }

        return success;
    }

    /**
     * Reports that a song was heard; true only for a 200 body with errcode 610, false otherwise,
     * including when the request fails.
     */
    public static boolean heardTrack(
            int song_id,
            int stream_type,
            int stream_id )  throws Exception
    {
        boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/heard_song.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("mediafile_id", Integer.toString(song_id)));
        paramsArray.add(new Pair<String, String>("stream_type", Integer.toString(stream_type)));
        paramsArray.add(new Pair<String, String>("stream_id", Integer.toString(stream_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();

        try
        {
            inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610) {
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }

        return success;
    }

    /**
     * Adds a song to the user's favourites on the server. It does not update the favourites list
     * held in ModelDelegate; that list is filled only by getUserData.
     */
    public static boolean addToFavourites(
            int song_id,
            int stream_type,
            int stream_id ) throws Exception
    {
        boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/favorite_song.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("mediafile_id", Integer.toString(song_id)));
        paramsArray.add(new Pair<String, String>("stream_type", Integer.toString(stream_type)));
        paramsArray.add(new Pair<String, String>("stream_id", Integer.toString(stream_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();


        try
        {
            int status = conn.getResponseCode();

            if (status > 400)
            {
                inputStream = conn.getErrorStream();
            }
            else
            {
                inputStream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610) {
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }
        return success;
    }

    /**
     * Removes a song from the server-side favourites; true only for errcode 610. Like the add
     * call, it leaves ModelDelegate's favourites list unchanged.
     */
    public static boolean removeFromFavorites(
            int song_id,
            int stream_type,
            int stream_id ) throws Exception
    {
        boolean success = false;

        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/remove_favorite_song.api";

        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> paramsArray = new ArrayList<Pair<String, String>>();
        paramsArray.add(new Pair<String, String>("mediafile_id", Integer.toString(song_id)));
        paramsArray.add(new Pair<String, String>("stream_type", Integer.toString(stream_type)));
        paramsArray.add(new Pair<String, String>("stream_id", Integer.toString(stream_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(paramsArray));
        writer.flush();
        writer.close();
        os.close();

        try
        {
            inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";
            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610) {
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }
        return success;
    }

    /**
     * Posts an error report with the given text, empty response and request fields, and the
     * current user's id, or 0 when no user is loaded. The reply is read and discarded. A null
     * stacktrace throws NullPointerException at the length check, before anything is written.
     */
    public static void sendToServer(String stacktrace) throws Exception
    {
        InputStream inputStream = null;

        String url_address = "http://media-api.example/stream/get_android_error.api";
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        // Longer text is cut to its first 1900 characters, so a 2500-character trace loses its
        // last 600.
        if(stacktrace.length() > 1900) {
            stacktrace = stacktrace.substring(0, 1900);
        }

        int user_id = 0;

        // Each step of getUserData().head.user is checked for null, so a missing profile sends
        // user_id 0 instead of failing.
        if ( ModelDelegate.getUserData() != null && ModelDelegate.getUserData().head != null)
        {
            User user = ModelDelegate.getUserData().head.user;

            if ( user != null)
            {
                user_id = user.id;
            }
        }

        params.add(new Pair<String, String>("error", stacktrace));
        params.add(new Pair<String, String>("response", ""));
        params.add(new Pair<String, String>("request", ""));
        params.add(new Pair<String, String>("user_id", Integer.toString(user_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        try
        {
            inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }
    }

    /**
     * Saves one filter setting for the current session. The reply body is read but not used, and
     * failures are only logged, so the caller gets no sign of the outcome.
     */
    public static void saveFilterSettings(int filter_id, int setting) throws Exception
    {
        InputStream inputStream = null;
        String url_address = "http://media-api.example/stream/save_stream_settings.api";
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("filter_id", Integer.toString(filter_id)));
        params.add(new Pair<String, String>("setting", Integer.toString(setting)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        try
        {
            inputStream = conn.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200) {
                String line;
                while (( line = br.readLine()) != null)
                    responseString += line;
            }



        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
                inputStream.close();
            conn.disconnect();
        }
    }

    /**
     * Submits a payment with the service id and amount; returns true only for a 200 body with
     * errcode 610, false for every other case.
     */
    public static boolean processPayment(int payment_service, int amount) throws Exception
    {
        InputStream inputStream = null;
        String url_address = "http://media-api.example/payments/payment.api";
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("payment_service", Integer.toString(payment_service)));
        params.add(new Pair<String, String>("amount", Integer.toString(amount)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        boolean result = false;

        try
        {
            int status = conn.getResponseCode();

            if (status >= 400)
            {
                inputStream = conn.getErrorStream();
            }
            else
            {
                inputStream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200)
            {
                String line;
                while (( line = br.readLine()) != null)
                {
                    responseString += line;
                }

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610)
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            conn.disconnect();
        }
        return result;
    }

    /**
     * Applies a promo code and returns an int result: 610 when head.errcode is 610, the
     * error.promocode value when errcode is 500, and 0 for any other code, a non-200 status or a
     * failure. Example: errcode 500 with error.promocode 3 returns 3.
     */
    public static int processPromocode(String promocode, int user_id) throws Exception
    {
        InputStream inputStream = null;
        String url_address = "http://media-api.example/payments/promocode.api";
        URL url = new URL(url_address);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        String sessionId = ModelDelegate.getAuthToken();
        conn.setRequestProperty("Cookie", "sessionid=" + sessionId);

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("promocode", promocode));
        params.add(new Pair<String, String>("user_id", Integer.toString(user_id)));

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(getQuery(params));
        writer.flush();
        writer.close();
        os.close();

        int result = 0;

        try
        {
            int status = conn.getResponseCode();

            if (status >= 400)
            {
                inputStream = conn.getErrorStream();
            }
            else
            {
                inputStream = conn.getInputStream();
            }

            InputStreamReader isReader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isReader);
            String responseString = "";

            if (conn.getResponseCode() == 200)
            {
                String line;
                while (( line = br.readLine()) != null)
                {
                    responseString += line;
                }

                int errorcode = ServInt.parseErrorCode(responseString);
                if (errorcode == 610)
                {
                    result = 610;
                    // Returning inside the try still runs the finally block, which closes the
                    // stream and disconnects.
                    return result;
                }
                else if(errorcode == 500)
                {
                    result = ServInt.parsePromocode(responseString);
                    return result;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            conn.disconnect();
        }
        return result;
    }
	
	/**
	 * Uploads the file as the avatar in a multipart request under the field name Filedata and
	 * returns finish's result. Unlike most methods here, failures propagate, including the
	 * IOException finish throws for a non-200 status.
	 */
	public static boolean uploadFile(File file) throws Exception{
		String url_address = "http://media-api.example/auth/upload_avatar.api";
        
        MultiPartUtility utility = new MultiPartUtility(url_address, "UTF-8");
        
        utility.addFilePart("Filedata", file);
        
        return utility.finish();
	}
	
	/**
	 * Reads a whole file into a byte array sized from file.length(), using reads of at most 524288
	 * bytes each. Example: a 1,200,000-byte file takes at least three reads, of 524288, 524288 and
	 * 151424 bytes when each read is full. Throws IOException if the stream ends before the array
	 * is filled.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
	        InputStream is = new FileInputStream(file);

	        // Get the size of the file
	        long length = file.length();

	        // Create the byte array to hold the data
	        byte[] bytes = new byte[(int)length];

	        // Read in the bytes
	        int offset = 0;
	        int numRead = 0;
	        // read returns -1 at end of stream, which stops the loop with offset short of the
	        // length and triggers the check below.
	        while (offset < bytes.length
	               && (numRead=is.read(bytes, offset, Math.min(bytes.length-offset, 524288))) >= 0) {
	            offset += numRead;
	        }

	        // Ensure all the bytes have been read in
	        if (offset < bytes.length) {
	            throw new IOException("Could not completely read file "+file.getName());
	        }

	        // Close the input stream and return bytes
	        is.close();
	        return bytes;
	    }

    private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }
    
    /**
     * Builds a multipart/form-data POST step by step. The constructor opens the connection and its
     * output stream, each part method appends to the body in call order, and finish ends the body
     * and reads the reply. finish must come last, because it closes the writer and with it the
     * output stream.
     */
    private static class MultiPartUtility {
    	
    	/**
    	 * Sets the writer's encoding and the charset named in text parts; the constructor argument
    	 * replaces this default.
    	 */
    	private String charset = "UTF-8";
        
        private HttpURLConnection httpConn;

        /**
         * Separates parts: each part begins with '--' plus this value, and the body ends with
         * '--', this value and '--'.
         */
        private final String boundary;
        /**
         * Text writer over outputStream, used for part headers, field values and line breaks.
         */
        private PrintWriter writer;
        /**
         * The stream the writer wraps; file bytes go here directly, so the writer must be flushed
         * before each direct write to keep the order.
         */
        private OutputStream outputStream;
        /**
         * Multipart header and boundary lines end with CR LF.
         */
        private final static String LINE_FEED = "\r\n";

        /**
         * This constructor initializes a new HTTP POST request with content type
         * is set to multipart/form-data
         * @param requestURL
         * @param charset
         * @throws IOException
         */
        public MultiPartUtility(String requestURL, String charset)
                throws IOException {
            this.charset = charset;

            // creates a unique boundary based on time stamp
            boundary = "===" + System.currentTimeMillis() + "===";

            // Every request property is set before getOutputStream, because opening the output
            // stream connects and fixes the headers.
            URL url = new URL(requestURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true); // indicates POST method
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            String sessionId = ModelDelegate.getAuthToken();
            httpConn.setRequestProperty("Cookie", "sessionid=" + sessionId);

            outputStream = httpConn.getOutputStream();
            // PrintWriter autoflush acts only on println, printf and format, so the append calls
            // in this class depend on their explicit flush calls.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                    true);
        }

        /**
         * Adds a form field to the request
         * @param name field name
         * @param value field value
         */
        public void addFormField(String name, String value) {
            // The part header, a blank line, then the value: the blank line is what separates a
            // part's headers from its content.
            writer.append("--").append(boundary).append(LINE_FEED)
                    .append("Content-Disposition: form-data; name=\"").append(name)
                    .append("\"").append(LINE_FEED)
                    .append("Content-Type: text/plain; charset=").append(charset)
                    .append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(value).append(LINE_FEED);
            writer.flush();
        }

        /**
         * Adds a upload file section to the request
         * @param fieldName name attribute in <input type="file" name="..." />
         * @param uploadFile a File to be uploaded
         * @throws IOException
         */
        public void addFilePart(String fieldName, File uploadFile)
                throws IOException {
            String fileName = uploadFile.getName();
            // The part's Content-Type is always image/jpeg, whatever the file contains.
            writer.append("--").append(boundary).append(LINE_FEED)
                    .append("Content-Disposition: form-data; name=\"").append(fieldName)
                    .append("\"; filename=\"").append(fileName).append("\"")
                    .append(LINE_FEED)
                    .append("Content-Type: image/jpeg").append(LINE_FEED)
                    .append("Content-Transfer-Encoding: binary").append(LINE_FEED)
                    .append(LINE_FEED);
            // Pushes the buffered header text into outputStream before the raw bytes are written,
            // so the header comes ahead of the file data.
            writer.flush();

            // The whole file is first loaded into memory by getBytesFromFile, then copied to the
            // connection in 4096-byte chunks.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(getBytesFromFile(uploadFile));
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();

            // The CR LF after the data ends the part before the next boundary line.
            writer.append(LINE_FEED);
            writer.flush();
        }

        /**
         * Adds a header field to the request.
         * @param name - name of the header field
         * @param value - value of the header field
         */
        public void addHeaderField(String name, String value) {
            // Writes a 'name: value' line into the body at the current position, not into the
            // connection's request headers, which were fixed when the output stream was opened.
            writer.append(name).append(": ").append(value)
                    .append(LINE_FEED);
            writer.flush();
        }

        /**
         * Completes the request and receives response from the server.
         * @return true if the server reported success, in which case the new
         * avatar is stored in the user data; an exception is thrown if the
         * server returned a non-OK status.
         * @throws Exception
         */
        public boolean finish() throws Exception{
        	boolean success = false;
        	
            // A CR LF, then '--boundary--', ends the multipart body; closing the writer also
            // closes outputStream, which completes the upload.
            writer.append(LINE_FEED).flush();
            writer.append("--").append(boundary).append("--")
                    .append(LINE_FEED).close();
            String data = "";
            
            // Blocks until the server replies to the completed body.
            int status = httpConn.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            httpConn.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                    	data += line;
                    }
                    reader.close();
                    httpConn.disconnect();
                    // On errcode 610 the returned file value becomes avatar_xl on the cached user
                    // data. This needs ModelDelegate.getUserData().head.user to be loaded;
                    // otherwise a NullPointerException propagates to the caller, as does a
                    // JSONException from a body that is not JSON.
                    if(parseErrorCode(data) == 610){
                    	success = true;
                		JSONObject jsonObject = new JSONObject(data);
         				UserData userData = ModelDelegate.getUserData();
         				String avatar = jsonObject.getString("file");
						userData.head.user.avatar_xl = avatar;
                    }
                } else {
                    // The connection is dropped before throwing, so callers get the status in the
                    // message but no open connection.
                    httpConn.disconnect();
                    throw new IOException("Server returned non-OK status: " + status);
                }

            return success;
        }
    }
    
    /**
     * Maps the connection's status to one of five values: 500, 404, 403 and 400 pass through
     * unchanged, and every other status, such as 401 or 502, becomes 401. Each comparison calls
     * getResponseCode again, which returns the cached status.
     */
    public static int errorResponseCode(HttpURLConnection conn) throws IOException {
    	int error;
    	
    	if(conn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
    		error = HttpURLConnection.HTTP_INTERNAL_ERROR;
    	} 
    	else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
    		error = HttpURLConnection.HTTP_NOT_FOUND;
    	}
    	else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN){
    		error = HttpURLConnection.HTTP_FORBIDDEN;
    	}
    	else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST){
    		error = HttpURLConnection.HTTP_BAD_REQUEST;
    	}
    	else{
    		error = HttpURLConnection.HTTP_UNAUTHORIZED;
    	}
    	return error;
    }

    /**
     * Reads head.errcode from a body shaped like {"head":{"errcode":610}}. A body that is not
     * JSON, or that lacks head or errcode, throws JSONException, which the calling methods catch.
     */
    public static int parseErrorCode(String responseText) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(responseText);
        JSONObject head = jsonObject.getJSONObject("head");
        return head.getInt("errcode");
    }
    
    /**
     * Reads error.promocode as an int; throws JSONException when the error object or the key is
     * missing.
     */
    public static int parsePromocode(String responseText) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(responseText);
        JSONObject error = jsonObject.getJSONObject("error");
        return error.getInt("promocode");
    }
    
    /**
     * Reads error.login as an int. The userLogin fallback to parsePassword depends on this
     * throwing JSONException when the login key is absent.
     */
    public static int parseLogin(String responseText) throws JSONException
    {
    	JSONObject jsonObject = new JSONObject(responseText);
	    JSONObject error = jsonObject.getJSONObject("error");
	    return error.getInt("login");
    }
    
    /**
     * Reads error.password as an int; throws JSONException when either level is missing.
     */
    public static int parsePassword(String responseText) throws JSONException
    {
    	JSONObject jsonObject = new JSONObject(responseText);
	    JSONObject error = jsonObject.getJSONObject("error");
	    return error.getInt("password");
    }
    
    /**
     * Checks the whole string against the pattern with matches, so partial matches are rejected.
     * The pattern is compiled again on every call.
     */
    public static boolean isValidEmail(String email) {
        final String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Subtracts the decimal uid from Constants.SECRET_KEY and appends provider to the decimal
     * result. It hashes that text with MD5 using the platform default charset and returns 32
     * lowercase hex digits. For uid 12345 and provider p, the hashed text is the difference
     * written in decimal followed by p. A non-numeric uid throws NumberFormatException from the
     * BigInteger constructor, which sits outside the try.
     */
    public static String getMD5Hash( String uid, String provider ) {
        BigInteger big = new BigInteger(uid);

        BigInteger difference = Constants.SECRET_KEY.subtract(big);

        String new_string = difference.toString()+provider;

        String final_string = null;

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] result = m.digest(new_string.getBytes());

            // %032x keeps leading zeros, so a digest whose first byte is 0 still yields 32
            // characters; the signum of 1 keeps the value non-negative.
            final_string = String.format("%032x", new BigInteger(1,result));
        } catch (Exception e) {
            // On any digest failure the error is logged and null is returned.
            e.printStackTrace();
        }

        return final_string;
    }
}
