/*
 * Declares the Retrofit calls to the report server; each sends a key in the Authorization header
 * and, having a non-void return type, runs synchronously and returns the parsed JSON reply.
 * uploadReport posts one entry as the request body, while the three multipart calls each send a
 * single file in the "attachment" part.
 */
package com.draberen.iot.crashreport.api;

import com.google.gson.JsonObject;
import com.draberen.iot.crashreport.data.ReportDatas;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface IDropboxService {

    @POST("/dropbox")
    JsonObject uploadReport(@Header("Authorization") String key, @Header("X-Dropbox-UA") String mUA, @Body ReportDatas.Entry reports);

    @Multipart
    @POST("/dropbox/upload")
    JsonObject uploadAttachment(@Header("Authorization") String key, @Header("dropbox_id") String dropbox_id, @Part("attachment") TypedFile aFile);

    @Multipart
    @POST("/logcat_upload")
    JsonObject uploadLogcat(@Header("Authorization") String key, @Part("attachment") TypedFile aFile);

    @Multipart
    @POST("/uploadtime")
    JsonObject uploadTime(@Header("Authorization") String key, @Header("X-Dropbox-UA") String mUA, @Part("attachment") TypedFile attachment);
}
