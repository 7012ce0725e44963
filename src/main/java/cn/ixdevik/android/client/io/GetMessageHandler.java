/*
 * execute returns false without any request, which makes HttpExecutor tear down its session.
 */
package cn.ixdevik.android.client.io;

public class GetMessageHandler extends HttpHandler {
    public boolean execute(HttpExecutor executor) {
        return false;
    }
}
