/*
 * Tests each generated WS-Notification port against one StandInBroker that is started once for the
 * whole class. The helpers build request objects: Simple-dialect topics, Notify messages with
 * urn:test text elements, Subscribe and GetCurrentMessage. They also point any WSDL-built port at
 * the broker by overriding its endpoint address. Broker state is kept between tests, so each test
 * makes its own pull point and uses its own topic names. Notify is one-way, so every check on
 * delivered messages goes through pull, which polls until something arrives.
 */
package org.apache.cxf.wsn.jaxws;

import java.math.BigInteger;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import com.sun.xml.ws.api.addressing.WSEndpointReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.oasis_open.docs.wsn.b_2.*;
import org.oasis_open.docs.wsn.br_2.*;
import org.oasis_open.docs.wsn.brw_2.NotificationBroker;
import org.w3c.dom.Element;

import broker.StandInBroker;

import static org.junit.Assert.*;

/** The nine factories, made from the bundled WSDL, against the stand-in broker. */
public class JobsTest {

    static final URL WSDL = JobsTest.class.getResource("/org/apache/cxf/wsn/wsdl/wsn.wsdl");
    /**
     * Shared by every test method; subscriptions, pull points and current messages made by one
     * test stay visible to the others.
     */
    static StandInBroker stub;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the system pick a free port. The broker reads the chosen port back into its
        // base address, which address() then uses.
        stub = new StandInBroker(0);
    }

    /**
     * Returns the same port so that creating and redirecting fit in one expression. The address
     * argument may be a broker path or an endpoint reference.
     */
    static <T> T at(T port, Object address) {
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address(address));
        return port;
    }

    /**
     * Anything other than a W3CEndpointReference is cast to String and taken as a path under the
     * broker's base. Tests compare these addresses rather than the reference objects themselves.
     */
    static String address(Object address) {
        return address instanceof W3CEndpointReference
            ? new WSEndpointReference((W3CEndpointReference) address).getAddress() : stub.address((String) address);
    }

    static TopicExpressionType topic(String name) {
        TopicExpressionType topic = new TopicExpressionType();
        topic.setDialect("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple");
        topic.setValue(name);
        return topic;
    }

    /** One message for each pair of topic and text. */
    static Notify notify(String... topicsAndTexts) {
        Notify notify = new Notify();
        // Arguments must come in pairs. For example, notify("weather", "rain", "traffic", "jam")
        // gives two messages; with an odd count, topicsAndTexts[i + 1] throws
        // ArrayIndexOutOfBoundsException on the last topic.
        for (int i = 0; i < topicsAndTexts.length; i += 2) {
            NotificationMessageHolderType message = new NotificationMessageHolderType();
            message.setTopic(topic(topicsAndTexts[i]));
            message.setMessage(new NotificationMessageHolderType.Message());
            message.getMessage().setAny(new JAXBElement<>(new QName("urn:test", "text"), String.class, topicsAndTexts[i + 1]));
            notify.getNotificationMessage().add(message);
        }
        return notify;
    }

    static Subscribe subscribe(W3CEndpointReference consumer, String topic) {
        Subscribe subscribe = new Subscribe();
        subscribe.setConsumerReference(consumer);
        subscribe.setFilter(new FilterType());
        subscribe.getFilter().setTopicExpression(topic(topic));
        return subscribe;
    }

    static GetCurrentMessage current(String topic) {
        GetCurrentMessage current = new GetCurrentMessage();
        current.setTopic(topic(topic));
        return current;
    }

    static String text(Object message) {
        return ((Element) message).getTextContent();
    }

    static NotificationBroker broker() {
        return at(new NotificationBrokerService(WSDL).getSoap(), "NotificationBroker");
    }

    static W3CEndpointReference pullPoint() {
        return at(new CreatePullPointService(WSDL).getSoap(), "CreatePullPoint")
            .createPullPoint(new CreatePullPoint()).getPullPoint();
    }

    /** The messages that the pull point hands back once it has any, or after two seconds none: Notify is one-way. */
    static List<NotificationMessageHolderType> pull(W3CEndpointReference pullPoint, Integer maximum) throws Exception {
        GetMessages request = new GetMessages();
        // Null leaves MaximumNumber unset, and the broker's GetMessages then drains the whole
        // queue.
        request.setMaximumNumber(maximum == null ? null : BigInteger.valueOf(maximum));
        var port = at(new PullPointService(WSDL).getSoap(), pullPoint);
        List<NotificationMessageHolderType> messages = List.of();
        // Forty rounds of 50 ms give the two seconds. The loop returns the first non-empty answer,
        // so messages that arrive later are not included. A test that expects nothing always pays
        // the full wait.
        for (int i = 0; i < 40 && messages.isEmpty(); i++) {
            Thread.sleep(50);
            messages = port.getMessages(request).getNotificationMessage();
        }
        return messages;
    }

    static List<String> texts(List<NotificationMessageHolderType> messages) {
        return messages.stream().map(message -> text(message.getMessage().getAny())).collect(Collectors.toList());
    }

    @Test
    public void notificationBroker() throws Exception {
        W3CEndpointReference consumer = pullPoint();
        var subscription = broker().subscribe(subscribe(consumer, "weather")).getSubscriptionReference();
        // Only "rain" and "sun" carry the subscribed topic, so the broker filters out "traffic";
        // the two delivered messages keep their order from the Notify.
        broker().notify(notify("weather", "rain", "traffic", "jam", "weather", "sun"));
        var got = pull(consumer, null);
        assertEquals(List.of("rain", "sun"), texts(got));
        for (NotificationMessageHolderType message : got) {
            assertEquals("weather", message.getTopic().getValue());
            // Each delivered message carries the reference of the subscription that matched it.
            assertEquals(address(subscription), address(message.getSubscriptionReference()));
        }
        // The current message is the last one notified on the topic, so "sun" replaced "rain".
        assertEquals("sun", text(broker().getCurrentMessage(current("weather")).getAny()));

        RegisterPublisher register = new RegisterPublisher();
        register.getTopic().add(topic("news"));
        var registration = broker().registerPublisher(register);
        // The registration tells the publisher to send its notifications to the broker's own
        // endpoint.
        assertEquals(address("NotificationBroker"), address(registration.getConsumerReference()));
        var manager = at(new PublisherRegistrationManagerService(WSDL).getSoap(),
            registration.getPublisherRegistrationReference());
        manager.destroyRegistration(new DestroyRegistration());
        // The first destroy removes the registration, so the second finds no resource and faults.
        assertThrows(ResourceUnknownFault.class, () -> manager.destroyRegistration(new DestroyRegistration()));
    }

    @Test
    public void producerAndConsumer() throws Exception {
        W3CEndpointReference consumer = pullPoint();
        // Producer and consumer ports share the broker's address because one endpoint there serves
        // both sets of operations.
        var producer = at(new NotificationProducerService(WSDL).getSoap(), "NotificationBroker");
        producer.subscribe(subscribe(consumer, "stock"));
        at(new NotificationConsumerService(WSDL).getSoap(), "NotificationBroker").notify(notify("stock", "up"));
        assertEquals(List.of("up"), texts(pull(consumer, null)));
        assertEquals("up", text(producer.getCurrentMessage(current("stock")).getAny()));
        // Nothing was ever notified on "silence", so there is no current message to return.
        assertThrows(NoCurrentMessageOnTopicFault.class, () -> producer.getCurrentMessage(current("silence")));
    }

    @Test
    public void subscriptionManager() throws Exception {
        W3CEndpointReference consumer = pullPoint();
        var manager = at(new SubscriptionManagerService(WSDL).getSoap(),
            broker().subscribe(subscribe(consumer, "sport")).getSubscriptionReference());
        Renew renew = new Renew();
        renew.setTerminationTime("2030-01-01T00:00:00Z");
        // An absolute time comes back unchanged. The broker's time parser would also accept a
        // duration beginning with P, which it adds to the current time.
        assertEquals("2030-01-01T00:00:00Z", manager.renew(renew).getTerminationTime().toXMLFormat());

        manager.unsubscribe(new Unsubscribe());
        broker().notify(notify("sport", "goal"));
        // After unsubscribing, nothing is queued, so pull waits its full two seconds and returns
        // an empty list.
        assertEquals(List.of(), pull(consumer, null));
        assertThrows(ResourceUnknownFault.class, () -> manager.renew(renew));
    }

    @Test
    public void pausableSubscriptionManager() throws Exception {
        W3CEndpointReference consumer = pullPoint();
        var manager = at(new PausableSubscriptionManagerService(WSDL).getSoap(),
            broker().subscribe(subscribe(consumer, "music")).getSubscriptionReference());
        manager.pauseSubscription(new PauseSubscription());
        broker().notify(notify("music", "jazz"));
        // The broker drops messages for a paused subscription rather than buffering them, so after
        // resuming only "blues" arrives and "jazz" is gone for good.
        assertEquals(List.of(), pull(consumer, null));
        manager.resumeSubscription(new ResumeSubscription());
        broker().notify(notify("music", "blues"));
        assertEquals(List.of("blues"), texts(pull(consumer, null)));
    }

    @Test
    public void createPullPointAndPullPoint() throws Exception {
        W3CEndpointReference reference = pullPoint();
        var pullPoint = at(new PullPointService(WSDL).getSoap(), reference);
        // Notifying the pull point directly queues the messages with no broker or subscription
        // involved.
        pullPoint.notify(notify("any", "one", "any", "two", "any", "three"));
        // A maximum of 2 takes the two oldest messages; "three" stays queued for the next pull.
        assertEquals(List.of("one", "two"), texts(pull(reference, 2)));
        assertEquals(List.of("three"), texts(pull(reference, null)));
        pullPoint.destroyPullPoint(new DestroyPullPoint());
        // Destroying the pull point removes its queue, so a later GetMessages faults.
        assertThrows(ResourceUnknownFault.class, () -> pullPoint.getMessages(new GetMessages()));
    }

    @Test
    public void getResourceProperty() throws Exception {
        broker().subscribe(subscribe(pullPoint(), "garden"));
        var properties = at(new GetResourcePropertyService(WSDL).getSoap(), "NotificationBroker/properties");
        // Each item of the response is a JAXBElement wrapping a TopicExpressionType. The first
        // getValue unwraps the element and the second yields the topic name.
        var topics = properties.getResourceProperty(new QName("http://docs.oasis-open.org/wsn/b-2", "TopicExpression"))
            .getAny().stream().map(topic -> ((JAXBElement<TopicExpressionType>) topic).getValue().getValue());
        // "garden" is listed because the broker counts subscribed topics, even though nothing was
        // ever notified on it.
        assertTrue(topics.anyMatch("garden"::equals));
        assertThrows(InvalidResourcePropertyQNameFault.class,
            () -> properties.getResourceProperty(new QName("urn:test", "Unknown")));
    }
}
