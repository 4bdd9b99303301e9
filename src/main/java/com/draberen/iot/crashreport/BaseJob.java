/*
 * Base class for persistent background jobs in a priority job queue, supplying shared queue
 * parameters and a Retrofit client for the report server. Every constructor builds Params with
 * priority 100 and persistence on; they differ only in network requirements, group, delay and
 * single id. Subclasses override onRun and call getReportService to reach the server. With the
 * retry hook here, any throwable that escapes onRun cancels the job without a retry.
 * getReportService wraps the OkHttpClient built by getClient, so every service call goes through
 * the same TLS and HTTP/1.1 setup.
 */
package com.draberen.iot.crashreport;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.draberen.iot.crashreport.api.IDropboxService;
import com.draberen.iot.crashreport.util.GeoTrustManager;
import com.draberen.iot.crashreport.util.Logger;
import com.draberen.iot.crashreport.util.Util;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

public class BaseJob extends Job {

  public static Logger logger = Logger.getLogger();

  /**
   * Default jobs wait for an unmetered network and share the "Dropbox" group, so they run one at a
   * time within that group, after the delay from Util.getMaxDelayTimes().
   */
  protected BaseJob() {
    super(
        new Params(100).requireNetwork().requireUnmeteredNetwork().setGroupId("Dropbox")
            .setPersistent(true).setDelayMs(Util.getMaxDelayTimes()));
  }

  /**
   * Sets no network requirement, so the job can run offline; group and delay match the default
   * constructor.
   */
  protected BaseJob(boolean needMetered) {
    super(new Params(100).setGroupId("Dropbox")
        .setPersistent(true).setDelayMs(Util.getMaxDelayTimes()));
  }

  protected BaseJob(String groupId, long delay) {
    super(new Params(100).requireNetwork().setGroupId(groupId).setPersistent(true)
        .setDelayMs(delay));
  }

  /**
   * needMetered is passed straight to the unmetered requirement: true makes the job wait for an
   * unmetered network.
   */
  protected BaseJob(String groupId, long delay, boolean needMetered) {
    super(new Params(100).setRequiresUnmeteredNetwork(needMetered).setGroupId(groupId)
        .setPersistent(true).setDelayMs(delay));
  }

  /**
   * singleId lets the queue hold only one pending job with that id; no network requirement is set.
   */
  protected BaseJob(String groupId, long delay, String singleId) {
    super(new Params(100).setGroupId(groupId).setSingleId(singleId)
        .setPersistent(true).setDelayMs(delay));
  }

  @Override
  public Context getApplicationContext() {
    return super.getApplicationContext();
  }

  @Override
  public void onAdded() {

  }

  @Override
  protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

  }

  /**
   * Any failure in onRun, including the NetworkErrorException raised by service calls, cancels the
   * job, and onCancel then does nothing.
   */
  @Override
  protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount,
      int maxRunCount) {
    return RetryConstraint.CANCEL;
  }

  @Override
  public void onRun() throws Throwable {

  }

  public IDropboxService getReportService(String serviceURL) {
    // Retrofit errors are logged and then rethrown from the service call as a
    // NetworkErrorException carrying the error text.
    return new RestAdapter.Builder().setErrorHandler(new ErrorHandler() {
      @Override
      public Throwable handleError(RetrofitError retrofitError) {
        logger.d("Error during job " + getClass().getSimpleName());
        logger.e(retrofitError.toString());
        return new NetworkErrorException(retrofitError.toString());
      }
    }).setClient(new OkClient(getClient()))
        .setLogLevel(logger.isDebugEnabled() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
        .setEndpoint(serviceURL)
        .build()
        .create(IDropboxService.class);
  }

  public OkHttpClient getClient() {
    OkHttpClient client = new OkHttpClient();
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        // Defers to the platform default verifier, so host names are checked as HttpsURLConnection
        // would check them.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
      }
    };
    client.setHostnameVerifier(hostnameVerifier);
    try {
      // create SSL socket factory
      SSLContext context = SSLContext.getInstance("TLS");
      TrustManager[] manager = {new GeoTrustManager()};
      // A null key manager array means no client certificate is offered; GeoTrustManager is the
      // only trust manager consulted for server certificates.
      context.init(null, manager, new SecureRandom());
      client.setSslSocketFactory(context.getSocketFactory());
      // Limits connections to HTTP/1.1.
      client.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    } catch (NoSuchAlgorithmException e) {

    } catch (KeyManagementException e) {

    }
    // If the TLS context cannot be created, the client is returned with OkHttp's default socket
    // factory and protocols.
    return client;
  }
}
