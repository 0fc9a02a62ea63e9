/*
 * Holds four connection settings, final and set once by the constructor, from which
 * CollectorService opens each new JMX client; services built on one bean, as in the example and
 * tests, all connect alike.
 */
package org.ow2.petals.tools.webadmin.datacollector.client;

/**
 * The connection settings of the JMX client the collector services are built on.
 */
public class PetalsJMXClientBean {

    private final String host;

    private final int port;

    private final String login;

    private final String password;

    public PetalsJMXClientBean(final String host, final int port, final String login, final String password) {
        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
