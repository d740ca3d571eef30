/*
 * Creates JAX-WS client proxies for the GetResourceProperty interface. The service QName comes
 * from SERVICE unless a caller supplies another one. The WSDL location comes from the caller or
 * from the URL parsed once at class load. Each getSoap call asks the javax.xml.ws.Service base for
 * the port named by Soap.
 */
package org.apache.cxf.wsn.jaxws;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

import org.oasis_open.docs.wsrf.rpw_2.GetResourceProperty;

@WebServiceClient(name = "GetResourcePropertyService", targetNamespace = "http://cxf.apache.org/wsn/jaxws",
                  wsdlLocation = "file:/maven/build/cxf/services/wsn/wsn-api/src/main/resources/org/apache/cxf/wsn/wsdl/wsn.wsdl")
public class GetResourcePropertyService extends Service {

    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://cxf.apache.org/wsn/jaxws", "GetResourcePropertyService");
    public final static QName Soap = new QName("http://cxf.apache.org/wsn/jaxws", "Soap");

    static {
        // Starts as null so WSDL_LOCATION still receives a value when the URL constructor throws.
        // The failure is only logged at INFO, so class loading continues.
        URL url = null;
        try {
            url = new URL("file:/maven/build/cxf/services/wsn/wsn-api/src/main/resources/org/apache/cxf/wsn/wsdl/wsn.wsdl");
        } catch (MalformedURLException e) {
            Logger.getLogger(GetResourcePropertyService.class.getName())
                .log(Level.INFO,
                     "Can not initialize the default wsdl from {0}", "file:/maven/build/cxf/services/wsn/wsn-api/src/main/resources/org/apache/cxf/wsn/wsdl/wsn.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public GetResourcePropertyService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * Only this constructor can change the service QName. getSoap still asks for the Soap port
     * within the service named here.
     */
    public GetResourcePropertyService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Relies on the static block having run, which class initialization guarantees before any
     * constructor.
     */
    public GetResourcePropertyService() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     *
     * @return
     *     returns GetResourceProperty
     */
    @WebEndpoint(name = "Soap")
    public GetResourceProperty getSoap() {
        return super.getPort(Soap, GetResourceProperty.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns GetResourceProperty
     */
    @WebEndpoint(name = "Soap")
    public GetResourceProperty getSoap(WebServiceFeature... features) {
        return super.getPort(Soap, GetResourceProperty.class, features);
    }

}
