/*
 * Uploads multipart data on a background thread and hands the parsed result to mCallback on the UI
 * thread. doInBackground posts args[1] to the URL in args[0] through HttpClient and turns the JSON
 * reply into a Response with Gson. Any failure yields null, which onPostExecute replaces with a
 * Response carrying the fail code, so the callback always receives a non-null Response.
 */
package com.dorsavan.relation.util;

import android.os.AsyncTask;

import com.dorsavan.relation.client.HttpClient;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.deserialization.Response;
import com.google.gson.Gson;

import org.json.JSONObject;

public class PostContentTask extends AsyncTask<String, Void, Response> {
	private static final String TAG = "PostContentTask";

	public interface AsyncResponse {
		void processFinish(Response response);
	}

	public PostContentTask() {}

	/**
	 * Must be set before execute, since onPostExecute calls it with no null check.
	 */
	public AsyncResponse mCallback = null;

	@Override
	protected Response doInBackground(String... args) {
		String url = args[0];
		String fileDataStream = args[1];
		String response = HttpClient.httpRequestPostForMultiPart(url, fileDataStream);
		Response myResponse = null;

		try {
			JSONObject jsonObject = new JSONObject(response);
			Gson gson = new Gson();
			myResponse = gson.fromJson(jsonObject.toString(), Response.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myResponse;
	}

	@Override
	protected void onPostExecute(Response response) {
		if(response != null) {
			mCallback.processFinish(response);
		} else {
			/** report a failure result code **/
			Response myResponse = new Response();
			myResponse.Result_Code = Constants.RESPONSE_CODE_FAIL;
			mCallback.processFinish(myResponse);
		}

	}
}
