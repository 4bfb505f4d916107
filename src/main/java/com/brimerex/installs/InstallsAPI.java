/*
 * Declares the Retrofit calls the app makes to its one endpoint. Job searches and refreshes go as
 * GET query strings, step updates and form submissions as POST bodies, and form retrieval through
 * a raw path. Methods that take a Callback run asynchronously and report to it, while the one
 * method returning a value blocks its calling thread.
 */
package com.brimerex.installs;

import com.brimerex.installs.models.Jobs;
import com.brimerex.installs.models.UpdateResponse;
import com.brimerex.installs.models.formModel.Forms;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

/**
 * The app's server, reached through Retrofit at Utility.getApiEndpoint(). The request name goes in
 * "request"; oog is the order GUID, uog the user GUID, iog the installer GUID and tog the
 * technician GUID.
 */
public interface InstallsAPI {

    /**
     * The two searchJobs overloads differ only by tog, so a search can be narrowed to one
     * technician.
     */
    @GET("/")
    void searchJobs(@Query("request") String request, @Query("uog") String uog, @Query("iog") String iog,
                    Callback<Jobs> callback);

    @GET("/")
    void searchJobs(@Query("request") String request, @Query("uog") String uog, @Query("iog") String iog,
                    @Query("tog") String tog, Callback<Jobs> callback);

    /**
     * The four refreshJobs overloads add a bucket to the search arguments, and optionally tog plus
     * a timestamp with latitude and longitude, all sent as query strings.
     */
    @GET("/")
    void refreshJobs(@Query("request") String request, @Query("uog") String uog, @Query("iog") String iog,
                     @Query("bucket") String bucket, Callback<Jobs> callback);

    @GET("/")
    void refreshJobs(@Query("request") String request, @Query("uog") String uog, @Query("iog") String iog,
                     @Query("tog") String tog, @Query("bucket") String bucket, Callback<Jobs> callback);

    @GET("/")
    void refreshJobs(@Query("request") String request, @Query("uog") String uog, @Query("iog") String iog,
                     @Query("bucket") String bucket, @Query("timestamp") String timestamp,
                     @Query("latitude") String latitude, @Query("longitude") String longitude,
                     Callback<Jobs> callback);

    @GET("/")
    void refreshJobs(@Query("request") String request, @Query("uog") String uog, @Query("iog") String iog,
                     @Query("tog") String tog, @Query("bucket") String bucket, @Query("timestamp") String timestamp,
                     @Query("latitude") String latitude, @Query("longitude") String longitude,
                     Callback<Jobs> callback);

    /**
     * Form-encoded, so each field goes into the POST body as a name=value pair built from the
     * strings the caller passes.
     */
    @FormUrlEncoded
    @POST("/")
    void updateJob(@Field("request") String request, @Field("oog") String oog, @Field("uog") String uog,
                   @Field("timestamp") String timestamp, @Field("process_step") String processStep,
                   @Field("status") String status, @Field("phone_number") String phoneNumber,
                   @Field("eta") String eta, @Field("notes") String notes, Callback<UpdateResponse> callback);

    /**
     * This overload sends a multipart body assembled by the caller instead of named fields.
     */
    @POST("/")
    void updateJob(@Body MultipartTypedOutput body, Callback<UpdateResponse> callback);

    /**
     * Both arguments arrive already encoded ("?request=RetrieveForms" and "&forms%5B0%5D..."), so
     * they go into the URL as they are.
     */
    @GET("/{request}{params}")
    void retrieveForms(@Path(value = "request", encode = false) String request,
                       @Path(value = "params", encode = false) String params, Callback<Forms> callback);

    /**
     * The forms field carries the whole serialized submission as a single form-encoded value.
     */
    @FormUrlEncoded
    @POST("/")
    void submitForms(@Field("request") String request, @Field("forms") String forms,
                     Callback<UpdateResponse> callback);

    /**
     * Sends a queued submission again; synchronous, so it is called off the main thread.
     */
    @POST("/")
    UpdateResponse resendSubmission(@Body MultipartTypedOutput body);
}
