/*
 * Contract for a resource that holds child resources and converts names into its own name type.
 */
package syritec.io;

import syritec.tree.Branch;

public interface ResourceGroup extends Branch<String, Resource, ResourceGroup>, Resource {
	ResourceName translate(ResourceName resourceName);
}
