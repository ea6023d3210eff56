/*
 * Marks a JAX-RS resource over an Entity type whose responses are JSON.
 */
package jetbrains.gap.resource

import javax.ws.rs.Produces

@Produces("application/json")
interface Resource<Type : Entity>
