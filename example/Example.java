/*
 * The library's example, run as the README says: installs a component, deploys and starts an assembly, prints
 * them with the endpoints, then uninstalls the component.
 */
import java.util.Arrays;
import java.util.Map;

import org.ow2.petals.tools.webadmin.datacollector.client.PetalsJMXClientBean;
import org.ow2.petals.tools.webadmin.datacollector.client.service.DeployService;
import org.ow2.petals.tools.webadmin.datacollector.client.service.EndpointService;
import org.ow2.petals.tools.webadmin.datacollector.client.service.InstallService;

public class Example {

    public static void main(final String[] args) throws Exception {
        // Arguments in order: host, port, login, password, component archive URL, assembly archive
        // URL; the URLs need a protocol such as file:, since the tests show a bare path being
        // refused.
        PetalsJMXClientBean bean = new PetalsJMXClientBean(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        DeployService deployService = new DeployService(bean);
        InstallService installService = new InstallService(bean);
        EndpointService endpointService = new EndpointService(bean);

        // The component goes in before the assembly whose units target it.
        installService.installComponent(args[4]);
        deployService.deployServiceAssembly(args[5]);
        // example-sa and example-engine are the names declared inside the two archives, so these
        // literals must match the archives passed in.
        deployService.startServiceAssembly("example-sa");
        for (String serviceAssembly : deployService.getServiceAssemblies()) {
            System.out.println("Service assembly " + serviceAssembly + ": "
                    + deployService.getServiceAssemblyState(serviceAssembly));
        }
        for (Map<String, Object> endpoint : endpointService.getAllEndpoints()) {
            System.out.println("Endpoint " + endpoint);
        }

        // In the tests, uninstalling a component also takes down the started assembly that targets
        // it, so the last line then prints an empty list.
        installService.uninstallComponent("example-engine");
        System.out.println("Service assemblies left: " + Arrays.toString(deployService.getServiceAssemblies()));
    }
}
