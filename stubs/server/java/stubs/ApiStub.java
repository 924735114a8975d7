// Stand-in for the app's own API server (see StubServer).
package stubs;

import com.sun.net.httpserver.HttpServer;

final class ApiStub {
    private ApiStub() {
    }

    static void register(HttpServer server) {
    }
}
