package com.lanvavik.app.handler;

import a.aa;
import a.ab;
import a.e;
import a.f;
import a.u;
import a.z;

import android.util.Log;

import java.io.IOException;

/**
 * Stateless client whose requests complete asynchronously. Each HTTP method reports back through
 * CodeDataCallback.onResult with a numeric code and a text.
 */
public class ApiClient  {


        /**
         * Returns a new ApiClient on every call, so no instance is shared between callers.
         */
        public static ApiClient getInstance(){

            ApiClient apiClient = new ApiClient();

            return apiClient;
        }




        /**
         * Sent in place of the response text whenever the response check below fails, so callers
         * never see the server's error body.
         */
        private String serverErrorMessage="Could not connect to the server";

        /**
         * The JSON content type with a UTF-8 charset. It is attached to every request body built
         * by postJson, putJson and deleteJson.
         */
        public static final u JSON_MEDIA_TYPE
                = u.a("application/json; charset=utf-8");


        /**
         * Get http request
         * @param url
         * @param mCallBack
         */
        public void getJson(String url, final CodeDataCallback mCallBack) {
            // Plain GET with no Authorization header. URLs containing "googleapis.com" go through
            // getPlainClient; all others go through getClient.
            System.out.println("wsCallByGet " + url  );

            (url.contains("googleapis.com") ? VSOkHttpClient.getPlainClient() : VSOkHttpClient.getClient())
                    .a(new z.a().a(url).a().c()).a(new f() {
                @Override public void a(e call, IOException e) {
                    e.printStackTrace();
                    System.out.println("onFailure "+e.getMessage());
                    // getLocalizedMessage can be null, so the exception's own text is used
                    // instead. The callback therefore never receives a null message.
                    String message = e.getLocalizedMessage();
                    if( message == null){
                        message ="" + e;
                    }
                    // Transport failures in this method are reported with code 202, not with a
                    // server status.
                    mCallBack.onResult(202,  message);
                }

                @Override
                public void a(e call, final ab response)  {
                    System.out.println("onResponse "+response);

                    // Only this branch forwards the response text. The other branch passes the
                    // same first argument with serverErrorMessage.
                    if (response.c()) {


                        String responseStr = "";

                            responseStr= response.g().e();

                        System.out.println("Response Data: "+responseStr);
                        mCallBack.onResult(response.b(), responseStr);

                    }
                    else{
                        mCallBack.onResult( response.b(),  serverErrorMessage);

                    }

                }

            });
        }


        /**
         * Get http request
         * @param url
         * @param mCallBack
         */
        public void getJsonWithToken(String url, String token, final CodeDataCallback mCallBack) {
            // GET with a bearer token. The URL scheme picks the client: "https:" URLs use
            // getSecureClient, everything else uses getClient.
            System.out.println("wsCallByGet " + url );


        if( url.startsWith("https:")) {

            // The token is concatenated as-is, so a null token sends "Bearer null".
            z request = new z.a().a(url).a().b("Authorization", "Bearer " + token).c();

                VSOkHttpClient.getSecureClient().a(request).a(new f() {
                    @Override public void a(e call, IOException e) {
                        e.printStackTrace();
                        Log.e("TAG", "onFailure "+e.getMessage());
                        String message = e.getLocalizedMessage();
                        if( message == null){
                            message ="" + e;
                        }
                        // On the secure path a transport failure is reported as 400. The non-https
                        // path below reports 202.
                        mCallBack.onResult(400,  message);
                    }

                    @Override
                    public void a(e call, final ab response)  {
                        System.out.println("onResponse "+response);

                        if (response.c()) {


                            String responseStr = "";


                                responseStr= response.g().e();


                            Log.i("TAG", "Response Data: " + responseStr);
                            mCallBack.onResult(response.b(), responseStr);

                        }
                        else{
                            mCallBack.onResult( response.b(),  serverErrorMessage);

                        }

                    }

                });

            }else {

                z request = new z.a().a(url).a().b("Authorization", "Bearer " + token).c();
                VSOkHttpClient.getClient().a(request).a(new f() {
                    @Override
                    public void a(e call, IOException e) {
                        e.printStackTrace();
                        System.out.println("onFailure " + e.getMessage());
                        String message = e.getLocalizedMessage();
                        if (message == null) {
                            message = "" + e;
                        }
                        mCallBack.onResult(202, message);
                    }

                    @Override
                    public void a(e call, final ab response) {
                        System.out.println("onResponse " + response);

                        if (response.c()) {


                            String responseStr = "";


                            responseStr = response.g().e();


                            System.out.println("Response Data: " + responseStr);
                            mCallBack.onResult(response.b(), responseStr);

                        } else {
                            mCallBack.onResult(response.b(), serverErrorMessage);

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
        public void postJson(String aUrl, String postBody, String authorization,  final CodeDataCallback mCallBack) {

            // postBody is sent as JSON. Unlike the GET methods, no response check is made: the
            // body text is forwarded for any response.
            aa body = aa.a(JSON_MEDIA_TYPE, postBody);
            z request = new z.a().a(aUrl).a(body).b("Authorization", "Bearer "+authorization).c();
            VSOkHttpClient.getClient().a(request).a(new f() {
                @Override public void a(e call, IOException e) {
                    String message = e.getLocalizedMessage();
                    if( message == null){
                        message ="" + e;
                    }
                    Log.e("TAG",e.toString(), e);
                    Log.e("TAG", "onFailure "+e.getMessage());
                     // Logs the request for diagnosis after the failure message has been prepared.
                     Log.e("TAG", "onFailure REQUEST:  " + call.a().d().toString());
                    mCallBack.onResult(400,  message );
                }

                @Override
                public void a(e call, ab response)  {
                    System.out.println("onResponse "+response);
                    String responseStr = "";
                    try {

                        responseStr = response.g().e();
                        Log.e("TAG", "onResponse REQUEST:  " + call.a().d().toString());

                        Log.e("TAG", "onResponse RESPONSE:  " + responseStr);

                        mCallBack.onResult(response.b(), responseStr);

                    } catch(Exception e){
                        mCallBack.onResult(response.b(), e.toString());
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
    public void putJson(String aUrl, String postBody,  String authorization, final CodeDataCallback mCallBack) {

        aa body = aa.a(JSON_MEDIA_TYPE, postBody);
        // Same request shape as postJson except for the builder call that takes the body.
        // Transport failures here report 202.
        z request = new z.a().a(aUrl).c(body).b("Authorization", "Bearer "+authorization).c();
        VSOkHttpClient.getClient().a(request).a(new f() {
            @Override public void a(e call, IOException e) {
                String message = e.getLocalizedMessage();
                if( message == null){
                    message ="" + e;
                }
                Log.e("TAG",e.toString(), e);
                Log.e("TAG", "onFailure "+e.getMessage());
                Log.e("TAG", "onFailure REQUEST:  " + call.a().d().toString());
                mCallBack.onResult(202,  message);
            }

            @Override
            public void a(e call, ab response)  {
                System.out.println("onResponse "+response);

                if (response.c()) {


                    String responseStr = "";


                    responseStr= response.g().e();

                    Log.e("TAG", "onResponse REQUEST:  " + call.a().d().toString());

                    Log.e("TAG", "onResponse RESPONSE:  " + responseStr);

                    mCallBack.onResult(response.b(), responseStr);

                }
                else{

                    Log.e("TAG", "onResponse NOT isSuccessful");
                    // The error body is read and discarded. Any exception from that read is only
                    // printed, and serverErrorMessage is still sent.
                    try {

                        response.g().e();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    mCallBack.onResult( response.b(),  serverErrorMessage);

                }
            }


        });
    }


    /**
         * Get http request
         * @param url
         * @param mCallBack
         */
        public void getJsonWithTokenAlt(String url, String token, final CodeDataCallback mCallBack) {
            // Same as getJsonWithToken except for the builder call after the URL. Transport
            // failures on both paths report 202.
            System.out.println("wsCallByGet " + url );


            if( url.startsWith("https:")) {

                z request = new z.a().a(url).b().b("Authorization", "Bearer " + token).c();

                VSOkHttpClient.getSecureClient().a(request).a(new f() {
                    @Override public void a(e call, IOException e) {
                        e.printStackTrace();
                        System.out.println("onFailure " + e.getMessage());
                        String message = e.getLocalizedMessage();
                        if (message == null) {
                            message = "" + e;
                        }
                        mCallBack.onResult(202, message);
                    }

                    @Override
                    public void a(e call, final ab response) {
                        System.out.println("onResponse " + response);

                        if (response.c()) {


                            String responseStr = "";


                            responseStr = response.g().e();


                            System.out.println("Response Data: " + responseStr);
                            mCallBack.onResult(response.b(), responseStr);

                        } else {
                            mCallBack.onResult(response.b(), serverErrorMessage);

                        }

                    }

                });

            }else {

                z request = new z.a().a(url).b().b("Authorization", "Bearer " + token).c();
                VSOkHttpClient.getClient().a(request).a(new f() {
                    @Override
                    public void a(e call, IOException e) {
                        e.printStackTrace();
                        System.out.println("onFailure " + e.getMessage());
                        String message = e.getLocalizedMessage();
                        if (message == null) {
                            message = "" + e;
                        }
                        mCallBack.onResult(202, message);
                    }

                    @Override
                    public void a(e call, final ab response) {
                        System.out.println("onResponse " + response);

                        if (response.c()) {


                            String responseStr = "";


                            responseStr = response.g().e();


                            System.out.println("Response Data: " + responseStr);
                            mCallBack.onResult(response.b(), responseStr);

                        } else {
                            mCallBack.onResult(response.b(), serverErrorMessage);

                        }

                    }

                });
            }
        }


    /**
     * Sends postBody as a JSON body with the builder call used only here. Failure handling matches
     * putJson.
     */
    public void deleteJson(String aUrl, String postBody,  String authorization, final CodeDataCallback mCallBack) {

        aa body = aa.a(JSON_MEDIA_TYPE, postBody);
        z request = new z.a().a(aUrl).b(body).b("Authorization", "Bearer "+authorization).c();
        VSOkHttpClient.getClient().a(request).a(new f() {
            @Override public void a(e call, IOException e) {
                String message = e.getLocalizedMessage();
                if( message == null){
                    message ="" + e;
                }
                Log.e("TAG",e.toString(), e);
                Log.e("TAG", "onFailure "+e.getMessage());
                Log.e("TAG", "onFailure REQUEST:  " + call.a().d().toString());
                mCallBack.onResult(202,  message);
            }

            @Override
            public void a(e call, ab response)  {
                System.out.println("onResponse "+response);

                if (response.c()) {


                    String responseStr = "";


                    responseStr= response.g().e();

                    Log.e("TAG", "onResponse REQUEST:  " + call.a().d().toString());

                    Log.e("TAG", "onResponse RESPONSE:  " + responseStr);

                    mCallBack.onResult(response.b(), responseStr);

                }
                else{

                    // The error body is read and discarded before serverErrorMessage is sent, as
                    // in putJson.
                    Log.e("TAG", "onResponse NOT isSuccessful");
                    try {

                        response.g().e();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    mCallBack.onResult( response.b(),  serverErrorMessage);

                }
            }


        });
    }








}
