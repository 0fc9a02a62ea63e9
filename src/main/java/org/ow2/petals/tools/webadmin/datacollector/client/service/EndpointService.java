/*
 * Reads the endpoint registry of a Petals instance over JMX: one method returns every registered
 * endpoint as a list of maps, the other returns the description Document of one service endpoint.
 * Each method gets an endpoint-registry client from the inherited createNewPetalsJMXClient, makes
 * a single call and wraps the JMX API's checked exceptions in DataCollectorClientException.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.service;

import java.util.List;
import java.util.Map;

import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.jmx.api.exception.EndpointServiceDoesNotExistException;
import org.ow2.petals.tools.jmx.api.exception.EndpointServiceServiceErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.PetalsJMXClientBean;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.w3c.dom.Document;

public class EndpointService extends CollectorService {

    public EndpointService(final PetalsJMXClientBean petalsJMXClientBean) {
        super(petalsJMXClientBean);
    }

    /**
     * @return a list with all the endpoints of the endpoint registry.
     * @throws DataCollectorClientException
     */
    public List<Map<String, Object>> getAllEndpoints() throws DataCollectorClientException {

        // Every catch branch throws, so the null start value is never returned unless the client
        // itself returns null.
        List<Map<String, Object>> result = null;
        try {
            // Each endpoint arrives as a map from attribute names to values, returned without
            // change.
            result = createNewPetalsJMXClient().getEndpointRegistryClient().getAllEndpoints();
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException("Can't retrieve all endpoints", e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final EndpointServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Monitoring Service", e);
        } catch (final EndpointServiceServiceErrorException e) {
            throw new DataCollectorClientException(e);
        }
        return result;
    }

    /**
     * @return the description document of the given service endpoint.
     * @throws DataCollectorClientException
     */
    public Document getDescription(final String serviceName, final String endpointName)
            throws DataCollectorClientException {

        Document result = null;
        try {
            // The service and endpoint names are passed as given; together they pick out one
            // endpoint.
            result = createNewPetalsJMXClient().getEndpointRegistryClient().getDescription(serviceName, endpointName);
        } catch (final PerformActionErrorException e) {
            throw new DataCollectorClientException("Can't activate monitoring", e);
        } catch (final ConnectionErrorException e) {
            throw new DataCollectorClientException(e);
        } catch (final EndpointServiceDoesNotExistException e) {
            throw new DataCollectorClientException("Unable to find Monitoring Service", e);
        } catch (final EndpointServiceServiceErrorException e) {
            throw new DataCollectorClientException(e);
        }
        return result;
    }

}
