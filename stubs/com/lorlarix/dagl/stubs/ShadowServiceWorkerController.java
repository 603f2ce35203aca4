// Stand-in for the WebView provider's service worker controller, which Robolectric lacks: it hands
// Cordova a plain controller that takes the client and serves no service worker.
package com.lorlarix.dagl.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  public static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
