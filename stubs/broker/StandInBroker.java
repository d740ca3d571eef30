// Stand-in for a notification broker: a small WS-Notification broker on localhost that the tests and the README's
// example run against. It is built with the tests and is not part of the library.
package broker;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.*;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.wsaddressing.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.xml.ws.api.addressing.WSEndpointReference;

import org.apache.cxf.wsn.jaxws.*;
import org.oasis_open.docs.wsn.b_2.*;
import org.oasis_open.docs.wsn.b_2.CreatePullPoint;
import org.oasis_open.docs.wsn.br_2.*;
import org.oasis_open.docs.wsn.brw_2.*;
import org.oasis_open.docs.wsn.bw_2.*;
import org.oasis_open.docs.wsrf.bf_2.*;
import org.oasis_open.docs.wsrf.r_2.*;
import org.oasis_open.docs.wsrf.rp_2.*;
import org.oasis_open.docs.wsrf.rpw_2.GetResourceProperty;

public class StandInBroker {

    static final QName TOPIC_EXPRESSION = new QName("http://docs.oasis-open.org/wsn/b-2", "TopicExpression");

    static class Subscription {
        String consumer;
        String topic;
        W3CEndpointReference reference;
        XMLGregorianCalendar termination;
        volatile boolean paused;
    }

    final HttpServer server;
    final String base;
    final List<String> addresses = new ArrayList<>();
    final DatatypeFactory dates = DatatypeFactory.newInstance();
    final AtomicInteger ids = new AtomicInteger();
    final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    final Map<String, Queue<NotificationMessageHolderType>> pullPoints = new ConcurrentHashMap<>();
    final Map<String, List<String>> registrations = new ConcurrentHashMap<>();
    final Map<String, Object> currentMessages = new ConcurrentHashMap<>();
    final NotificationConsumerService consumers = new NotificationConsumerService(
            NotificationConsumerService.class.getResource("/org/apache/cxf/wsn/wsdl/wsn.wsdl"));

    public StandInBroker(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://localhost:" + server.getAddress().getPort() + "/wsn/";
        publish("NotificationBroker", new Broker());
        publish("NotificationBroker/properties", new Properties());
        publish("subscriptions", new Subscriptions());
        publish("CreatePullPoint", new PullPointFactory());
        publish("pullpoints", new PullPoints());
        publish("registrations", new Registrations());
        server.start();
    }

    private void publish(String path, Object implementor) {
        Endpoint.create(implementor).publish(server.createContext("/wsn/" + path));
        addresses.add(address(path));
    }

    public String address(String path) {
        return base + path;
    }

    /** Runs until stopped, on the port given as argument or as property broker.port; 9000, as the WSDL says. */
    public static void main(String[] args) throws Exception {
        StandInBroker broker = new StandInBroker(
                Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("broker.port", "9000")));
        System.out.println("Stand-in notification broker at:");
        broker.addresses.forEach(System.out::println);
        Thread.currentThread().join();
    }

    static String topic(TopicExpressionType expression) {
        return expression == null ? null : expression.getValue().trim();
    }

    String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    W3CEndpointReference reference(String path) {
        return new W3CEndpointReferenceBuilder().address(address(path)).build();
    }

    XMLGregorianCalendar now() {
        return dates.newXMLGregorianCalendar(new GregorianCalendar());
    }

    XMLGregorianCalendar time(String value) {
        value = value.trim();
        if (!value.startsWith("P")) {
            return dates.newXMLGregorianCalendar(value);
        }
        XMLGregorianCalendar time = now();
        time.add(dates.newDuration(value));
        return time;
    }

    <T extends BaseFaultType> T fault(T info) {
        info.setTimestamp(now());
        return info;
    }

    @WebService(endpointInterface = "org.oasis_open.docs.wsn.brw_2.NotificationBroker")
    public class Broker implements NotificationBroker {

        public void notify(Notify notify) {
            for (NotificationMessageHolderType message : notify.getNotificationMessage()) {
                if (message.getTopic() != null) {
                    currentMessages.put(topic(message.getTopic()), message.getMessage().getAny());
                }
            }
            for (Subscription subscription : subscriptions.values()) {
                if (subscription.paused) {
                    continue;
                }
                Notify delivery = new Notify();
                for (NotificationMessageHolderType message : notify.getNotificationMessage()) {
                    if (subscription.topic == null || subscription.topic.equals(topic(message.getTopic()))) {
                        message.setSubscriptionReference(subscription.reference);
                        delivery.getNotificationMessage().add(message);
                    }
                }
                if (!delivery.getNotificationMessage().isEmpty()) {
                    NotificationConsumer consumer = consumers.getSoap();
                    ((BindingProvider) consumer).getRequestContext()
                        .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, subscription.consumer);
                    try {
                        consumer.notify(delivery);
                    } catch (WebServiceException e) {
                        System.err.println("No delivery to " + subscription.consumer + ": " + e);
                    }
                }
            }
        }

        public SubscribeResponse subscribe(Subscribe request) {
            Subscription subscription = new Subscription();
            subscription.consumer = new WSEndpointReference(request.getConsumerReference()).getAddress();
            subscription.topic = request.getFilter() == null ? null : topic(request.getFilter().getTopicExpression());
            if (request.getInitialTerminationTime() != null) {
                subscription.termination = time(request.getInitialTerminationTime());
            }
            String id = newId();
            subscription.reference = reference("subscriptions/" + id);
            subscriptions.put(id, subscription);
            SubscribeResponse response = new SubscribeResponse();
            response.setSubscriptionReference(subscription.reference);
            response.setCurrentTime(now());
            response.setTerminationTime(subscription.termination);
            return response;
        }

        public GetCurrentMessageResponse getCurrentMessage(GetCurrentMessage request)
            throws NoCurrentMessageOnTopicFault {
            String topic = topic(request.getTopic());
            if (!currentMessages.containsKey(topic)) {
                throw new NoCurrentMessageOnTopicFault(topic, fault(new NoCurrentMessageOnTopicFaultType()));
            }
            GetCurrentMessageResponse response = new GetCurrentMessageResponse();
            response.setAny(currentMessages.get(topic));
            return response;
        }

        public RegisterPublisherResponse registerPublisher(RegisterPublisher request) {
            String id = newId();
            registrations.put(id, new ArrayList<>());
            request.getTopic().forEach(topic -> registrations.get(id).add(topic(topic)));
            RegisterPublisherResponse response = new RegisterPublisherResponse();
            response.setPublisherRegistrationReference(reference("registrations/" + id));
            response.setConsumerReference(reference("NotificationBroker"));
            return response;
        }
    }

    /** Subscriptions, pull points and registrations, each named by the path below its endpoint. */
    abstract class Resources {

        @Resource
        WebServiceContext context;

        String id() {
            return String.valueOf(context.getMessageContext().get(MessageContext.PATH_INFO)).replaceFirst("^/", "");
        }

        <V> V find(Map<String, V> resources, boolean remove) throws ResourceUnknownFault {
            V resource = remove ? resources.remove(id()) : resources.get(id());
            if (resource == null) {
                throw new ResourceUnknownFault(id(), fault(new ResourceUnknownFaultType()));
            }
            return resource;
        }
    }

    @WebService(endpointInterface = "org.oasis_open.docs.wsn.bw_2.PausableSubscriptionManager")
    public class Subscriptions extends Resources implements PausableSubscriptionManager {

        public RenewResponse renew(Renew request) throws ResourceUnknownFault {
            Subscription subscription = find(subscriptions, false);
            subscription.termination = time(request.getTerminationTime());
            RenewResponse response = new RenewResponse();
            response.setTerminationTime(subscription.termination);
            response.setCurrentTime(now());
            return response;
        }

        public UnsubscribeResponse unsubscribe(Unsubscribe request) throws ResourceUnknownFault {
            find(subscriptions, true);
            return new UnsubscribeResponse();
        }

        public PauseSubscriptionResponse pauseSubscription(PauseSubscription request) throws ResourceUnknownFault {
            find(subscriptions, false).paused = true;
            return new PauseSubscriptionResponse();
        }

        public ResumeSubscriptionResponse resumeSubscription(ResumeSubscription request) throws ResourceUnknownFault {
            find(subscriptions, false).paused = false;
            return new ResumeSubscriptionResponse();
        }
    }

    @WebService(endpointInterface = "org.oasis_open.docs.wsn.bw_2.CreatePullPoint")
    public class PullPointFactory implements org.oasis_open.docs.wsn.bw_2.CreatePullPoint {

        public CreatePullPointResponse createPullPoint(CreatePullPoint request) {
            String id = newId();
            pullPoints.put(id, new ConcurrentLinkedQueue<>());
            CreatePullPointResponse response = new CreatePullPointResponse();
            response.setPullPoint(reference("pullpoints/" + id));
            return response;
        }
    }

    @WebService(endpointInterface = "org.oasis_open.docs.wsn.bw_2.PullPoint")
    public class PullPoints extends Resources implements PullPoint {

        public void notify(Notify notify) {
            pullPoints.getOrDefault(id(), new LinkedList<>()).addAll(notify.getNotificationMessage());
        }

        public GetMessagesResponse getMessages(GetMessages request) throws ResourceUnknownFault {
            Queue<NotificationMessageHolderType> messages = find(pullPoints, false);
            GetMessagesResponse response = new GetMessagesResponse();
            while (!messages.isEmpty() && (request.getMaximumNumber() == null
                   || request.getMaximumNumber().intValue() > response.getNotificationMessage().size())) {
                response.getNotificationMessage().add(messages.poll());
            }
            return response;
        }

        public DestroyPullPointResponse destroyPullPoint(DestroyPullPoint request) throws ResourceUnknownFault {
            find(pullPoints, true);
            return new DestroyPullPointResponse();
        }
    }

    @WebService(endpointInterface = "org.oasis_open.docs.wsn.brw_2.PublisherRegistrationManager")
    public class Registrations extends Resources implements PublisherRegistrationManager {

        public DestroyRegistrationResponse destroyRegistration(DestroyRegistration request) throws ResourceUnknownFault {
            find(registrations, true);
            return new DestroyRegistrationResponse();
        }
    }

    @WebService(endpointInterface = "org.oasis_open.docs.wsrf.rpw_2.GetResourceProperty")
    public class Properties implements GetResourceProperty {

        public GetResourcePropertyResponse getResourceProperty(QName name) throws InvalidResourcePropertyQNameFault {
            // Only TopicExpression is served here; any other name faults. WS-BaseNotification also
            // defines FixedTopicSet, TopicExpressionDialect and TopicSet as resource properties of
            // a notification producer.
            if (!TOPIC_EXPRESSION.equals(name)) {
                throw new InvalidResourcePropertyQNameFault(name.toString(), fault(new InvalidResourcePropertyQNameFaultType()));
            }
            Set<String> topics = new TreeSet<>(currentMessages.keySet());
            subscriptions.values().stream().map(s -> s.topic).filter(Objects::nonNull).forEach(topics::add);
            registrations.values().forEach(topics::addAll);
            GetResourcePropertyResponse response = new GetResourcePropertyResponse();
            for (String topic : topics) {
                TopicExpressionType expression = new TopicExpressionType();
                expression.setDialect("http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple");
                expression.setValue(topic);
                response.getAny().add(new JAXBElement<>(TOPIC_EXPRESSION, TopicExpressionType.class, expression));
            }
            return response;
        }
    }
}
