/*
 * Replacement of the container maker's JMX client API, not the real library (see README): the client of the
 * installer of one component.
 */
package org.ow2.petals.tools.jmx.api;

import static org.ow2.petals.tools.jmx.api.PetalsJMXClient.perform;

import org.ow2.petals.tools.jmx.api.exception.AttributeErrorException;
import org.ow2.petals.tools.jmx.api.exception.PerformActionErrorException;

import standin.ContainerManagement;

public class PetalsInstallerComponentClient {

    private final ContainerManagement.Installer installer;

    PetalsInstallerComponentClient(final ContainerManagement.Installer installer) {
        this.installer = installer;
    }

    public void install() throws PerformActionErrorException {
        perform(() -> installer.install());
    }

    public void uninstall() throws PerformActionErrorException {
        perform(() -> installer.uninstall());
    }

    public boolean isInstalled() throws AttributeErrorException {
        try {
            return installer.isInstalled();
        } catch (final RuntimeException e) {
            throw new AttributeErrorException(e.getMessage(), e);
        }
    }
}
