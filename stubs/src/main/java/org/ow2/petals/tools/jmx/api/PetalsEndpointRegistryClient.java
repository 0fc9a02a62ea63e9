/*
 * Replacement of the container maker's JMX client API, not the real library (see README): the client of the
 * container's endpoint registry.
 */
package org.ow2.petals.tools.jmx.api;

import static org.ow2.petals.tools.jmx.api.PetalsJMXClient.perform;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import standin.ContainerManagement;

public class PetalsEndpointRegistryClient {

    private final ContainerManagement.EndpointRegistry endpointRegistry;

    PetalsEndpointRegistryClient(final ContainerManagement.EndpointRegistry endpointRegistry) {
        this.endpointRegistry = endpointRegistry;
    }

    public List<Map<String, Object>> getAllEndpoints() throws PerformActionErrorException {
        return perform(endpointRegistry::getAllEndpoints);
    }

    /** @return the endpoint's description, parsed from the text the registry holds. */
    public Document getDescription(final String serviceName, final String endpointName)
            throws PerformActionErrorException {
        return perform(() -> {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(endpointRegistry.getDescription(serviceName, endpointName))));
        });
    }
}
