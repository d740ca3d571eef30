/*
 * Asks the broker's factory for a pull point, subscribes that pull point to the Simple-dialect
 * topic "example", sends one Notify that holds two text messages, and prints the text of each
 * message the pull point has queued. Every port is built from the one bundled WSDL, so it posts to
 * the address that WSDL declares. The pull point is the exception: it is sent to the address
 * carried by the reference the factory returned.
 */
import java.net.URL;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import com.sun.xml.ws.api.addressing.WSEndpointReference;

import org.apache.cxf.wsn.jaxws.*;
import org.oasis_open.docs.wsn.b_2.*;
import org.w3c.dom.Element;

/** Subscribes a pull point to a topic, notifies twice through the broker and prints what the pull point got. */
public class Example {

    public static void main(String[] args) throws Exception {
        URL wsdl = Example.class.getResource("/org/apache/cxf/wsn/wsdl/wsn.wsdl");
        // The returned endpoint reference is used twice: as the subscription's consumer and, at
        // the end, as the source of the pull point's own address.
        var pullPointReference = new CreatePullPointService(wsdl).getSoap()
            .createPullPoint(new CreatePullPoint()).getPullPoint();

        TopicExpressionType topic = new TopicExpressionType();
        topic.setDialect("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple");
        topic.setValue("example");
        Subscribe subscribe = new Subscribe();
        subscribe.setConsumerReference(pullPointReference);
        subscribe.setFilter(new FilterType());
        subscribe.getFilter().setTopicExpression(topic);
        var broker = new NotificationBrokerService(wsdl).getSoap();
        broker.subscribe(subscribe);

        Notify notify = new Notify();
        for (String text : new String[] {"first", "second"}) {
            var message = new NotificationMessageHolderType();
            message.setTopic(topic);
            message.setMessage(new NotificationMessageHolderType.Message());
            // Each body is one element, text in namespace urn:example, holding the string. It
            // comes back from the pull point as a DOM Element, which is why it is cast below.
            message.getMessage().setAny(new JAXBElement<>(new QName("urn:example", "text"), String.class, text));
            notify.getNotificationMessage().add(message);
        }
        broker.notify(notify);
        Thread.sleep(500); // Notify is one-way: the broker delivers after it answers

        // Without this override the port would post to the WSDL's default address rather than to
        // the pull point the factory created.
        var pullPoint = new PullPointService(wsdl).getSoap();
        ((BindingProvider) pullPoint).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
            new WSEndpointReference(pullPointReference).getAddress());
        for (var message : pullPoint.getMessages(new GetMessages()).getNotificationMessage()) {
            System.out.println(((Element) message.getMessage().getAny()).getTextContent());
        }
    }
}
