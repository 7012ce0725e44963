package cn.ixdevik.android.client.io;

import java.io.IOException;

/**
 * Base of the requests {@link HttpExecutor} runs against the box's web service.
 */
public abstract class HttpHandler {

    /**
     * Extends IOException, so callers of execute handle it along with other I/O failures.
     */
    public static class HttpHandlerException extends IOException {
        private static final long serialVersionUID = 1L;

        public HttpHandlerException(String message) {
            super(message);
        }
    }

    public abstract boolean execute(HttpExecutor executor) throws IOException;
}
