/*
 * Marks a resource group that can also make new resources from names.
 */
package syritec.io;

public interface Destination extends syritec.Destination, ResourceGroup {
	Resource create(ResourceName resourceName);
}
