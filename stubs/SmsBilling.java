/*
 * Stand-in for the SMS billing service that the pay points send to (a premium number that no
 * machine here reaches). MicroEmulator loads it with --impl SmsBilling and it takes over the
 * sms:// scheme. Unpaid is its answer: every send fails with an IOException, unless a test's own
 * call has set it to accept.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsBilling extends ConnectorAdapter implements ImplementationInitialization {

    private static boolean accepting;

    /** For tests only: whether the next sends are paid. */
    public static void setAccepting(boolean accept) { accepting = accept; }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() { }

    public void notifyMIDletDestroyed() { }

    public Connection open(final String name, int mode, boolean timeouts) {
        return new MessageConnection() {
            public Message newMessage(String type) { return newMessage(type, name.substring("sms://".length())); }

            public Message newMessage(String type, final String address) {
                return new TextMessage() {
                    private String text;
                    public String getPayloadText() { return text; }
                    public void setPayloadText(String data) { text = data; }
                    public String getAddress() { return address; }
                    public void setAddress(String addr) { }
                    public Date getTimestamp() { return null; }
                };
            }

            public void send(Message msg) throws IOException {
                if (!accepting) throw new IOException("billing refused: unpaid");
            }

            public int numberOfSegments(Message msg) { return 1; }

            public Message receive() throws IOException { throw new IOException("no incoming messages"); }

            public void setMessageListener(MessageListener l) { }

            public void close() { }
        };
    }
}
