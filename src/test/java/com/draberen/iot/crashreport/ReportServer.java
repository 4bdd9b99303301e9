package com.draberen.iot.crashreport;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The report server's peer in tests, on 127.0.0.1 at the port that the app's URL names: it answers
 * each POST with the given status, and /dropbox with a new dropbox_id too.
 */
public class ReportServer {

  public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
  public volatile int status = 0;
  private final MockWebServer server = new MockWebServer();

  public ReportServer(int port) throws IOException {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String id = request.getPath().equals("/dropbox") ? ",\"dropbox_id\":\"id" + requests.size() + "\"" : "";
        return new MockResponse().setBody("{\"status\":" + status + id + "}");
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), port);
  }

  public void shutdown() throws IOException {
    server.shutdown();
  }
}
