/*
 * Wraps asynchronous OkHttp calls for GET, authorized GET, POST, PUT, DELETE and DELETE with a
 * JSON body, and reports results through CodeDataCallback.onResult(code, text). Each method builds
 * a Request, picks a client from VSOkHttpClient by URL or method, and enqueues it, so the
 * callbacks run on OkHttp's background threads, not on the caller's thread. Successful responses
 * pass the HTTP status and the body text. Non-2xx responses pass the status with
 * serverErrorMessage, except in post, which passes the body for any status. Transport failures
 * pass 202 or 400, depending on the method and branch, with the exception's message. The only
 * shared state is the constant message string and the media type.
 */
package com.lanvavik.app.handler;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;

import android.util.Log;

import java.io.IOException;

public class ApiClient  {


        /**
         * Builds a new ApiClient on every call rather than returning a shared one. Instances keep
         * no per-request state, so each one only costs an allocation.
         */
        public static ApiClient getInstance(){

            return new ApiClient();
        }




        /**
         * Sent to the callback in place of the body whenever a checked response is not 2xx, so the
         * server's own error text never reaches the caller from those paths.
         */
        private String serverErrorMessage="Could not connect to the server";

        /**
         * The JSON content type with a UTF-8 charset. It is attached to every request body built
         * by post, put and deleteWithBody.
         */
        public static final MediaType JSON_MEDIA_TYPE
                = MediaType.parse("application/json; charset=utf-8");


        /**
         * Get http request
         * @param url
         * @param mCallBack
         */
        public void get(String url, final CodeDataCallback mCallBack) {
            // URLs containing googleapis.com use VSOkHttpClient.getPlainClient() and all other
            // URLs use getClient(). The request carries no Authorization header.
            System.out.println("wsCallByGet " + url  );

            (url.contains("googleapis.com") ? VSOkHttpClient.getPlainClient() : VSOkHttpClient.getClient())
                    .newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
                // Runs when no HTTP response arrived at all. It reports code 202 with the
                // exception's localized message.
                @Override public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    System.out.println("onFailure "+e.getMessage());
                    String message = e.getLocalizedMessage();
                    // Some IOExceptions have no message, so the exception's toString is used
                    // instead to keep the text non-null.
                    if( message == null){
                        message ="" + e;
                    }
                    mCallBack.onResult(202,  message);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException  {
                    System.out.println("onResponse "+response);

                    // isSuccessful covers statuses 200 to 299. For example, a 204 still passes its
                    // possibly empty body text with code 204.
                    if (response.isSuccessful()) {


                        String responseStr = "";

                            // string() reads the whole body and closes it, so it can be consumed
                            // only once. An IOException here propagates out of onResponse before
                            // mCallBack is invoked.
                            responseStr= response.body().string();

                        System.out.println("Response Data: "+responseStr);
                        mCallBack.onResult(response.code(), responseStr);

                    }
                    else{
                        // The error body is closed unread, so the connection goes back to the pool.
                        response.body().close();
                        // The caller sees the real status, for example 404, paired with
                        // serverErrorMessage rather than the server's text.
                        mCallBack.onResult( response.code(),  serverErrorMessage);

                    }

                }

            });
        }


        /**
         * Get http request
         * @param url
         * @param mCallBack
         */
        public void getWithToken(String url, String token, final CodeDataCallback mCallBack) {
            System.out.println("wsCallByGet " + url );


        // https URLs go through getSecureClient() and all other URLs through getClient(). Both
        // branches send the same Bearer header built from token.
        if( url.startsWith("https:")) {

            // The header value is built by string concatenation, so a null token still produces
            // the text "Bearer null".
            Request request = new Request.Builder().url(url).get().addHeader("Authorization", "Bearer " + token).build();

                VSOkHttpClient.getSecureClient().newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        Log.e("TAG", "onFailure "+e.getMessage());
                        String message = e.getLocalizedMessage();
                        if( message == null){
                            message ="" + e;
                        }
                        // On the https branch a transport failure reports 400. The plain-http
                        // branch below and get report 202.
                        mCallBack.onResult(400,  message);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException  {
                        System.out.println("onResponse "+response);

                        if (response.isSuccessful()) {


                            String responseStr = "";


                                // As in get, string() consumes and closes the body, and any
                                // IOException escapes before the callback.
                                responseStr= response.body().string();


                            Log.i("TAG", "Response Data: " + responseStr);
                            mCallBack.onResult(response.code(), responseStr);

                        }
                        else{
                            // Closing the unread body releases the connection before the generic
                            // message is reported.
                            response.body().close();
                            mCallBack.onResult( response.code(),  serverErrorMessage);

                        }

                    }

                });

            }else {

                Request request = new Request.Builder().url(url).get().addHeader("Authorization", "Bearer " + token).build();
                VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        System.out.println("onFailure " + e.getMessage());
                        String message = e.getLocalizedMessage();
                        if (message == null) {
                            message = "" + e;
                        }
                        // On the non-https branch a transport failure reports 202.
                        mCallBack.onResult(202, message);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        System.out.println("onResponse " + response);

                        if (response.isSuccessful()) {


                            String responseStr = "";


                            responseStr = response.body().string();


                            System.out.println("Response Data: " + responseStr);
                            mCallBack.onResult(response.code(), responseStr);

                        } else {
                            response.body().close();
                            mCallBack.onResult(response.code(), serverErrorMessage);

                        }

                    }

                });
            }
        }

        /**
         * Post json with http request
         * @param aUrl
         * @param postBody
         * @param mCallBack
         */
        public void post(String aUrl, String postBody, String authorization,  final CodeDataCallback mCallBack) {

            // RequestBody.create encodes postBody with the charset declared in JSON_MEDIA_TYPE,
            // which is UTF-8.
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postBody);
            // post always uses getClient(), whatever the URL scheme. The authorization value is
            // sent as a Bearer token.
            Request request = new Request.Builder().url(aUrl).post(body).addHeader("Authorization", "Bearer "+authorization).build();
            VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    // Falls back to toString when the exception has no localized message, as in
                    // the other methods.
                    String message = e.getLocalizedMessage();
                    if( message == null){
                        message ="" + e;
                    }
                    Log.e("TAG",e.toString(), e);
                    Log.e("TAG", "onFailure "+e.getMessage());
                     Log.e("TAG", "onFailure REQUEST:  " + call.request().body().toString());
                    // A transport failure in post reports 400.
                    mCallBack.onResult(400,  message );
                }

                @Override
                public void onResponse(Call call, Response response)  {
                    System.out.println("onResponse "+response);
                    String responseStr = "";
                    // post never checks isSuccessful, so any status, for example 500, is delivered
                    // with the server's body text. If reading or logging throws, the same status
                    // is sent with the exception's toString instead of the body.
                    try {

                        responseStr = response.body().string();
                        Log.e("TAG", "onResponse REQUEST:  " + call.request().body().toString());

                        Log.e("TAG", "onResponse RESPONSE:  " + responseStr);

                        mCallBack.onResult(response.code(), responseStr);

                    } catch(Exception e){
                        mCallBack.onResult(response.code(), e.toString());
                    }




                }


            });
        }

    /**
     * Put json with http request
     * @param aUrl
     * @param postBody
     * @param mCallBack
     */
    public void put(String aUrl, String postBody,  String authorization, final CodeDataCallback mCallBack) {

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postBody);
        // Same request shape as post except for the builder call that takes the body.
        // Transport failures here report 202.
        Request request = new Request.Builder().url(aUrl).put(body).addHeader("Authorization", "Bearer "+authorization).build();
        // put, like post, ignores the URL scheme and always uses getClient().
        VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                String message = e.getLocalizedMessage();
                if( message == null){
                    message ="" + e;
                }
                Log.e("TAG",e.toString(), e);
                Log.e("TAG", "onFailure "+e.getMessage());
                Log.e("TAG", "onFailure REQUEST:  " + call.request().body().toString());
                mCallBack.onResult(202,  message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                System.out.println("onResponse "+response);

                // Only a 2xx status passes the body text on. Otherwise serverErrorMessage is sent.
                if (response.isSuccessful()) {


                    String responseStr = "";


                    responseStr= response.body().string();

                    Log.e("TAG", "onResponse REQUEST:  " + call.request().body().toString());

                    Log.e("TAG", "onResponse RESPONSE:  " + responseStr);

                    mCallBack.onResult(response.code(), responseStr);

                }
                else{

                    Log.e("TAG", "onResponse NOT isSuccessful");
                    // The error body is read fully and discarded, which also closes it. A failure
                    // while reading is only printed, and the callback below still fires with the
                    // status.
                    try {

                        response.body().string();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    // The status is kept, for example 409, while the text is always
                    // serverErrorMessage.
                    mCallBack.onResult( response.code(),  serverErrorMessage);

                }
            }


        });
    }


    /**
         * Delete http request
         * @param url
         * @param mCallBack
         */
        public void delete(String url, String token, final CodeDataCallback mCallBack) {
            // Same as getWithToken except for the builder call after the URL. Transport
            // failures on both paths report 202.
            System.out.println("wsCallByGet " + url );


            if( url.startsWith("https:")) {

                // delete() with no argument sends a DELETE request without a body.
                Request request = new Request.Builder().url(url).delete().addHeader("Authorization", "Bearer " + token).build();

                VSOkHttpClient.getSecureClient().newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        System.out.println("onFailure " + e.getMessage());
                        String message = e.getLocalizedMessage();
                        if (message == null) {
                            message = "" + e;
                        }
                        mCallBack.onResult(202, message);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        System.out.println("onResponse " + response);

                        if (response.isSuccessful()) {


                            String responseStr = "";


                            responseStr = response.body().string();


                            System.out.println("Response Data: " + responseStr);
                            mCallBack.onResult(response.code(), responseStr);

                        } else {
                            response.body().close();
                            mCallBack.onResult(response.code(), serverErrorMessage);

                        }

                    }

                });

            }else {

                // This is the same bodyless DELETE, sent through getClient() because the URL is
                // not https.
                Request request = new Request.Builder().url(url).delete().addHeader("Authorization", "Bearer " + token).build();
                VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        System.out.println("onFailure " + e.getMessage());
                        String message = e.getLocalizedMessage();
                        if (message == null) {
                            message = "" + e;
                        }
                        mCallBack.onResult(202, message);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        System.out.println("onResponse " + response);

                        if (response.isSuccessful()) {


                            String responseStr = "";


                            responseStr = response.body().string();


                            System.out.println("Response Data: " + responseStr);
                            mCallBack.onResult(response.code(), responseStr);

                        } else {
                            response.body().close();
                            mCallBack.onResult(response.code(), serverErrorMessage);

                        }

                    }

                });
            }
        }


    /**
     * Sends postBody as a JSON body with the builder call used only here. Failure handling matches
     * put.
     */
    public void deleteWithBody(String aUrl, String postBody,  String authorization, final CodeDataCallback mCallBack) {

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postBody);
        // delete(body) attaches the JSON body to the DELETE request. getClient() is used for every
        // URL scheme.
        Request request = new Request.Builder().url(aUrl).delete(body).addHeader("Authorization", "Bearer "+authorization).build();
        VSOkHttpClient.getClient().newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                String message = e.getLocalizedMessage();
                if( message == null){
                    message ="" + e;
                }
                Log.e("TAG",e.toString(), e);
                Log.e("TAG", "onFailure "+e.getMessage());
                Log.e("TAG", "onFailure REQUEST:  " + call.request().body().toString());
                mCallBack.onResult(202,  message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException  {
                System.out.println("onResponse "+response);

                // Only a 2xx status delivers the body text. Any other status falls to the branch
                // below.
                if (response.isSuccessful()) {


                    String responseStr = "";


                    responseStr= response.body().string();

                    Log.e("TAG", "onResponse REQUEST:  " + call.request().body().toString());

                    Log.e("TAG", "onResponse RESPONSE:  " + responseStr);

                    mCallBack.onResult(response.code(), responseStr);

                }
                else{

                    // The error body is read and discarded before serverErrorMessage is sent, as
                    // in put.
                    Log.e("TAG", "onResponse NOT isSuccessful");
                    try {

                        response.body().string();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    mCallBack.onResult( response.code(),  serverErrorMessage);

                }
            }


        });
    }









}
