package org.ow2.petals.tools.webadmin.datacollector.client.service;

import org.ow2.petals.tools.jmx.api.PetalsJMXClient;
import org.ow2.petals.tools.jmx.api.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.PetalsJMXClientBean;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * Base of the collector services: keeps the connection settings and opens a new JMX client on them.
 */
public abstract class CollectorService {

    private final PetalsJMXClientBean petalsJMXClientBean;

    /**
     * A null bean is not refused here. The first client opened would then fail with a
     * NullPointerException.
     */
    public CollectorService(final PetalsJMXClientBean petalsJMXClientBean) {
        this.petalsJMXClientBean = petalsJMXClientBean;
    }

    /**
     * @return a new JMX client connected with the settings of the bean.
     * @throws DataCollectorClientException
     *             caused by the ConnectionErrorException when the container can't be reached or refuses the
     *             login.
     */
    protected PetalsJMXClient createNewPetalsJMXClient() throws DataCollectorClientException {
        // Each call opens a new connection with the bean's settings; this class keeps no client
        // between calls.
        try {
            return new PetalsJMXClient(petalsJMXClientBean.getHost(), petalsJMXClientBean.getPort(),
                    petalsJMXClientBean.getLogin(), petalsJMXClientBean.getPassword());
        } catch (final ConnectionErrorException e) {
            // Only connection failures are wrapped. The original stays reachable through
            // getCause(), which the tests check.
            throw new DataCollectorClientException(e);
        }
    }
}
