/*
 * Provides JAX-WS client proxies for the PullPoint interface. The default WSDL URL is parsed once
 * at class load, and the constructors pass a WSDL location and a service QName to
 * javax.xml.ws.Service. Both getSoap methods request from that base class the port named by Soap.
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

import org.oasis_open.docs.wsn.bw_2.PullPoint;

@WebServiceClient(name = "PullPointService", targetNamespace = "http://cxf.apache.org/wsn/jaxws",
                  wsdlLocation = "file:/maven/build/cxf/services/wsn/wsn-api/src/main/resources/org/apache/cxf/wsn/wsdl/wsn.wsdl")
public class PullPointService extends Service {

    /**
     * Null when the fixed URL string fails to parse. The no-argument constructor forwards whatever
     * it holds.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://cxf.apache.org/wsn/jaxws", "PullPointService");
    public final static QName Soap = new QName("http://cxf.apache.org/wsn/jaxws", "Soap");

    static {
        URL url = null;
        try {
            url = new URL("file:/maven/build/cxf/services/wsn/wsn-api/src/main/resources/org/apache/cxf/wsn/wsdl/wsn.wsdl");
        } catch (MalformedURLException e) {
            Logger.getLogger(PullPointService.class.getName())
                .log(Level.INFO,
                     "Can not initialize the default wsdl from {0}", "file:/maven/build/cxf/services/wsn/wsn-api/src/main/resources/org/apache/cxf/wsn/wsdl/wsn.wsdl");
        }
        // Assigned after the try so the final field gets exactly one write on both paths.
        WSDL_LOCATION = url;
    }

    public PullPointService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * Overrides SERVICE for this instance only, while getSoap still uses the Soap port name.
     */
    public PullPointService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public PullPointService() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     *
     * @return
     *     returns PullPoint
     */
    @WebEndpoint(name = "Soap")
    public PullPoint getSoap() {
        // Resolves the Soap port within the service chosen at construction, returning a PullPoint
        // proxy.
        return super.getPort(Soap, PullPoint.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PullPoint
     */
    @WebEndpoint(name = "Soap")
    public PullPoint getSoap(WebServiceFeature... features) {
        return super.getPort(Soap, PullPoint.class, features);
    }

}
